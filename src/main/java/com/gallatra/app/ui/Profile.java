/*
 * Two flows share this activity. A LiveData observer on the stored Room user fills the views
 * whenever the row changes. The change-photo button runs a gallery pick, an upload, a refetch and
 * a background Room write, in that order. FileUtils resolves the picked content URI to a file path
 * before the upload. Only the image URL is written back, and the progress dialog covers the upload
 * but not the refetch.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.gallatra.app.R;
import com.gallatra.app.model.LoginResponse;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.UserEntity;
import com.gallatra.app.utils.FileUtils;
import com.gallatra.app.utils.PreferenceManager;

import java.io.File;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the stored user (the role comes from preferences) and changes the profile photo. After an
 * upload the user details are fetched again and the new image URL is written into Room, so this
 * screen and the dashboard both follow through getUserLive.
 */
public class Profile extends AppCompatActivity {

    /**
     * Request code that lets onActivityResult recognise the gallery result.
     */
    private static final int IMAGE_PICK_CODE = 101;

    private ImageView profileImage;
    private TextView tvName, tvRole, tvEmployeeCode, tvEmail, tvNumber, tvDepartment;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        // Pads the root by the system bar insets and consumes them, so children do not apply them
        // again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        profileImage = findViewById(R.id.profileImage);
        tvName = findViewById(R.id.tvName);
        tvRole = findViewById(R.id.tvRole);
        tvEmployeeCode = findViewById(R.id.tvEmployeeCode);
        tvEmail = findViewById(R.id.tvEmail);
        tvNumber = findViewById(R.id.tvNumber);
        tvDepartment = findViewById(R.id.tvDepartment);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Uploading photo...");
        // Not cancelable, so the dialog stays until an upload callback dismisses it.
        progressDialog.setCancelable(false);

        findViewById(R.id.backIcon).setOnClickListener(v -> finish());
        findViewById(R.id.changePhotoButton).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, IMAGE_PICK_CODE);
        });

        // The role comes from preferences rather than Room. It is set once here and is not
        // refreshed by the observer below.
        tvRole.setText(PreferenceManager.getRole());
        // Bound to this activity's lifecycle. Each write to the user table, including the one in
        // refreshUser, runs the lambda again with the current row.
        AppDatabase.getInstance(this).userDao().getUserLive().observe(this, user -> {
            // A null row, meaning an empty table, leaves the views with their layout defaults.
            if (user != null) {
                tvName.setText(user.getName());
                tvEmployeeCode.setText(user.getEmployeeCode());
                tvEmail.setText(user.getEmail());
                tvNumber.setText(user.getNumber());
                tvDepartment.setText(user.getDepartment());
                // With a null URL Glide shows the placeholder, because no error or fallback
                // drawable is set.
                Glide.with(this)
                        .load(user.getImageUrl())
                        .placeholder(R.drawable.user_img)
                        .into(profileImage);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both an OK result and a URI are needed; backing out of the picker uploads nothing.
        if (requestCode == IMAGE_PICK_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            uploadImage(data.getData());
        }
    }

    private void uploadImage(Uri imageUri) {
        // The same preference id is used for the upload and passed on to the refetch.
        int userId = PreferenceManager.getUserId();
        // FileUtils turns the content URI into a filesystem path, so OkHttp can stream the file
        // from disk.
        File file = new File(FileUtils.getPath(this, imageUri));
        // Sent as the part named image with a wildcard image type, since the picked file may be in
        // any image format.
        MultipartBody.Part imagePart = MultipartBody.Part.createFormData("image", file.getName(),
                RequestBody.create(file, MediaType.parse("image/*")));

        progressDialog.show();
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        apiService.updateUserImage(userId, imagePart).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                // Success only starts the refetch; the new URL is not read from this response
                // body.
                if (response.isSuccessful()) {
                    Toast.makeText(Profile.this, "Profile photo updated", Toast.LENGTH_SHORT).show();
                    refreshUser(apiService, userId);
                } else {
                    Toast.makeText(Profile.this, "Error: " + response.code(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(Profile.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reloads the user details and stores the new image URL on the stored user.
     */
    private void refreshUser(ApiService apiService, int userId) {
        // Retrofit delivers these callbacks on the main thread, and Room rejects queries there by
        // default. The database work below therefore runs on a background executor.
        apiService.getUserDetails(userId).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // Error codes, empty bodies and responses without a user change nothing stored.
                if (response.isSuccessful() && response.body() != null && response.body().getUser() != null) {
                    LoginResponse.User user = response.body().getUser();
                    // Each refresh gets its own single-thread executor, which runs the read,
                    // modify and write of the stored row in order.
                    Executors.newSingleThreadExecutor().execute(() -> {
                        AppDatabase db = AppDatabase.getInstance(Profile.this);
                        UserEntity entity = db.userDao().getUser();
                        // With no stored user nothing is written, and the new photo does not show
                        // locally.
                        if (entity != null) {
                            // A response user without an image clears the stored URL to null.
                            entity.setImageUrl(user.getImage() != null ? user.getImage().getUrl() : null);
                            // Under REPLACE the row with the same id is overwritten, which fires
                            // the getUserLive observer in onCreate.
                            db.userDao().insertUser(entity);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // A failed refetch is only logged. The server has the new photo, but the screen
                // keeps the old one until the user row is next written.
                t.printStackTrace();
            }
        });
    }
}
