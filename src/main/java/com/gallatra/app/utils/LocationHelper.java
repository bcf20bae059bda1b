/*
 * Delivers one location result through a callback by trying three sources in order. First comes a
 * coordinate override saved in preferences. If location permission is missing, it returns null.
 * Otherwise it uses the fused provider's last known location, and a failure there also gives null.
 * The static helpers write and remove the override keys, which are the same strings
 * PreferenceManager's developer helpers use.
 */
package com.gallatra.app.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

public class LocationHelper {

    /**
     * Implementations must accept null, since both the permission path and the failure path pass
     * it.
     */
    public interface LocationCallback {
        void onLocationReady(Location location);
    }

    private final Context context;
    private final FusedLocationProviderClient fusedLocationClient;

    public LocationHelper(Context context) {
        this.context = context;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * The lint warning is suppressed because permission is checked in code before getLastLocation
     * runs.
     */
    @SuppressLint("MissingPermission")
    public void getLocation(LocationCallback callback) {

        // 1️⃣ DEV MODE OVERRIDE
        String devLat = PreferenceManager.getString("dev_location_lat");
        String devLng = PreferenceManager.getString("dev_location_lng");

        // getString returns "" rather than null for a missing key, so the isEmpty tests are what
        // detect absence.
        if (devLat != null && !devLat.isEmpty() &&
                devLng != null && !devLng.isEmpty()) {
            try {
                double latitude = Double.parseDouble(devLat);
                double longitude = Double.parseDouble(devLng);

                // Only latitude and longitude are set on this Location; it carries no accuracy or
                // time.
                Location fakeLocation = new Location("dev_override");
                fakeLocation.setLatitude(latitude);
                fakeLocation.setLongitude(longitude);

                callback.onLocationReady(fakeLocation);
                return; // stop here, don't request device GPS
            } catch (NumberFormatException e) {
                // An unparsable value falls through to the permission check and the device
                // location, so the caller is not told about it.
                e.printStackTrace();
            }
        }

        // 2️⃣ PERMISSION CHECK BEFORE USING GPS
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // permission not granted → callback with null
            callback.onLocationReady(null);
            // Either a fine or a coarse grant is enough to reach the device location; with
            // neither, the callback gets null and no request is made.
            return;
        }

        // 3️⃣ DEVICE GPS
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(callback::onLocationReady)
                .addOnFailureListener(e -> callback.onLocationReady(null));
    }

    /* ---------------- DEV HELPERS ---------------- */

    public static void setDeveloperLocation(double lat, double lng) {
        // Stored as strings so getLocation can read them back with Double.parseDouble.
        PreferenceManager.saveString("dev_location_lat", String.valueOf(lat));
        PreferenceManager.saveString("dev_location_lng", String.valueOf(lng));
    }

    /**
     * With both keys removed, getLocation goes on to the permission check.
     */
    public static void clearDeveloperLocation() {
        PreferenceManager.remove("dev_location_lat");
        PreferenceManager.remove("dev_location_lng");
    }
}
