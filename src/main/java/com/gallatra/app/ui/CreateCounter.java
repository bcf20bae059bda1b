/*
 * Collects a new customer counter's details in a form and posts them to the server. Typing a
 * six-character pincode triggers a lookup whose first post office entry fills city, state, country
 * and area. Submission needs shop name, owner name, phone and a positive stored user id, then
 * sends all fields with fixed location and status values, and success closes the screen. Both
 * network calls share one non-cancelable progress dialog.
 */
package com.gallatra.app.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateCounter extends AppCompatActivity {
    private EditText shopNameEt, ownerNameEt, phoneEt, emailEt, address1Et, address2Et, cityEt, stateEt, countryEt, pincodeEt, areaEt;
    private LinearLayout submitBtn;
    private ProgressDialog progressDialog;
    /**
     * Read once in onCreate from stored preferences; submitCustomer rejects zero or negative
     * values before sending anything.
     */
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_counter);

        RelativeLayout main = findViewById(R.id.main);

        ViewCompat.setOnApplyWindowInsetsListener(main, (v, insets) -> {
            v.setPadding(
                    0,
                    insets.getSystemWindowInsetTop(),
                    0,
                    insets.getSystemWindowInsetBottom()
            );
            return insets.consumeSystemWindowInsets();
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );

        findViewById(R.id.backIcon).setOnClickListener(v -> finish());
        userId = PreferenceManager.getUserId();

        //Initialize Views
        shopNameEt = findViewById(R.id.shopNameEt);
        ownerNameEt = findViewById(R.id.ownerNameEt);
        phoneEt = findViewById(R.id.phoneEt);
        emailEt = findViewById(R.id.emailEt);
        address1Et = findViewById(R.id.address1Et);
        address2Et = findViewById(R.id.address2Et);
        cityEt = findViewById(R.id.cityEt);
        stateEt = findViewById(R.id.stateEt);
        countryEt = findViewById(R.id.countryEt);
        pincodeEt = findViewById(R.id.pincodeEt);
        areaEt = findViewById(R.id.areaEt);
        submitBtn = findViewById(R.id.submitBtn);

        submitBtn.setOnClickListener(v -> submitCustomer());

        //Progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        // Not cancelable, so back can't close it while a call is pending; each callback of both
        // requests dismisses it.
        progressDialog.setCancelable(false);

        // ✅ Auto-fill city/state/country/area once the pincode has 6 characters
        pincodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String pincode = s.toString().trim();
                // Runs after every edit, so each change that leaves exactly six characters after
                // trimming starts a new lookup; e.g. typing the sixth digit sends one, and
                // deleting a digit sends none until the length is six again.
                if (pincode.length() == 6) {
                    fetchLocationFromPincode(pincode);
                }
            }
        });
    }

    // ✅ Fetch city/state/country/area from pincode
    private void fetchLocationFromPincode(String pincode) {
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ResponseBody> call = apiService.getLocationByPincode(pincode);

        progressDialog.show();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // The body is parsed as a JSON array whose first element carries a Status
                        // field; only a case-insensitive Success with at least one PostOffice
                        // entry fills the form, and only from that first entry.
                        JSONArray jsonArray = new JSONArray(response.body().string());
                        if (jsonArray.length() > 0) {
                            JSONObject data = jsonArray.getJSONObject(0);
                            if ("Success".equalsIgnoreCase(data.getString("Status"))) {
                                JSONArray postOfficeArray = data.getJSONArray("PostOffice");
                                if (postOfficeArray.length() > 0) {
                                    JSONObject postOffice = postOfficeArray.getJSONObject(0);
                                    // District goes into city and the post office Name into area;
                                    // getString throws on a missing key, which the catch logs, so
                                    // fields already set before that key stay filled.
                                    cityEt.setText(postOffice.getString("District"));
                                    stateEt.setText(postOffice.getString("State"));
                                    countryEt.setText(postOffice.getString("Country"));
                                    areaEt.setText(postOffice.getString("Name"));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure only hides the dialog; the location fields keep whatever the
                // user typed.
                progressDialog.dismiss();
            }
        });
    }

    // ✅ Submit form
    private void submitCustomer() {
        String shopName = shopNameEt.getText().toString().trim();
        String ownerName = ownerNameEt.getText().toString().trim();
        String phone = phoneEt.getText().toString().trim();
        String email = emailEt.getText().toString().trim();
        String address1 = address1Et.getText().toString().trim();
        String address2 = address2Et.getText().toString().trim();
        String city = cityEt.getText().toString().trim();
        String state = stateEt.getText().toString().trim();
        String country = countryEt.getText().toString().trim();
        String pincode = pincodeEt.getText().toString().trim();
        String area = areaEt.getText().toString().trim();

        // Only shop name, owner name and phone are required; the other fields may go to the server
        // as empty strings.
        if (shopName.isEmpty() || ownerName.isEmpty() || phone.isEmpty()) {
            Toast.makeText(this, "Please fill required fields", Toast.LENGTH_SHORT).show();
            return;
        }
        if (userId <= 0) {
            Toast.makeText(this, "User ID not found. Please login again.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Prepare body
        Map<String, Object> body = new HashMap<>();
        body.put("created_by_id", userId);
        body.put("shop_name", shopName);
        body.put("owner_name", ownerName);
        body.put("phone_number", phone);
        body.put("email", email);
        body.put("address_line_1", address1);
        body.put("address_line_2", address2);
        body.put("city", city);
        body.put("state", state);
        body.put("country", country);
        body.put("pincode", pincode);
        body.put("area", area);
        // Every new counter is sent with coordinates as the string 0.0 and status Enable, whatever
        // the form holds.
        body.put("latitude", "0.0");
        body.put("longitude", "0.0");
        body.put("status", "Enable");

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ResponseBody> call = apiService.createCustomer(body);

        progressDialog.show();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                // Only a success closes the screen; on failure or error the form stays filled so
                // the user can try again.
                if (response.isSuccessful()) {
                    Toast.makeText(CreateCounter.this, "Customer created successfully", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(CreateCounter.this, "Failed to create customer", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(CreateCounter.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
