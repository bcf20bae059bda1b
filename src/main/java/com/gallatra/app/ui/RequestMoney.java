/*
 * Lets the user send a money request, an amount and a description, to the server, and opens the
 * request history screen. submitRequest checks both fields, shows a blocking progress dialog and
 * posts the request asynchronously. Either callback dismisses the dialog. Success closes the
 * screen; any other result keeps the entered values so the user can try again.
 */
package com.gallatra.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.gallatra.app.R;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.utils.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RequestMoney extends AppCompatActivity {

    private EditText etAmount, etDescription;
    private LinearLayout llSubmit;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.request_money);

        RelativeLayout mainLayout = findViewById(R.id.main);
        // Pads the root by the system bar heights and consumes the insets, the same handling as
        // the other screens.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) -> {
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        etAmount = findViewById(R.id.etAmount);
        etDescription = findViewById(R.id.etDescription);
        llSubmit = findViewById(R.id.submit_button);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Submitting request...");
        // Not cancelable, so the user can't tap submit again while a call is pending; each
        // callback dismisses it.
        progressDialog.setCancelable(false);

        findViewById(R.id.backIcon).setOnClickListener(v -> finish());

        llSubmit.setOnClickListener(v -> submitRequest());

        View requestHistoryButton = findViewById(R.id.request_history_button);
        // Opens the history list, which reads its own cache and server data and needs no extras.
        requestHistoryButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, RequestHistory.class);
            startActivity(intent);
        });
    }

    private void submitRequest() {
        String amount = etAmount.getText().toString().trim();
        String description = etDescription.getText().toString().trim();
        int userId = PreferenceManager.getUserId();

        // Checked after trimming, so whitespace-only input counts as empty and neither the dialog
        // nor a network call happens.
        if (amount.isEmpty() || description.isEmpty()) {
            Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Map<String, Object> body = new HashMap<>();
        body.put("user_id", userId);
        // The amount is sent as the trimmed text, not parsed as a number.
        body.put("amount", amount);
        body.put("description", description);

        Call<Void> call = apiService.submitRequestAmount(body);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                progressDialog.dismiss();
                // Any non-2xx status counts as a failure; the body is typed Void, so its content
                // is never read.
                if (response.isSuccessful()) {
                    Toast.makeText(RequestMoney.this, "Request submitted successfully", Toast.LENGTH_SHORT).show();
                    // Closing returns to the screen that opened this one; a failed submission
                    // keeps the form open instead.
                    finish(); // Close activity
                } else {
                    Toast.makeText(RequestMoney.this, "Submission failed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(RequestMoney.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
