/*
 * Shows the user's position and the branch on a map and opens Capture for a punch in or out once
 * the user is inside an allowed radius. onCreate reads the stored user and today's attendance on a
 * worker thread. onMapReady then starts a five-second loop that reads the last location, loads the
 * branch from the local database, places markers, frames the camera once and fetches a driving
 * route from the Directions web service. Map and view changes made from background work are posted
 * back with runOnUiThread. onResume reloads today's record so the button reflects a punch made in
 * Capture.
 */
package com.gallatra.app.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gallatra.app.R;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.AttendanceEntity;
import com.gallatra.app.room.UserEntity;
import com.gallatra.app.utils.PreferenceManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Attendance extends AppCompatActivity implements OnMapReadyCallback {

	private FusedLocationProviderClient fusedLocationClient;
	private GoogleMap mMap;

	private TextView tvPunchInHour, tvPunchInMinute;
	private TextView tvPunchOutHour, tvPunchOutMinute;
	private TextView tvPunchButton;

	/**
	 * This comes from the device or the developer-mode override. It is null until the first
	 * location arrives, and the punch button refuses to go on while it is null.
	 */
	private LatLng userLatLng;
	/**
	 * This is parsed from the stored user's branch fields. While it is null, the punch button
	 * skips the radius check and opens Capture directly.
	 */
	private LatLng branchLatLng;
	/**
	 * Both markers are created on first placement and moved afterwards, so repeated updates reuse
	 * one marker each.
	 */
	private Marker userMarker;
	private Marker branchMarker;

	/**
	 * This stays 0 until the background read in onCreate finds a user. onResume uses the 0 to skip
	 * reloading.
	 */
	private int userId;

	private String apiKey;
	/**
	 * One polyline is created for the first route and given new points on later routes.
	 */
	private Polyline routePolyline;

	private boolean hasPlayedDistanceAlert = false;

	private static final int LOCATION_PERMISSION_REQUEST = 1001;
	/**
	 * This is set after the first camera move, so the periodic updates frame the map only once.
	 */
	private boolean isCameraSet = false;

	/**
	 * The handler is created on the main thread along with the activity, so locationUpdater runs
	 * there.
	 */
	private Handler handler = new Handler();
	private Runnable locationUpdater;
	/** The enable-location dialog while it shows, so that a second check does not stack another. */
	private AlertDialog locationDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attendance);

		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		apiKey = getString(R.string.google_maps_key);
		PreferenceManager.init(this);

		tvPunchInHour = findViewById(R.id.tvPunchInHour);
		tvPunchInMinute = findViewById(R.id.tvPunchInMinute);
		tvPunchOutHour = findViewById(R.id.tvPunchOutHour);
		tvPunchOutMinute = findViewById(R.id.tvPunchOutMinute);
		tvPunchButton = findViewById(R.id.tvPunchButton);

		ExecutorService executor = Executors.newSingleThreadExecutor();
		// The user id is set before loadTodayAttendance runs in the same task, so the attendance
		// query uses the loaded id.
		executor.execute(() -> {
			UserEntity user = AppDatabase.getInstance(this)
					.userDao()
					.getUser();
			if (user != null) {
				userId = user.getId();
			}
			loadTodayAttendance();
		});
		// shutdown lets the queued task finish and then releases the thread. Every one-off
		// executor in this class follows the same pattern.
		executor.shutdown();

		// This asks for permission or for location services up front. updateUserLocation checks
		// the permission again on every update.
		checkLocationPermissionsAndServices();

		SupportMapFragment mapFragment = (SupportMapFragment)
				getSupportFragmentManager().findFragmentById(R.id.map);
		// getMapAsync calls onMapReady, which starts the location loop.
		if (mapFragment != null) mapFragment.getMapAsync(this);

		Window window = getWindow();
		window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
		window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
		window.getDecorView()
				.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
								| View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
				);

		View backIcon = findViewById(R.id.backIcon);
		backIcon.setOnClickListener(v -> finish());
	}

	/**
	 * Reads today's record for userId on a worker thread, then applies it to both the time fields
	 * and the button on the main thread. A null result means no record exists for today.
	 */
	private void loadTodayAttendance() {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			// The date key is the device's local calendar day in yyyy-MM-dd form, passed to the
			// DAO together with userId.
			String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
			AttendanceEntity todayAttendance = AppDatabase.getInstance(this)
					.attendanceDao()
					.getTodayAttendanceDirect(userId, todayDate);

			runOnUiThread(() -> {
				updatePunchTimeViews(todayAttendance);
				updatePunchButton(todayAttendance);
			});
		});
		executor.shutdown();
	}

	/**
	 * Fills the hour and minute fields from stored timestamps in yyyy-MM-dd HH:mm:ss form; a
	 * stored time whose clock part is 09:05:30 shows 09 and 05. A missing value, or one that fails
	 * to parse, shows -- instead.
	 */
	private void updatePunchTimeViews(AttendanceEntity attendance) {
		if (attendance != null && attendance.getPunchInTime() != null) {
			try {
				SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date inDate = inputFormat.parse(attendance.getPunchInTime());

				SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
				SimpleDateFormat minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());

				tvPunchInHour.setText(hourFormat.format(inDate));
				tvPunchInMinute.setText(minuteFormat.format(inDate));
			} catch (Exception e) {
				tvPunchInHour.setText("--");
				tvPunchInMinute.setText("--");
				e.printStackTrace();
			}
		} else {
			tvPunchInHour.setText("--");
			tvPunchInMinute.setText("--");
		}

		if (attendance != null && attendance.getPunchOutTime() != null) {
			try {
				SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date outDate = inputFormat.parse(attendance.getPunchOutTime());

				SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
				SimpleDateFormat minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());

				tvPunchOutHour.setText(hourFormat.format(outDate));
				tvPunchOutMinute.setText(minuteFormat.format(outDate));
			} catch (Exception e) {
				tvPunchOutHour.setText("--");
				tvPunchOutMinute.setText("--");
				e.printStackTrace();
			}
		} else {
			tvPunchOutHour.setText("--");
			tvPunchOutMinute.setText("--");
		}
	}

	/**
	 * Maps the record to a button state. No record, or a record without a punch-in, gives Punch
	 * In; a punch-in without a punch-out gives Punch Out; both give a disabled Complete.
	 */
	private void updatePunchButton(AttendanceEntity attendance) {
		if (attendance == null) {
			tvPunchButton.setText("Punch In");
			tvPunchButton.setBackgroundResource(R.drawable.punch_in_button);
			tvPunchButton.setEnabled(true);
		} else {
			boolean hasPunchIn = attendance.getPunchInTime() != null;
			boolean hasPunchOut = attendance.getPunchOutTime() != null;

			if (hasPunchIn && !hasPunchOut) {
				tvPunchButton.setText("Punch Out");
				tvPunchButton.setBackgroundResource(R.drawable.punch_out_button);
				tvPunchButton.setEnabled(true);
			} else if (hasPunchIn && hasPunchOut) {
				tvPunchButton.setText("Complete");
				tvPunchButton.setBackgroundResource(R.drawable.secondary_button);
				tvPunchButton.setEnabled(false); // All done
			} else {
				// fallback
				tvPunchButton.setText("Punch In");
				tvPunchButton.setBackgroundResource(R.drawable.punch_in_button);
				tvPunchButton.setEnabled(true);
			}
		}

		// ⚠️ Only allow navigation to Capture if punch in/out allowed
		tvPunchButton.setOnClickListener(view -> {
			// The listener is replaced on each call and captures the record passed in, so it
			// judges the state from the last load.
			if (attendance != null) {
				boolean hasPunchIn = attendance.getPunchInTime() != null;
				boolean hasPunchOut = attendance.getPunchOutTime() != null;

				if (hasPunchIn && hasPunchOut) {
					Toast.makeText(this, "Today's attendance already completed!", Toast.LENGTH_SHORT).show();
					return;
				}
			}

			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(() -> {
				UserEntity user = AppDatabase.getInstance(this)
						.userDao()
						.getUser();

				// The radius comes from the user record when it is positive; otherwise it is 500
				// metres. For example, a stored 0 or a missing user gives 500.
				int radius = (user != null && user.getAttendanceRadiusMeter() > 0)
						? user.getAttendanceRadiusMeter()
						: 500;

				// The location fields are checked on the main thread, where the location updates
				// assign them.
				runOnUiThread(() -> {
					if (userLatLng == null) {
						Toast.makeText(this, "Location not available yet!", Toast.LENGTH_SHORT).show();
						return;
					}

					if (branchLatLng == null) {
						startActivity(new Intent(this, Capture.class));
						return;
					}

					// distanceBetween writes the straight-line distance in metres into result[0].
					// With a radius of 500, a distance of 620 plays the alert sound, shows a toast
					// and stays on this screen, while 480 opens Capture.
					float[] result = new float[1];
					Location.distanceBetween(
							userLatLng.latitude,
							userLatLng.longitude,
							branchLatLng.latitude,
							branchLatLng.longitude,
							result
					);

					if (result[0] > radius) {
						MediaPlayer mp = MediaPlayer.create(this, R.raw.distance_alert_sound);
						mp.start();
						// The player releases itself once playback ends.
						mp.setOnCompletionListener(MediaPlayer::release);

						Toast.makeText(
								this,
								"You are outside the allowed radius of (" + radius + "m)",
								Toast.LENGTH_SHORT
						).show();
						return;
					}

					startActivity(new Intent(this, Capture.class));
				});
			});
			executor.shutdown();
		});
	}


	/**
	 * Once the map exists, a location is fetched immediately and then every 5 seconds. The
	 * runnable reposts itself until onDestroy removes it.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;

		updateUserLocation();

		locationUpdater = () -> {
			updateUserLocation();
			handler.postDelayed(locationUpdater, 5 * 1000);
		};
		handler.post(locationUpdater);
	}

	/**
	 * Without fine-location permission, this requests it and returns before touching the map,
	 * because setMyLocationEnabled needs that permission.
	 */
	private void updateUserLocation() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
			return;
		}

		mMap.setMyLocationEnabled(true);
		// The last location can be null when no fix is cached. In that case only the developer
		// override can set userLatLng, and otherwise the previous value stays.
		fusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
			// In developer mode, when both stored coordinates exist, they replace the device
			// location. parseDouble throws on text that is not a number.
			boolean isDevMode = PreferenceManager.getBoolean("developer_mode");

			if (isDevMode && PreferenceManager.contains("dev_location_lat")
					&& PreferenceManager.contains("dev_location_lng")) {

				double devLat = Double.parseDouble(PreferenceManager.getString("dev_location_lat"));
				double devLng = Double.parseDouble(PreferenceManager.getString("dev_location_lng"));
				userLatLng = new LatLng(devLat, devLng);

				runOnUiThread(() -> {
					if (userMarker == null) {
						userMarker = mMap.addMarker(new MarkerOptions()
								.position(userLatLng)
								.title("Dev Location")
								.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
					} else {
						userMarker.setPosition(userLatLng);
						userMarker.setTitle("Dev Location");
					}
					if (userMarker != null) userMarker.showInfoWindow();
				});

			} else if (location != null) {
				userLatLng = new LatLng(location.getLatitude(), location.getLongitude());

				runOnUiThread(() -> {
					if (userMarker == null) {
						userMarker = mMap.addMarker(new MarkerOptions()
								.position(userLatLng)
								.title("Your Location")
								.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
					} else {
						userMarker.setPosition(userLatLng);
						userMarker.setTitle("Your Location");
					}
				});
			}

			// The branch lookup runs whenever any position is known, including one kept from an
			// earlier update.
			if (userLatLng != null) {
				showBranchFromRoom(userLatLng);
			}
		});
	}

	/**
	 * Reads the branch coordinates from the stored user on a worker thread. On the main thread it
	 * labels a red marker with the straight-line distance, frames both points once and requests a
	 * driving route. Without branch coordinates it only zooms to the user once, at level 15.
	 */
	private void showBranchFromRoom(LatLng currentLatLng) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			AppDatabase db = AppDatabase.getInstance(this);
			UserEntity user = db.userDao().getUser();

			if (user != null && user.getBranchLat() != null && user.getBranchLng() != null) {
				try {
					// The coordinates are stored as text and trimmed before parsing. A parse
					// failure is caught below and leaves the markers as they were.
					double branchLat = Double.parseDouble(user.getBranchLat().trim());
					double branchLng = Double.parseDouble(user.getBranchLng().trim());
					branchLatLng = new LatLng(branchLat, branchLng);

					Log.d("ATTENDANCE_DIST", "DB Branch lat,lng = " + branchLat + "," + branchLng);
					Log.d("ATTENDANCE_DIST", "Curr lat,lng = " + currentLatLng.latitude + "," + currentLatLng.longitude);

					runOnUiThread(() -> {
						// ✅ Direct distance (straight-line)
						float[] result = new float[1];
						Location.distanceBetween(
								currentLatLng.latitude, currentLatLng.longitude,
								branchLatLng.latitude, branchLatLng.longitude,
								result
						);
						float distMeters = result[0];
						// Distances above 1000 m show in kilometres with two decimals, otherwise
						// in whole metres, using the device locale's separator. For example, 1534
						// gives 1.53 km and 640 gives 640 m.
						String distanceText = distMeters > 1000
								? String.format(Locale.getDefault(), "%.2f km", distMeters / 1000f)
								: String.format(Locale.getDefault(), "%.0f m", distMeters);

						// Marker
						if (branchMarker == null) {
							branchMarker = mMap.addMarker(new MarkerOptions()
									.position(branchLatLng)
									.title("Branch (" + distanceText + ")")
									.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
						} else {
							branchMarker.setTitle("Branch (" + distanceText + ")");
							branchMarker.setPosition(branchLatLng);
						}
						if (branchMarker != null) branchMarker.showInfoWindow();

						// Camera bounds
						if (!isCameraSet && userLatLng != null) {
							LatLngBounds.Builder builder = new LatLngBounds.Builder();
							builder.include(userLatLng);
							builder.include(branchLatLng);
							LatLngBounds bounds = builder.build();

							// The bounds hold both points, and 150 pixels of padding keep both
							// markers inside the view.
							mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
							isCameraSet = true;
						}

						// Because this runs on every update while a branch is known, the route is
						// requested again every 5 seconds.
						if (userLatLng != null) {
							drawRoute(userLatLng, branchLatLng);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				runOnUiThread(() -> {
					if (currentLatLng != null && !isCameraSet) {
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15));
						isCameraSet = true;
					}
				});
			}
		});
		executor.shutdown();
	}

	// draws the driving route polyline and shows the driving distance on the branch marker
	private void drawRoute(LatLng start, LatLng end) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			try {
				// The request asks for driving directions between the two points, using the
				// google_maps_key string resource. The URL goes through ApiClient.resolve before
				// the connection opens.
				String urlString = "https://maps.googleapis.com/maps/api/directions/json?" +
						"origin=" + start.latitude + "," + start.longitude +
						"&destination=" + end.latitude + "," + end.longitude +
						"&mode=driving" +
						"&key=" + apiKey;

				URL url = new URL(ApiClient.resolve(urlString));
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// Connect and read each time out after 10 seconds, and the catch below logs the
				// failure.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.connect();

				InputStream inputStream = conn.getInputStream();
				// The \A delimiter matches only at the start of the input, so next() returns the
				// whole body. An empty body becomes an empty string, which JSONObject rejects, and
				// the catch logs it.
				Scanner s = new Scanner(inputStream).useDelimiter("\\A");
				String result = s.hasNext() ? s.next() : "";
				s.close();
				conn.disconnect();

				JSONObject jsonObject = new JSONObject(result);
				JSONArray routes = jsonObject.optJSONArray("routes");
				// Only the first route and its first leg are used. An empty or missing routes
				// array just logs a message.
				if (routes != null && routes.length() > 0) {
					JSONObject route = routes.getJSONObject(0);

					// ✅ Driving distance of the first leg
					int drivingMeters = -1;
					String drivingText = "";
					JSONArray legs = route.optJSONArray("legs");
					if (legs != null && legs.length() > 0) {
						JSONObject leg0 = legs.getJSONObject(0);
						JSONObject distanceObj = leg0.optJSONObject("distance");
						if (distanceObj != null) {
							// A value of -1 marks a missing distance. drivingText then stays
							// empty, and the marker keeps its straight-line title.
							drivingMeters = distanceObj.optInt("value", -1);
							drivingText = distanceObj.optString("text", "");
						}
					}

					// overview_polyline holds the whole route as one encoded string, which
					// PolyUtil.decode turns into map points.
					String encodedPoints = route.getJSONObject("overview_polyline").getString("points");
					List<LatLng> points = PolyUtil.decode(encodedPoints);

					// These copies are effectively final, so the UI lambda can capture them.
					int finalDrivingMeters = drivingMeters;
					String finalDrivingText = drivingText;

					runOnUiThread(() -> {
						if (routePolyline == null) {
							routePolyline = mMap.addPolyline(new PolylineOptions()
									.addAll(points)
									.width(10)
									.color(0xFF007AFF)); // blue
						} else {
							routePolyline.setPoints(points);
						}

						// The driving text, such as Branch (3.4 km), replaces the straight-line
						// label. The next update sets the straight-line label again until this
						// reply comes back.
						if (branchMarker != null) {
							String infoTitle = (finalDrivingText != null && !finalDrivingText.isEmpty())
									? "Branch (" + finalDrivingText + ")"
									: branchMarker.getTitle();
							branchMarker.setTitle(infoTitle);
							branchMarker.showInfoWindow();
						}

						// also log direct distance for debugging
						float[] direct = new float[1];
						Location.distanceBetween(
								start.latitude, start.longitude,
								end.latitude, end.longitude,
								direct
						);
						// Logs the straight-line and driving metres side by side. Driving is -1
						// when the service gave no distance.
						Log.d("ATTENDANCE_DIST", "straightLine=" + direct[0] + " | driving=" + finalDrivingMeters);
					});
				} else {
					Log.d("ATTENDANCE_DIST", "No routes returned from Directions API");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		executor.shutdown();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the callback stops the location loop from reposting itself.
		handler.removeCallbacks(locationUpdater);
	}

	/**
	 * Permission is checked first. Only when it is already granted is a location provider checked,
	 * with a prompt if none is on.
	 */
	private void checkLocationPermissionsAndServices() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			requestLocationPermission();
		} else if (!isLocationEnabled()) {
			promptEnableLocation();
		}
	}

	private void requestLocationPermission() {
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				LOCATION_PERMISSION_REQUEST);
	}

	private boolean isLocationEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Either the GPS or the network provider being on counts as enabled.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
				locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	private void promptEnableLocation() {
		if (locationDialog != null && locationDialog.isShowing()) return;
		// The dialog cannot be cancelled, so Settings is its only way out. onResume checks again
		// on return.
		locationDialog = new AlertDialog.Builder(this)
				.setTitle("Enable Location")
				.setMessage("Your location seems to be disabled. Please enable location to continue.")
				.setPositiveButton("Settings", (dialog, which) ->
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
				.setCancelable(false)
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == LOCATION_PERMISSION_REQUEST) {
			// A grant re-runs the check, so the enable-location prompt can follow. A denial shows
			// a dialog whose Grant button asks again.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				checkLocationPermissionsAndServices();
			} else {
				new AlertDialog.Builder(this)
						.setTitle("Permission Required")
						.setMessage("Location permission is required for this app to work. Please allow it.")
						.setPositiveButton("Grant", (dialog, which) -> requestLocationPermission())
						.setNegativeButton("Cancel", (dialog, which) ->
								Toast.makeText(this, "Location permission denied", Toast.LENGTH_SHORT).show())
						.setCancelable(false)
						.show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so turning location on in Settings is noticed.
		checkLocationEnabled();
		// The first load runs from onCreate once userId is known; later resumes, such as the
		// return from Capture, reload today's punches.
		if (userId != 0) loadTodayAttendance();
	}

	/**
	 * This is the same test as isLocationEnabled, but each provider query is wrapped so that an
	 * exception counts as disabled.
	 */
	private void checkLocationEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean gpsEnabled = false;
		boolean networkEnabled = false;

		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!gpsEnabled && !networkEnabled) {
			promptEnableLocation();
		}
	}
}
