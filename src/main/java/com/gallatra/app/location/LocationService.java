/*
 * Runs as a foreground service that asks the fused location provider for high-accuracy fixes and
 * hands the last fix of each result to one static listener. onCreate creates the notification
 * channel, enters the foreground with a notification on that channel, and then starts updates;
 * onDestroy removes the callback. The listener is shared static state, so setting it replaces any
 * earlier listener, and it can be set before or after the service starts.
 */
package com.gallatra.app.location;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.gallatra.app.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class LocationService extends Service {

    private FusedLocationProviderClient fusedClient;
    private LocationCallback locationCallback;
    private static final String CHANNEL_ID = "location_channel";
    /**
     * Static, so it outlives service instances. A fix that arrives while it is null is dropped.
     */
    private static LocationListener locationListener;

    public interface LocationListener {
        void onLocationChanged(Location location);
    }

    public static void setLocationListener(LocationListener listener) {
        locationListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        // On API 26 and later the channel must exist before startForeground posts a notification
        // on it.
        createNotificationChannel();
        startForeground(1, buildNotification("Location service running"));
        startLocationUpdates();
    }

    /**
     * Location permission must already be granted before the service starts; without it,
     * requestLocationUpdates throws a SecurityException.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // Asks for a fix about every 5 seconds, and accepts fixes as often as every 2 seconds when
        // they arrive sooner.
        LocationRequest request = LocationRequest.create()
                .setInterval(5000)
                .setFastestInterval(2000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null && locationResult.getLastLocation() != null) {
                    if (locationListener != null) {
                        locationListener.onLocationChanged(locationResult.getLastLocation());
                    }
                }
            }
        };

        // Callbacks run on the main looper, so the listener is called on the main thread.
        fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
    }

    private void stopLocationUpdates() {
        if (fusedClient != null && locationCallback != null) {
            fusedClient.removeLocationUpdates(locationCallback);
        }
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "Location Service", NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel whose ID already exists does nothing, so repeated onCreate calls are
        // harmless.
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String message) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Tracking Location")
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .build();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only; binding to it is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocationUpdates();
    }
}
