/*
 * Lets the user submit a leave request with a type, date range, description and optional file, and
 * shows counts of pending, approved and rejected requests. onCreate wires the views, loads the
 * stored user's id on a background thread, and starts two network loads: one for the counts and
 * one for the list of leave types that the type dialog picks from. Picking dates, a type and a
 * file fills fields on this activity. submitLeave then validates them, builds multipart text
 * parts, copies any attachment into the cache directory and posts the request, closing the screen
 * on success.
 */
package com.gallatra.app.ui;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.gallatra.app.R;
import com.gallatra.app.model.LeaveResponse;
import com.gallatra.app.model.LeaveTypeModel;
import com.gallatra.app.model.LeaveTypeResponse;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.UserEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Leave extends AppCompatActivity {

    private EditText descriptionEt, dateFromEt, dateToEt;
    private TextView attachmentTv,leaveTypeTv,countPending,countApproved,countRejected;
    private LinearLayout submitBtn;
    /**
     * Set only by onActivityResult after a successful pick; null means the request goes out
     * without an attachment.
     */
    private Uri attachmentUri = null;
    /**
     * Request code matched in onActivityResult, so only results started by pickFile are treated as
     * an attachment.
     */
    private final int PICK_FILE_REQUEST = 101;
    private ProgressDialog progressDialog;

    private ApiService apiService;
    /**
     * Stays 0 until the background user lookup in onCreate finishes with a stored user;
     * submitLeave refuses to send while it is 0.
     */
    private int userId;
    /**
     * Filled by fetchLeaveTypes; the type dialog's item indices map directly to positions in this
     * list.
     */
    private List<LeaveTypeModel> leaveTypesList = new ArrayList<>();
    /**
     * 0 marks that no type has been chosen yet, which submitLeave rejects.
     */
    private int selectedLeaveTypeId = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leave);
        RelativeLayout mainLayout =  findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (view, insets) -> {
            view.setPadding(
                    0, // Left
                    insets.getSystemWindowInsetTop(), // Top (status bar)
                    0, // Right
                    insets.getSystemWindowInsetBottom() // Bottom (navigation bar)
            );
            return insets.consumeSystemWindowInsets();
        });
        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        findViewById(R.id.backIcon).setOnClickListener(v -> finish());
        findViewById(R.id.leave_history_button).setOnClickListener(v -> {
            startActivity(new Intent(Leave.this, LeaveHistory.class));
        });

        descriptionEt = findViewById(R.id.leaveDescription);
        dateFromEt = findViewById(R.id.dateFrom);
        dateToEt = findViewById(R.id.dateTo);
        submitBtn = findViewById(R.id.submitLeaveBtn);
        attachmentTv = findViewById(R.id.attachmentTv);
        leaveTypeTv = findViewById(R.id.leaveTitle);
        countPending = findViewById(R.id.countPending);
        countApproved = findViewById(R.id.countApproved);
        countRejected = findViewById(R.id.countRejected);

        // Non-cancelable so the user cannot dismiss it while a submission is in flight; after it
        // is shown, submitLeave dismisses it on every outcome, or onDestroy when the screen goes
        // first.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Submitting leave request...");
        progressDialog.setCancelable(false);

        apiService = ApiClient.getClient().create(ApiService.class);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The Room query runs off the main thread and its result is written into userId without
        // waiting, so a submit tapped before it finishes sees 0.
        executor.execute(() -> {
            AppDatabase db = AppDatabase.getInstance(this);
            UserEntity user = db.userDao().getUser();
            if (user != null) {
                userId = user.getId();
            }
        });
        executor.shutdown();
        // Both loads run asynchronously, so the counts and the type list may still be empty when
        // the user first interacts with the screen.
        fetchLeaveCounts();
        fetchLeaveTypes();
        leaveTypeTv.setOnClickListener(v -> showLeaveTypeDialog());


        dateFromEt.setOnClickListener(v -> showDatePicker(dateFromEt));
        dateToEt.setOnClickListener(v -> showDatePicker(dateToEt));
        attachmentTv.setOnClickListener(v -> pickFile());
        submitBtn.setOnClickListener(v -> submitLeave());
    }
    private void fetchLeaveCounts() {
        // The user is read on a worker thread; with no stored user, nothing is requested and the
        // counters keep their layout values.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            UserEntity user = AppDatabase.getInstance(this).userDao().getUser();
            if (user == null) return;

            Call<LeaveResponse> call = apiService.getLeaveRequestsByUser(user.getId());
            call.enqueue(new Callback<LeaveResponse>() {
                @Override
                public void onResponse(Call<LeaveResponse> call, Response<LeaveResponse> response) {
                    // Counters change only when the HTTP call succeeded, a body arrived and its
                    // own success flag is set; any other response or a failed call leaves them
                    // unchanged.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {

                        LeaveResponse leaveResponse = response.body();

                        // View updates are posted to the main thread regardless of which thread
                        // delivers this callback.
                        runOnUiThread(() -> {
                            countPending.setText(String.valueOf(leaveResponse.getCounts().getPending()));
                            countApproved.setText(String.valueOf(leaveResponse.getCounts().getApproved()));
                            countRejected.setText(String.valueOf(leaveResponse.getCounts().getReject()));
                        });
                    }
                }

                @Override
                public void onFailure(Call<LeaveResponse> call, Throwable t) {
                }
            });
        });
        executor.shutdown();
    }

    private void fetchLeaveTypes() {
        // Uses the ApiService built in onCreate, so this must run after that assignment, as it
        // does.
        apiService.getLeaveTypes().enqueue(new Callback<LeaveTypeResponse>() {
            @Override
            public void onResponse(Call<LeaveTypeResponse> call, Response<LeaveTypeResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // The list is replaced wholesale on success, so repeated loads never duplicate
                    // entries; a failed or unsuccessful response keeps whatever was there.
                    leaveTypesList.clear();
                    leaveTypesList.addAll(response.body().getData());
                }
            }

            @Override
            public void onFailure(Call<LeaveTypeResponse> call, Throwable t) {
                Toast.makeText(Leave.this, "Failed to fetch leave types", Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void showLeaveTypeDialog() {
        // Opening the dialog before fetchLeaveTypes has filled the list, or after that load
        // failed, only shows a toast.
        if (leaveTypesList.isEmpty()) {
            Toast.makeText(this, "Leave types not loaded yet", Toast.LENGTH_SHORT).show();
            return;
        }

        // Names are copied in list order, so the dialog's which index points back at the same
        // LeaveTypeModel for its id.
        String[] leaveTypeNames = new String[leaveTypesList.size()];
        for (int i = 0; i < leaveTypesList.size(); i++) {
            leaveTypeNames[i] = leaveTypesList.get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Leave Type");
        builder.setItems(leaveTypeNames, (dialog, which) -> {
            selectedLeaveTypeId = leaveTypesList.get(which).getId();
            leaveTypeTv.setText(leaveTypesList.get(which).getName());
        });
        builder.show();
    }

    private void showDatePicker(EditText targetField) {
        // The picker opens on today's date each time, not on the field's current text.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                (view, year1, monthOfYear, dayOfMonth) -> {
                    // monthOfYear is zero-based, so the third month arrives as 2 and is written as
                    // 03; day 5 becomes 05, giving a year-MM-dd string.
                    String date = year1 + "-" + String.format(Locale.US, "%02d", monthOfYear + 1) + "-" + String.format(Locale.US, "%02d", dayOfMonth);
                    targetField.setText(date);
                }, year, month, day);
        datePickerDialog.show();
    }

    private void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted; the chooser lets the user pick which app provides the
        // content.
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), PICK_FILE_REQUEST);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a different request code leaves any earlier attachment in place.
        if (requestCode == PICK_FILE_REQUEST && resultCode == RESULT_OK && data != null) {
            attachmentUri = data.getData();

            // Display file name in TextView
            String fileName = getFileName(attachmentUri);
            attachmentTv.setText(fileName);
        }
    }


    private String getFileName(Uri uri) {
        String result = "";
        // For content URIs the provider's display name is preferred; other schemes, or a query
        // that yields nothing, fall back to the URI's last path segment.
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (result.isEmpty()) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    private void submitLeave() {
        // Checks run in order: a loaded user, then a chosen leave type, then both dates; the
        // description may be empty.
        if (userId == 0) {
            Toast.makeText(this, "User not found", Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectedLeaveTypeId == 0) {
            Toast.makeText(this, "Please select a leave type", Toast.LENGTH_SHORT).show();
            return;
        }

        String description = descriptionEt.getText().toString().trim();
        String dateFrom = dateFromEt.getText().toString().trim();
        String dateTo = dateToEt.getText().toString().trim();
        String status = "pending";                    // Default status
        String remark = "N/A";                        // Static value

        if (dateFrom.isEmpty() || dateTo.isEmpty()) {
            Toast.makeText(this, "Please fill required fields", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();

        // Prepare parts to send as text (no JSON)
        RequestBody userIdPart = RequestBody.create(String.valueOf(userId), MediaType.parse("text/plain"));
        RequestBody leaveTypeIdPart = RequestBody.create(String.valueOf(selectedLeaveTypeId), MediaType.parse("text/plain"));
        RequestBody descriptionPart = RequestBody.create(description, MediaType.parse("text/plain"));
        RequestBody dateFromPart = RequestBody.create(dateFrom, MediaType.parse("text/plain"));
        RequestBody dateToPart = RequestBody.create(dateTo, MediaType.parse("text/plain"));
        RequestBody statusPart = RequestBody.create(status, MediaType.parse("text/plain"));
        RequestBody remarkPart = RequestBody.create(remark, MediaType.parse("text/plain"));

        // An attachment that cannot be copied or typed aborts the whole submission and dismisses
        // the progress dialog, rather than sending the request without it.
        MultipartBody.Part filePart = null;
        if (attachmentUri != null) {
            try {
                File file = createFileFromUri(attachmentUri);
                // The MIME type comes from the content resolver for the original URI, while the
                // form field is named attachment and the file name is the cached copy's.
                RequestBody fileBody = RequestBody.create(file, MediaType.parse(getContentResolver().getType(attachmentUri)));
                filePart = MultipartBody.Part.createFormData("attachment", file.getName(), fileBody);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Attachment error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                return;
            }
        }

        Call<ResponseBody> call;
        // Which endpoint is called depends only on whether a file part was built; both receive the
        // same seven text parts in the same order.
        if (filePart != null) {
            call = apiService.submitLeaveRequest(
                    userIdPart,
                    leaveTypeIdPart,
                    descriptionPart,
                    dateFromPart,
                    dateToPart,
                    statusPart,
                    remarkPart,
                    filePart
            );
        } else {
            // No attachment selected
            call = apiService.submitLeaveRequestWithoutAttachment(
                    userIdPart,
                    leaveTypeIdPart,
                    descriptionPart,
                    dateFromPart,
                    dateToPart,
                    statusPart,
                    remarkPart
            );
        }

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                // Success means any 2xx status; the response body is not read, and the screen
                // closes.
                if (response.isSuccessful()) {
                    Toast.makeText(Leave.this, "Leave request submitted", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // Non-2xx replies keep the form open with its inputs, so the user can send
                    // again.
                    Toast.makeText(Leave.this, "Error: " + response.code(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(Leave.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }

    private File createFileFromUri(Uri uri) throws Exception {
        // The copy is written under the cache directory using the picked file's display name, so
        // picking two files with the same name overwrites the earlier copy.
        InputStream inputStream = getContentResolver().openInputStream(uri);
        // Keep only the last name segment so the copy stays inside the cache directory
        File tempFile = new File(getCacheDir(), new File(getFileName(uri)).getName());
        try (inputStream; FileOutputStream outputStream = new FileOutputStream(tempFile)) {
            // Bytes are copied in 1024-byte chunks until read returns -1 at end of stream; each
            // write sends only the length bytes actually read.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        }
        return tempFile;
    }
}
