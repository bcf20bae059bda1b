/*
 * Each step runs takePhoto, which records which step is pending and hands the camera app a
 * FileProvider URI. onActivityResult then reads a location fix and fills slot 0 or 1 of the
 * parallel photo, latitude, longitude and time arrays. Repeating a step overwrites its slot, and
 * the duration appears once both times exist. submitVisit refuses to send until both times are
 * set, then posts both steps as one multipart request and closes on success.
 */
package com.gallatra.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.gallatra.app.R;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.utils.LocationHelper;
import com.gallatra.app.utils.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Records a field visit: a check-in and a check-out, each with a camera photo, the location and the
 * time, then submits both with the duration. The check-in is held only in this activity until the
 * check-out.
 */
public class Visit extends AppCompatActivity {

    /**
     * Both steps share this request code; pendingCheckIn, not the code, tells which step a photo
     * belongs to.
     */
    private static final int CAMERA_REQUEST = 202;
    /**
     * visited_time and visited_out_time use this pattern; VisitHistory counts visits by its date
     * prefix.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private EditText etTitle;
    private TextView tvCheckIn, tvCheckOut, tvDuration;
    private ImageView imgCheckIn, imgCheckOut;
    private ProgressDialog progressDialog;

    /**
     * Together with pendingCheckIn, this describes the capture in progress and is read back when
     * the camera returns.
     */
    private File pendingFile;
    private boolean pendingCheckIn;

    // Index 0 is the check-in, 1 the check-out. A null time means that step is not done yet.
    private final File[] photos = new File[2];
    /**
     * Coordinates are kept as the decimal strings later sent to the server, for example 12.5 and
     * 77.25.
     */
    private final String[] lats = new String[2], lngs = new String[2];
    private final Date[] times = new Date[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        etTitle = findViewById(R.id.etTitle);
        tvCheckIn = findViewById(R.id.tvCheckIn);
        tvCheckOut = findViewById(R.id.tvCheckOut);
        tvDuration = findViewById(R.id.tvDuration);
        imgCheckIn = findViewById(R.id.imgCheckIn);
        imgCheckOut = findViewById(R.id.imgCheckOut);

        // MyCounter's visit button passes the counter's shop name; other openers pass nothing.
        String shopName = getIntent().getStringExtra("shop_name");
        // Without the extra, the title field starts empty for the user to fill in.
        if (shopName != null) {
            etTitle.setText(shopName);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Submitting visit...");
        progressDialog.setCancelable(false);

        findViewById(R.id.backIcon).setOnClickListener(v -> finish());
        findViewById(R.id.visit_history_button).setOnClickListener(v ->
                startActivity(new Intent(this, VisitHistory.class)));
        findViewById(R.id.btnCheckIn).setOnClickListener(v -> takePhoto(true));
        findViewById(R.id.btnCheckOut).setOnClickListener(v -> takePhoto(false));
        findViewById(R.id.btnSubmit).setOnClickListener(v -> submitVisit());
    }

    private void takePhoto(boolean checkIn) {
        pendingCheckIn = checkIn;
        // A timestamped name keeps the photos of both steps in separate files, visit_<millis>.jpg.
        pendingFile = new File(getExternalFilesDir(null), "visit_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", pendingFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Grants the camera app write access to the content URI so it can save the full-size image
        // there.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    /**
     * After the photo, the location is read; the step is recorded only when both are there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture records nothing; any earlier photo for that step stays.
        if (requestCode != CAMERA_REQUEST || resultCode != RESULT_OK) return;
        // Copied into locals before the asynchronous location call. A capture started meanwhile
        // then cannot change which file and slot this result fills.
        File file = pendingFile;
        int i = pendingCheckIn ? 0 : 1;
        new LocationHelper(this).getLocation(location -> {
            // Without a fix the step stays unrecorded and has to be taken again.
            if (location == null) {
                Toast.makeText(this, "Location not available yet!", Toast.LENGTH_SHORT).show();
                return;
            }
            photos[i] = file;
            lats[i] = String.valueOf(location.getLatitude());
            lngs[i] = String.valueOf(location.getLongitude());
            // The time is taken when the location arrives, not when the shutter fired.
            times[i] = new Date();
            Glide.with(this).load(file).into(i == 0 ? imgCheckIn : imgCheckOut);
            (i == 0 ? tvCheckIn : tvCheckOut).setText(timeFormat.format(times[i]) + "\n" + lats[i] + "," + lngs[i]);
            // The duration appears only once both steps are recorded, and is recomputed whenever
            // either step is retaken.
            if (times[0] != null && times[1] != null) {
                tvDuration.setText(duration());
            }
        });
    }

    /**
     * Check-in to check-out as HH:mm:ss, for example 01:02:03.
     */
    private String duration() {
        // The millisecond difference is cut to whole seconds. For 3723 s: 3723/3600 = 1 hour,
        // (3723/60)%60 = 2 minutes, 3723%60 = 3 seconds.
        long s = (times[1].getTime() - times[0].getTime()) / 1000;
        // Hours do not wrap at 24, so a 25-hour span prints as 25:00:00; Locale.US keeps the
        // digits ASCII.
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    private void submitVisit() {
        // Each time is set together with its photo and coordinates, so two times also mean both
        // photos and both locations exist.
        if (times[0] == null || times[1] == null) {
            Toast.makeText(this, "Please check in and check out first", Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();

        // Arguments come as the check-in block, then the check-out block, each with latitude,
        // longitude, combined lat,lng and formatted time. The duration reuses duration(), so it
        // matches the displayed value.
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        // The selfie parts (visit_self_image, visited_out_self_image) are left out: one photo is
        // taken per step, sent as the counter image.
        apiService.submitVisit(
                text(String.valueOf(PreferenceManager.getUserId())),
                text(etTitle.getText().toString().trim()),
                text(lats[0]), text(lngs[0]), text(lats[0] + "," + lngs[0]), text(timeFormat.format(times[0])),
                text(lats[1]), text(lngs[1]), text(lats[1] + "," + lngs[1]), text(timeFormat.format(times[1])),
                text(duration()),
                filePart("visited_counter_image", photos[0]), null,
                filePart("visited_out_counter_image", photos[1]), null
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Dismissed before branching, so both outcomes unblock the screen.
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    Toast.makeText(Visit.this, "Visit submitted", Toast.LENGTH_SHORT).show();
                    // Finishing discards the in-memory arrays, so the next visit starts empty.
                    finish();
                } else {
                    // On error the activity stays open with both steps intact, so submit can
                    // simply be pressed again.
                    Toast.makeText(Visit.this, "Error: " + response.code(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(Visit.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Wraps a value as a text/plain part; every text field of the visit is sent through here.
     */
    private RequestBody text(String value) {
        return RequestBody.create(value, MediaType.parse("text/plain"));
    }

    /**
     * Builds a JPEG part under the given field name, with the file's own name as the upload
     * filename.
     */
    private MultipartBody.Part filePart(String name, File file) {
        return MultipartBody.Part.createFormData(name, file.getName(),
                RequestBody.create(file, MediaType.parse("image/jpeg")));
    }
}
