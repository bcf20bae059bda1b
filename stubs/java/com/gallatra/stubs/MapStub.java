// Stands in for the Google map renderer of Google Play services, which is missing here, so that
// SupportMapFragment.getMapAsync never calls back. A Robolectric shadow of getMapAsync calls back
// on the main looper with a real GoogleMap built on a delegate that keeps the markers' titles and
// the map-click listener, and takes the camera moves, route lines and my-location flag without
// drawing them. It also sets up CameraUpdateFactory and BitmapDescriptorFactory, as the renderer
// does when it loads. Tests read last().marker(prefix) and tap the map with last().tap(latLng).
// Only the members the app calls are answered. The delegate interfaces of play-services-maps
// 18.0.2 name some methods zz*: their meaning (noted below) was read from GoogleMap, Marker and
// Polyline with javap. Registered in src/test/resources/robolectric.properties.
package com.gallatra.stubs;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzad;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzal;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@Implements(SupportMapFragment.class)
public class MapStub {

    /** A marker on the map; removed markers leave the map's list. */
    public static class MarkerState {
        public String title;
    }

    /** The markers the app has put on one map, and its click listener. */
    public static class MapState {
        private final List<MarkerState> markers = new ArrayList<>();
        private zzal clickListener;

        /** The first marker whose title starts with prefix, or null. */
        public MarkerState marker(String prefix) {
            for (MarkerState m : markers) if (m.title != null && m.title.startsWith(prefix)) return m;
            return null;
        }

        /** A user's tap on the map at latLng. */
        public void tap(LatLng latLng) throws RemoteException {
            if (clickListener != null) clickListener.zzb(latLng);
        }
    }

    private static MapState last;
    private static Application lastApp;

    /** The map most recently handed to the app in this test, or null. */
    public static MapState last() {
        return lastApp == RuntimeEnvironment.getApplication() ? last : null;
    }

    /** What an Answer returns for a member the app does not call. */
    static final Object UNSUPPORTED = new Object();

    interface Answer {
        Object answer(String method, Object[] args);
    }

    /** An implementation of the interface type that answers its methods by name (also for FusedLocationStub). */
    static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? (Object) (p == a[0])
                        : m.getName().equals("hashCode") ? (Object) System.identityHashCode(p) : "stand-in " + type.getSimpleName();
            }
            Object result = answer.answer(m.getName(), a);
            if (result == UNSUPPORTED) throw new UnsupportedOperationException("not stood in for: " + m);
            return result;
        }));
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        // Camera updates and marker icons only carry their argument (a LatLng, bounds or hue).
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (m, a) -> ObjectWrapper.wrap(a[0])));
        BitmapDescriptorFactory.zza(proxy(zzi.class, (m, a) -> ObjectWrapper.wrap(a[0])));
        MapState map = new MapState();
        IGoogleMapDelegate delegate = proxy(IGoogleMapDelegate.class, (m, a) -> {
            switch (m) {
                case "addMarker": return marker(map, (MarkerOptions) a[0]);
                case "addPolyline": return proxy(zzad.class, (pm, pa) -> pm.equals("zzv") ? null : UNSUPPORTED); // setPoints
                case "moveCamera":
                case "animateCamera":
                case "setMyLocationEnabled": return null;
                case "setOnMapClickListener": map.clickListener = (zzal) a[0]; return null;
            }
            return UNSUPPORTED;
        });
        last = map;
        lastApp = RuntimeEnvironment.getApplication();
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(new GoogleMap(delegate)));
    }

    private static zzx marker(MapState map, MarkerOptions options) {
        MarkerState marker = new MarkerState();
        marker.title = options.getTitle();
        map.markers.add(marker);
        return proxy(zzx.class, (m, a) -> {
            switch (m) {
                case "zzl": return marker.title;                     // getTitle
                case "zzy": marker.title = (String) a[0]; return null; // setTitle
                case "zzu": return null;                             // setPosition
                case "zzB": return null;                             // showInfoWindow
                case "zzn": map.markers.remove(marker); return null;  // remove
            }
            return UNSUPPORTED;
        });
    }
}
