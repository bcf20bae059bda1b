/*
 * Collects one expense entry (date, category, amount, description and an optional image) and posts
 * it to the server as a multipart request. The date and category fields are not typed into. The
 * date comes from a DatePickerDialog, and the category comes from a list fetched from the server
 * on each tap, with the chosen id kept in selectedCategoryId. The picked image's Uri is held in
 * imageUri between onActivityResult and submitExpense, which resolves it to a file again through
 * FileUtils when sending. One non-cancellable progress dialog covers both network calls and is
 * dismissed by their callbacks or by onDestroy.
 */
package com.gallatra.app.ui;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.gallatra.app.R;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.utils.FileUtils;
import com.gallatra.app.utils.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SpendMoney extends AppCompatActivity {

    /**
     * etImage and etCategory only display a choice; onCreate makes both non-focusable, so a tap
     * reaches their click listeners instead of opening the keyboard.
     */
    private EditText etDate, etCategory, etAmount, etDescription, etImage;
    private LinearLayout llSubmit;
    /**
     * Set only by a successful gallery pick and null until then; while it is null, submitExpense
     * passes a null file part.
     */
    private Uri imageUri;
    /**
     * Request code that onActivityResult matches to recognise the gallery result among any others.
     */
    private final int IMAGE_PICK_CODE = 101;
    private ProgressDialog progressDialog;
    /**
     * Replaced as a whole by each successful fetch; showCategoryDialog builds its item list from
     * it by index, so a tapped position maps back to the same entry here.
     */
    private List<CategoryItem> categoryList = new ArrayList<>();
    /**
     * -1 means nothing picked yet, and submitExpense refuses to send while it stays -1.
     */
    private int selectedCategoryId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spend_money);

        // System bar padding
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        // Light-bar flags draw dark icons so they stay visible on the white bars set above.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        // Initialize views
        etAmount = findViewById(R.id.etAmount);
        etDescription = findViewById(R.id.etDescription);
        etDate = findViewById(R.id.etDate);
        etCategory = findViewById(R.id.etCategory);
        etImage = findViewById(R.id.etImage);
        llSubmit = findViewById(R.id.llSubmit);

        etImage.setFocusable(false);
        etCategory.setFocusable(false);

        // One dialog reused by both requests; setCancelable(false) keeps the back key from
        // dismissing it while a request is running.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        // Date picker
        etDate.setOnClickListener(v -> {
            // The Calendar starts at today, which seeds the dialog, and the callback reuses it.
            // Calendar months count from zero, so a picked month index of 2 is printed as 03 by
            // the pattern.
            Calendar c = Calendar.getInstance();
            new DatePickerDialog(this, (view, year, month, day) -> {
                c.set(year, month, day);
                // Locale.US keeps the digits ASCII whatever the device language is.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                etDate.setText(sdf.format(c.getTime()));
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });

        // Image picker
        etImage.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, IMAGE_PICK_CODE);
        });

        // Category picker
        etCategory.setOnClickListener(v -> fetchCategories());

        // Submit
        llSubmit.setOnClickListener(v -> submitExpense());

        findViewById(R.id.backIcon).setOnClickListener(v -> finish());
        findViewById(R.id.spend_money_history).setOnClickListener(v -> {
            startActivity(new Intent(this, SpendHistory.class));
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or another request code changes nothing, so an earlier imageUri and the
        // name shown for it stay in place.
        if (requestCode == IMAGE_PICK_CODE && resultCode == RESULT_OK && data != null) {
            imageUri = data.getData();

            if (imageUri != null) {
                // Get file name from URI
                String imagePath = FileUtils.getPath(this, imageUri);
                File file = new File(imagePath);
                String fileName = file.getName();

                // Set file name in EditText instead of URI
                etImage.setText(fileName);
            }
        }
    }

    private void fetchCategories() {
        progressDialog.setMessage("Fetching categories...");
        progressDialog.show();

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<CategoryResponse> call = apiService.getExpenseCategories();

        call.enqueue(new Callback<CategoryResponse>() {
            @Override
            public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                // A screen closed meanwhile, for instance by turning the phone, opens no dialog.
                if (isDestroyed()) return;
                progressDialog.dismiss();
                // Needs both an HTTP success and the body's own success flag; on anything else
                // only a toast appears, and the earlier list and selection are kept.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    categoryList = response.body().data;
                    showCategoryDialog();
                } else {
                    Toast.makeText(SpendMoney.this, "Failed to fetch categories", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<CategoryResponse> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(SpendMoney.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showCategoryDialog() {
        // names mirrors categoryList position by position, so `which` in the click handler indexes
        // the same item.
        String[] names = new String[categoryList.size()];
        for (int i = 0; i < categoryList.size(); i++) {
            names[i] = categoryList.get(i).name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Category");
        builder.setItems(names, (dialog, which) -> {
            // The id is what gets sent, and the name is only for display.
            selectedCategoryId = categoryList.get(which).id;
            etCategory.setText(categoryList.get(which).name);
        });
        builder.show();
    }

    private void submitExpense() {
        int userId = PreferenceManager.getUserId(); // fetch saved user id
        String date = etDate.getText().toString().trim();
        String amount = etAmount.getText().toString().trim();
        String desc = etDescription.getText().toString().trim();

        // The image is optional; every other field is required. Values are checked only for being
        // non-empty after trimming, so an amount of "   " is rejected, but any non-blank text
        // passes.
        if (selectedCategoryId == -1 || date.isEmpty() || amount.isEmpty() || desc.isEmpty()) {
            Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.setMessage("Submitting expense...");
        progressDialog.show();

        ApiService apiService = ApiClient.getClient().create(ApiService.class);

        // Each value is sent as a plain-text part, with the ints first turned into decimal
        // strings, so category id 7 is sent as "7".
        RequestBody userPart = RequestBody.create(String.valueOf(userId), MediaType.parse("text/plain"));
        RequestBody catPart = RequestBody.create(String.valueOf(selectedCategoryId), MediaType.parse("text/plain"));
        RequestBody dateReq = RequestBody.create(date, MediaType.parse("text/plain"));
        RequestBody amountReq = RequestBody.create(amount, MediaType.parse("text/plain"));
        RequestBody descReq = RequestBody.create(desc, MediaType.parse("text/plain"));

        MultipartBody.Part filePart = null;
        if (imageUri != null) {
            // Convert URI to actual file path
            String filePath = FileUtils.getPath(this, imageUri);
            File file = new File(filePath);

            RequestBody reqFile = RequestBody.create(file, MediaType.parse("image/*"));
            filePart = MultipartBody.Part.createFormData("upload_image", file.getName(), reqFile);
        }

        Call<Void> call = apiService.submitExpense(userPart, catPart, dateReq, amountReq, descReq, filePart);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    Toast.makeText(SpendMoney.this, "Expense submitted", Toast.LENGTH_SHORT).show();
                    // Only a successful response closes the screen; a failed one leaves the form
                    // filled so it can be sent again.
                    finish();
                } else {
                    Toast.makeText(SpendMoney.this, "Submission failed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(SpendMoney.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that may still be showing, so it does not outlive the Activity's
        // window.
        progressDialog.dismiss();
        super.onDestroy();
    }

    // POJO for category list
    public static class CategoryResponse {
        public boolean success;
        public List<CategoryItem> data;
    }

    public static class CategoryItem {
        public int id;
        public String name;
    }
}
