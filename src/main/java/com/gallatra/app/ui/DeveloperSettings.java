/*
 * Provides a developer screen with three parts: a switch that stores the developer_mode flag, a
 * text dump of every stored user's field values, and a Google map for choosing an override
 * location. onCreate reads preferences, starts a background read of the user table and requests
 * the map. onMapReady then restores any saved point and installs the click handler. The switch and
 * the map both write through PreferenceManager, and those stored values are what the next visit
 * reads back.
 */
package com.gallatra.app.ui;

import android.os.Bundle;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.gallatra.app.R;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.UserEntity;
import com.gallatra.app.utils.PreferenceManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeveloperSettings extends AppCompatActivity implements OnMapReadyCallback {

    private TextView tvData;
    private Switch switchDevMode;
    private GoogleMap mMap;
    /**
     * At most one marker exists: onMapReady may create it from saved preferences, and each map
     * click removes it before adding a replacement.
     */
    private Marker locationMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.developer_settings);

        tvData = findViewById(R.id.tvData);
        switchDevMode = findViewById(R.id.switchDevMode);

        // Initialised before the first read, so the switch's starting state comes from stored
        // preferences.
        PreferenceManager.init(this);
        boolean devModeOn = PreferenceManager.getBoolean("developer_mode");
        switchDevMode.setChecked(devModeOn);

        switchDevMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferenceManager.saveBoolean("developer_mode", isChecked);
            Toast.makeText(this, "Developer Mode " + (isChecked ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
        });

        // Dump every field of every stored user via reflection
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            AppDatabase db = AppDatabase.getInstance(this);
            List<UserEntity> users = db.userDao().getAllUsers();

            StringBuilder sb = new StringBuilder();
            for (UserEntity user : users) {
                // getDeclaredFields includes private fields, which is why setAccessible is called
                // before reading. A field x holding 3 becomes the line "x: 3", and an empty user
                // list leaves the text empty.
                for (Field field : UserEntity.class.getDeclaredFields()) {
                    field.setAccessible(true);
                    try {
                        Object value = field.get(user);
                        sb.append(field.getName()).append(": ").append(value).append("\n");
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
                sb.append("\n------------------\n\n");
            }

            // The string is built on the executor thread, but the TextView may only be changed on
            // the main thread, so the final text is posted there.
            runOnUiThread(() -> tvData.setText(sb.toString()));
        });
        executor.shutdown();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapDevSettings);
        if (mapFragment != null) {
            // getMapAsync calls onMapReady on this activity once the map is usable; without the
            // fragment in the layout, no map callback is set up.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mMap = googleMap;

        // Saved override location, 0 when not set
        double lat = Double.parseDouble(PreferenceManager.getString("dev_location_lat").isEmpty() ? "0" : PreferenceManager.getString("dev_location_lat"));
        double lng = Double.parseDouble(PreferenceManager.getString("dev_location_lng").isEmpty() ? "0" : PreferenceManager.getString("dev_location_lng"));

        // An empty preference is parsed as 0, and a point is restored only when both coordinates
        // are nonzero, so a saved spot with latitude or longitude exactly 0 is treated as unset.
        if (lat != 0 && lng != 0) {
            LatLng loc = new LatLng(lat, lng);
            locationMarker = mMap.addMarker(new MarkerOptions().position(loc).title("Override Location"));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 15));
        }

        mMap.setOnMapClickListener(latLng -> {
            if (locationMarker != null) locationMarker.remove();
            locationMarker = mMap.addMarker(new MarkerOptions().position(latLng).title("Override Location"));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

            // Coordinates are stored as decimal strings from String.valueOf, the same form
            // onMapReady parses back with Double.parseDouble on the next visit.
            PreferenceManager.saveString("dev_location_lat", String.valueOf(latLng.latitude));
            PreferenceManager.saveString("dev_location_lng", String.valueOf(latLng.longitude));
            Toast.makeText(this, "Override location set", Toast.LENGTH_SHORT).show();
        });
    }
}
