/*
 * Lists customers for the signed-in user, showing cached Room rows first and then the server's
 * list, with a button that opens CreateCounter. onCreate attaches a CustomerAdapter to
 * customerList. loadCustomersFromRoom then reads every cached customer on a background thread.
 * fetchCustomersFromApi requests the user's customers, parses the raw JSON into CustomerEntity
 * objects, writes them to Room and shows them. Both paths refresh the screen the same way: they
 * clear and refill customerList on the UI thread, then notify the adapter. The two loads are not
 * ordered, so whichever finishes last decides what the list shows.
 */
package com.gallatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.R;
import com.gallatra.app.adapter.CustomerAdapter;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.CustomerEntity;
import com.gallatra.app.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyCounter extends AppCompatActivity {

    private RecyclerView recyclerView;
    private CustomerAdapter adapter;

    /**
     * Passed to the adapter at creation and used by both loads; it is changed only on the UI
     * thread, and each change is followed by notifyDataSetChanged.
     */
    private List<CustomerEntity> customerList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_counter);

        // ===== WINDOW PADDING =====
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.main),
                (v, insets) -> {
                    v.setPadding(0, insets.getSystemWindowInsetTop(), 0,
                            insets.getSystemWindowInsetBottom());
                    return insets.consumeSystemWindowInsets();
                });

        // ===== WHITE STATUS BAR =====
        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        // ===== BACK BUTTON =====
        findViewById(R.id.backIcon).setOnClickListener(v -> finish());

        // ===== CREATE COUNTER =====
        findViewById(R.id.btnCreateCounter).setOnClickListener(v -> {
            startActivity(new Intent(this, CreateCounter.class));
        });

        // ===== RECYCLERVIEW =====
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CustomerAdapter(customerList);
        recyclerView.setAdapter(adapter);

        // ===== LOAD OFFLINE FIRST =====
        loadCustomersFromRoom();

        // ===== FETCH FROM API =====
        fetchCustomersFromApi();
    }

    // =====================================
    // LOAD FROM ROOM (OFFLINE)
    // =====================================

    private void loadCustomersFromRoom() {

        new Thread(() -> {

            // The query runs on a new thread so it stays off the main thread; the result refills
            // the existing list in place instead of assigning a new one, keeping the list the
            // adapter was given.
            AppDatabase db = AppDatabase.getInstance(this);

            List<CustomerEntity> list = db.customerDao().getAllCustomers();

            runOnUiThread(() -> {
                customerList.clear();
                customerList.addAll(list);
                adapter.notifyDataSetChanged();
            });

        }).start();
    }

    // =====================================
    // FETCH FROM API (USER ID BY PREF)
    // =====================================

    private void fetchCustomersFromApi() {

        // The user id comes from preferences saved at login; zero or a negative value is treated
        // as no signed-in user, and no request is made.
        int userId = PreferenceManager.getUserId();

        if (userId <= 0)
            return;

        ApiService api = ApiClient.getClient().create(ApiService.class);

        Call<ResponseBody> call = api.getCustomersByUser(userId);

        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful() && response.body() != null) {

                    try {

                        // The body is read as a raw string and parsed by hand with org.json; a
                        // missing customers key or malformed JSON throws into the catch below,
                        // leaving the shown list unchanged.
                        String json = response.body().string();

                        JSONObject root = new JSONObject(json);

                        JSONArray customerArray = root.getJSONArray("customers");

                        List<CustomerEntity> customersFromServer = new ArrayList<>();

                        for (int i = 0; i < customerArray.length(); i++) {

                            JSONObject obj = customerArray.getJSONObject(i);

                            // optJSONObject yields null when a key is absent, so each nested
                            // section below is filled only when present.
                            JSONObject address = obj.optJSONObject("address");
                            JSONObject media = obj.optJSONObject("media");
                            JSONObject createdBy = obj.optJSONObject("created_by");
                            JSONObject category = obj.optJSONObject("shop_category");

                            CustomerEntity customer = new CustomerEntity();

                            // ===== BASIC =====
                            customer.id = obj.optInt("id");
                            // optString returns an empty string for a missing key and optInt
                            // returns zero, so absent fields never throw.
                            customer.customerCode = obj.optString("customer_code");
                            customer.shopName = obj.optString("shop_name");
                            customer.ownerName = obj.optString("owner_name");
                            customer.phoneNumber = obj.optString("phone_number");
                            customer.email = obj.optString("email");
                            customer.businessType = obj.optString("business_type");
                            customer.gstNumber = obj.optString("gst_number");
                            customer.licenseNo = obj.optString("license_no");
                            customer.status = obj.optString("status");
                            customer.createdAt = obj.optString("created_at");
                            customer.updatedAt = obj.optString("updated_at");

                            // ===== ADDRESS =====
                            if (address != null) {

                                customer.addressLine1 = address.optString("line_1");
                                customer.addressLine2 = address.optString("line_2");
                                customer.area = address.optString("area");
                                customer.city = address.optString("city");
                                customer.state = address.optString("state");
                                customer.country = address.optString("country");
                                customer.pincode = address.optString("pincode");

                                // Coordinates are stored as strings, read the same way as the
                                // other address fields.
                                customer.latitude = address.optString("latitude");
                                customer.longitude = address.optString("longitude");
                            }

                            // ===== MEDIA =====
                            if (media != null) {

                                customer.shopImage = media.optString("shop_image");
                                customer.idProof = media.optString("id_proof");
                                customer.gstCertificate = media.optString("gst_certificate");
                            }

                            // ===== CREATED BY =====
                            if (createdBy != null) {

                                customer.createdById = createdBy.optInt("id");
                                customer.createdByName = createdBy.optString("name");
                            }

                            // ===== CATEGORY =====
                            if (category != null) {

                                customer.categoryId = category.optInt("id");
                                customer.categoryName = category.optString("name");
                            }

                            // ===== FULL JSON BACKUP =====
                            customer.fullJson = obj.toString();

                            // Example: a customers array of three objects yields three entities
                            // here, each also carrying its full object text in fullJson, including
                            // fields not mapped above.
                            customersFromServer.add(customer);
                        }

                        // ===== SAVE TO ROOM =====
                        new Thread(() -> {

                            AppDatabase db = AppDatabase.getInstance(MyCounter.this);

                            // The Room write completes before the UI update is posted, so the
                            // server list appears on screen only after it has been stored.
                            db.customerDao().insertCustomers(customersFromServer);

                            runOnUiThread(() -> {
                                // The displayed list becomes exactly the server's customers,
                                // replacing any cached rows shown earlier.
                                customerList.clear();
                                customerList.addAll(customersFromServer);
                                adapter.notifyDataSetChanged();
                            });

                        }).start();

                    } catch (Exception e) {
                        // Parse errors are only logged; the user sees no message and the earlier
                        // list stays.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Only transport failures show a toast; an unsuccessful HTTP code or an empty body
                // changes nothing and shows no message.
                Toast.makeText(MyCounter.this, "Failed to fetch customers", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
