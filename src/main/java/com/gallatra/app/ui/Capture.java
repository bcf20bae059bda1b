/*
 * The flow runs in two steps. takePhoto hands the camera app a FileProvider URI for a new file,
 * and onActivityResult accepts the file only on RESULT_OK. submit then asks LocationHelper for a
 * fix and posts a multipart request. pendingFile holds the file being written and photoFile the
 * confirmed one, so a cancelled capture leaves the previous photo in place. The progress dialog
 * appears just before the request and is dismissed in both callbacks. It cannot be cancelled, so
 * the screen stays blocked until the call returns.
 */
package com.gallatra.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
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

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The punch step after Attendance's radius check: a photo from the camera app and the current
 * location are posted to attendance/punch. The server decides whether it is the punch-in or the
 * punch-out; the dashboard reloads today's row when it resumes.
 */
public class Capture extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise the camera's result.
     */
    private static final int CAMERA_REQUEST = 201;

    private ImageView imgPhoto;
    /**
     * Set when the camera app returns a photo; null means nothing can be sent yet.
     */
    private File photoFile;
    /**
     * The file given to the camera app for the capture in progress. It becomes photoFile only
     * after the camera reports success.
     */
    private File pendingFile;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);

        // Pads the root by the status and navigation bar insets and consumes them, so content sits
        // between the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        // The light-bar flags switch to dark icons, which are needed for contrast on the white bar
        // colours set above.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        imgPhoto = findViewById(R.id.imgPhoto);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Submitting attendance...");
        // Not cancelable, so a back press cannot hide the dialog while the punch request is in
        // flight.
        progressDialog.setCancelable(false);

        findViewById(R.id.backIcon).setOnClickListener(v -> finish());
        findViewById(R.id.btnTakePhoto).setOnClickListener(v -> takePhoto());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> submit());
    }

    /**
     * The camera app writes the photo into a file under getExternalFilesDir, shared through the
     * FileProvider.
     */
    private void takePhoto() {
        // A timestamp in the name gives each capture its own file, punch_<millis>.jpg.
        pendingFile = new File(getExternalFilesDir(null), "punch_" + System.currentTimeMillis() + ".jpg");
        // The authority is the package name plus .provider. It must match the FileProvider
        // declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", pendingFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Grants the camera app write access to the content URI so it can save the full-size image
        // there.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture changes nothing, so any earlier photo stays selected.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            photoFile = pendingFile;
            Glide.with(this).load(photoFile).into(imgPhoto);
        }
    }

    private void submit() {
        if (photoFile == null) {
            Toast.makeText(this, "Please take a photo", Toast.LENGTH_SHORT).show();
            return;
        }
        // The location is read at submit time, not at capture, so the coordinates reflect where
        // submit was pressed.
        new LocationHelper(this).getLocation(location -> {
            // Without a fix nothing is sent and the dialog is never shown; pressing submit again
            // retries.
            if (location == null) {
                Toast.makeText(this, "Location not available yet!", Toast.LENGTH_SHORT).show();
                return;
            }
            String lat = String.valueOf(location.getLatitude());
            String lng = String.valueOf(location.getLongitude());
            MediaType text = MediaType.parse("text/plain");
            // The photo goes in the part named photo, under the file's own name.
            MultipartBody.Part photo = MultipartBody.Part.createFormData("photo", photoFile.getName(),
                    RequestBody.create(photoFile, MediaType.parse("image/jpeg")));

            progressDialog.show();
            ApiService apiService = ApiClient.getClient().create(ApiService.class);
            // Sends the user id, latitude, longitude, a combined string (for example 12.5 and
            // 77.25 give 12.5,77.25) and the photo. Every text value is sent as plain text.
            apiService.punchAttendance(
                    RequestBody.create(String.valueOf(PreferenceManager.getUserId()), text),
                    RequestBody.create(lat, text),
                    RequestBody.create(lng, text),
                    RequestBody.create(lat + "," + lng, text),
                    photo
            ).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Dismissed before branching, so every outcome unblocks the screen.
                    progressDialog.dismiss();
                    if (response.isSuccessful()) {
                        Toast.makeText(Capture.this, "Attendance marked", Toast.LENGTH_SHORT).show();
                        // Back to the dashboard, closing Attendance too; its onResume reloads
                        // today's attendance.
                        startActivity(new Intent(Capture.this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        finish();
                    } else {
                        // The server's error text says why, for example a day already complete.
                        String why = "Error: " + response.code();
                        try {
                            // The error body is read once as a string. If it is absent, not JSON
                            // or has no message, the code-based text from above is kept.
                            why = new JSONObject(response.errorBody().string()).optString("message", why);
                        } catch (Exception ignored) {
                        }
                        Toast.makeText(Capture.this, why, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    progressDialog.dismiss();
                    // Network and conversion failures land here. photoFile is kept, so submit can
                    // be retried without a new photo.
                    Toast.makeText(Capture.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
