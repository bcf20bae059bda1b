/*
 * Holds the latest device location for the whole process as LiveData. The first getInstance call
 * keeps the application context, starts LocationService in the foreground and installs the
 * service's static listener, which posts each fix into the LiveData. Later calls return that same
 * instance. stopLocationUpdates stops the service but keeps the instance, so a later getInstance
 * does not start the service again.
 */
package com.gallatra.app.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class LocationRepository {

    private static LocationRepository instance;
    private final Context appContext;
    private final MutableLiveData<Location> locationLiveData = new MutableLiveData<>();

    private LocationRepository(Context context) {
        this.appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, LocationService.class);
        appContext.startForegroundService(intent);

        LocationService.setLocationListener(location -> {
            locationLiveData.postValue(location);
        });
    }

    public static synchronized LocationRepository getInstance(Context context) {
        if (instance == null) {
            instance = new LocationRepository(context);
        }
        return instance;
    }

    public LiveData<Location> getLocationLiveData() {
        return locationLiveData;
    }

    public void stopLocationUpdates() {
        Intent intent = new Intent(appContext, LocationService.class);
        appContext.stopService(intent);
    }
}
