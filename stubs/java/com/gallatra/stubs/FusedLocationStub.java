// Stands in for the fused location provider of Google Play services (LocationServices'
// FusedLocationProviderClient), which fails here with ApiException 17 because Play services is
// missing. A Robolectric shadow of LocationServices.getFusedLocationProviderClient hands out a
// client that answers the location a test sets with setLocation(lat, lng), none before that. It
// answers only what the app calls: getLastLocation(), requestLocationUpdates(request, callback,
// looper) and removeLocationUpdates(callback).
// Registered in src/test/resources/robolectric.properties.
package com.gallatra.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(LocationServices.class)
public class FusedLocationStub {

    private static Application app;
    private static Location location;
    private static final Map<LocationCallback, Handler> updates = new LinkedHashMap<>();

    private static final FusedLocationProviderClient CLIENT = MapStub.proxy(FusedLocationProviderClient.class, (m, a) -> {
        synchronized (FusedLocationStub.class) {
            state();
            switch (m) {
                case "getLastLocation":
                    return Tasks.forResult(location == null ? null : new Location(location));
                case "requestLocationUpdates":
                    Handler handler = new Handler((Looper) a[2]);
                    updates.put((LocationCallback) a[1], handler);
                    deliver((LocationCallback) a[1], handler);
                    return Tasks.forResult(null);
                case "removeLocationUpdates":
                    updates.remove(a[0]);
                    return Tasks.forResult(null);
            }
            return MapStub.UNSUPPORTED;
        }
    });

    /** Sets the run's location; it is the last location from now on and goes to every update request. */
    public static synchronized void setLocation(double latitude, double longitude) {
        state();
        location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        updates.forEach(FusedLocationStub::deliver);
    }

    /** State belongs to one application, i.e. one test: a new one starts with no location. */
    private static void state() {
        if (app == RuntimeEnvironment.getApplication()) return;
        app = RuntimeEnvironment.getApplication();
        updates.clear();
        location = null;
    }

    private static void deliver(LocationCallback callback, Handler handler) {
        if (location == null) return;
        LocationResult result = LocationResult.create(Collections.singletonList(new Location(location)));
        handler.post(() -> {
            if (updates.get(callback) == handler) callback.onLocationResult(result);
        });
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return CLIENT;
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return CLIENT;
    }
}
