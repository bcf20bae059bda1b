/*
 * Shows the locally stored cart, lets the user pick a customer counter, and posts the cart to the
 * server as an order. onResume reads cart rows from Room on a worker thread and hands them to
 * CartAdapter, whose callback writes the running total. Tapping the counter field reads cached
 * customers from Room to open a picker dialog, while a parallel server sync refills the same
 * customerList that the dialog's adapter shows. Submitting needs a chosen customer, a non-empty
 * cartList and a positive user id. The order is built from cartList and sent with Retrofit, and
 * success clears the cart table and moves on to Sales.
 */
package com.gallatra.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.R;
import com.gallatra.app.adapter.CartAdapter;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.CartEntity;
import com.gallatra.app.room.CustomerEntity;
import com.gallatra.app.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Cart extends AppCompatActivity {

    RecyclerView recyclerView;
    CartAdapter adapter;
    AppDatabase db;
    /**
     * Filled by onResume from the database and null until that first load finishes, which
     * submitOrderToServer checks before building an order.
     */
    List<CartEntity> cartList;

    TextView totalCartPrice;
    LinearLayout submitOrderBtn;

    private EditText selectCustomerEditText;
    /**
     * Shared by the cached load and the server sync; the picker's adapter wraps this same list, so
     * refilling it changes what an open dialog shows.
     */
    private List<CustomerEntity> customerList = new ArrayList<>();
    /**
     * Set only by a tap in the picker; while it is null, order submission stops with a toast.
     */
    private CustomerEntity selectedCustomer = null;
    private AlertDialog loadingDialog;
    /**
     * Null until the picker has been opened once; the sync checks this before notifying it.
     */
    private ArrayAdapter<CustomerEntity> customerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart);

        RelativeLayout main = findViewById(R.id.main);

        // Pads the root by the status and navigation bar heights and consumes the insets, so child
        // views don't pad for the same bars again.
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

// status bar
        window.setStatusBarColor(
                ContextCompat.getColor(this, R.color.ColorWhite)
        );

// navigation bar
        window.setNavigationBarColor(
                ContextCompat.getColor(this, R.color.ColorWhite)
        );

// 🔴 DARK ICONS (status + navigation)
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );
        findViewById(R.id.backIcon).setOnClickListener(v -> finish());

        findViewById(R.id.addMoreItemBtn).setOnClickListener(v -> {
            Intent intent = new Intent(this, Product.class);
            startActivity(intent);
        });

        recyclerView = findViewById(R.id.cartRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        totalCartPrice = findViewById(R.id.totalCartPriceTextView);
        submitOrderBtn = findViewById(R.id.submitOrderBtn);

        db = AppDatabase.getInstance(this);

//        Customer Selection
        selectCustomerEditText = findViewById(R.id.selectCustomerEditText);
        selectCustomerEditText.setFocusable(false); // prevent keyboard
        // Without focus a tap still reaches this click listener, so the field acts as a button
        // that opens the picker.
        selectCustomerEditText.setOnClickListener(v -> showCustomerDialog());

//        Submit Order Button
        submitOrderBtn.setOnClickListener(v -> submitOrderToServer());

        // Built once and reused for every submit; it is not cancelable, so back can't close it and
        // only the submit callbacks dismiss it.
        loadingDialog = new AlertDialog.Builder(this)
                .setTitle("Please wait")
                .setMessage("Submitting your order...")
                .setCancelable(false)
                .create();
    }

    /**
     * Reloads on every resume, not only in onCreate, so items added on the Product screen appear
     * when the user comes back here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Load cart items
        new Thread(() -> {
            // The query runs on a worker thread because Room by default rejects main-thread
            // access; the adapter is then created on the UI thread.
            cartList = db.cartDao().getAll();
            runOnUiThread(() -> {
                // A fresh adapter each time; it reports the cart total through this callback,
                // which writes it into the footer text.
                adapter = new CartAdapter(Cart.this, cartList, total -> {
                    totalCartPrice.setText("Total Price: ₹" + total);
                });
                recyclerView.setAdapter(adapter);
            });
        }).start();
    }

    /**
     * Opens the picker from the Room cache and, in parallel, starts a server sync; neither waits
     * on the other, so the dialog may first show cached rows and then refresh when the sync lands.
     */
    private void showCustomerDialog() {
//          Load from local DB first
        new Thread(() -> {
            List<CustomerEntity> cached = AppDatabase.getInstance(this).customerDao().getAllCustomers();

            runOnUiThread(() -> {
                customerList.clear();
                customerList.addAll(cached);
                // With an empty cache only a toast shows; the sync started below still runs and
                // stores customers, so a later tap can open the picker.
                if (!customerList.isEmpty()) {
                    openCustomerDialog(customerList); // open dialog immediately
                } else {
                    Toast.makeText(this, "No customers found. Try syncing again.", Toast.LENGTH_SHORT).show();
                }
            });
        }).start();

//        Sync from server in background
        syncCustomersFromServer();
    }

    /**
     * The adapter and the click handler both use the passed list, which the only caller gives as
     * customerList, so a tap's index points into whatever that list holds at tap time.
     */
    private void openCustomerDialog(List<CustomerEntity> customers) {
        customerAdapter = new ArrayAdapter<CustomerEntity>(this, android.R.layout.simple_list_item_1, customers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout itemLayout;
                LinearLayout textContainer;

                // A new row is a vertical layout whose child 0 is the text container and child 1 a
                // grey divider; reused rows depend on that order for getChildAt(0) to find the
                // container.
                if (convertView == null) {
                    itemLayout = new LinearLayout(getContext());
                    itemLayout.setOrientation(LinearLayout.VERTICAL);
                    itemLayout.setPadding(30, 20, 30, 20);

                    textContainer = new LinearLayout(getContext());
                    textContainer.setOrientation(LinearLayout.VERTICAL);
                    itemLayout.addView(textContainer);

//                    Horizontal Line
                    View line = new View(getContext());
                    LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 2
                    );
                    lineParams.setMargins(0, 10, 0, 10);
                    line.setLayoutParams(lineParams);
                    line.setBackgroundColor(Color.LTGRAY);
                    itemLayout.addView(line);

                } else {
                    itemLayout = (LinearLayout) convertView;
                    textContainer = (LinearLayout) itemLayout.getChildAt(0);
                    // Drops the previous customer's text views before new ones are added, or a
                    // reused row would stack old and new names.
                    textContainer.removeAllViews();
                }

                CustomerEntity customer = getItem(position);
                if (customer != null) {
//                    Counter name (bold, black)
                    TextView nameTextView = new TextView(getContext());
                    nameTextView.setText("Counter: " + customer.shopName);
                    nameTextView.setTextColor(Color.BLACK);
                    nameTextView.setTypeface(null, Typeface.BOLD);
                    nameTextView.setTextSize(16);
                    textContainer.addView(nameTextView);

//      Representative name (bold, dark gray)
                    TextView representativeTextView = new TextView(getContext());
                    representativeTextView.setText("Representative: " + customer.ownerName);
                    representativeTextView.setTextColor(Color.DKGRAY);
                    representativeTextView.setTypeface(null, Typeface.BOLD);
                    representativeTextView.setTextSize(14);
                    textContainer.addView(representativeTextView);
                }

                return itemLayout;
            }
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Select Counter");
        // Stores the tapped customer and shows its shop name in the field; submitOrderToServer
        // later reads this selection.
        dialogBuilder.setAdapter(customerAdapter, (dialog, which) -> {
            selectedCustomer = customers.get(which);
            selectCustomerEditText.setText(selectedCustomer.shopName);
        });

        dialogBuilder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        dialogBuilder.show();
    }

    /**
     * Checks run in order: counter chosen, cart loaded and non-empty, then a positive stored user
     * id; the first failure shows a toast and returns before any network call.
     */
    private void submitOrderToServer() {
        if (selectedCustomer == null) {
            Toast.makeText(this, "Please select a counter first!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (cartList == null || cartList.isEmpty()) {
            Toast.makeText(this, "Your cart is empty!", Toast.LENGTH_SHORT).show();
            return;
        }

        int createdById = PreferenceManager.getUserId();
        if (createdById <= 0) {
            Toast.makeText(this, "User not logged in!", Toast.LENGTH_SHORT).show();
            return;
        }
//        Prepare order items
        List<Map<String, Object>> orderItems = new ArrayList<>();
        double grandTotal = 0;
        for (CartEntity item : cartList) {
            Map<String, Object> itemMap = new HashMap<>();
            itemMap.put("product_id", item.productId);
            itemMap.put("quantity", item.quantity);
            itemMap.put("price", item.price);
            // Each line total is price times quantity and is also summed into grandTotal; e.g.
            // price 50.0 with quantity 3 gives 150.0, and a second line of 20.0 x 2 brings
            // grandTotal to 190.0.
            itemMap.put("total", item.price * item.quantity);
            grandTotal += item.price * item.quantity;
            orderItems.add(itemMap);
        }

//        Prepare main order payload
        Map<String, Object> body = new HashMap<>();
        body.put("select_customer_id", selectedCustomer.id);
        body.put("created_by_id", createdById);
        body.put("grand_total", grandTotal);
        // The discount is sent as zero, so grand_total equals the plain sum of the line totals.
        body.put("total_discount", 0.0);
        body.put("order_items", orderItems);

//        Retrofit call
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ResponseBody> call = apiService.submitOrder(body);

        // Shown before enqueue and dismissed in both callbacks, which Retrofit runs on the main
        // thread on Android.
        loadingDialog.show();

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    // On success the cart table is emptied on a worker thread, then Sales is
                    // started and this screen finishes so back doesn't return to it.
                    Toast.makeText(Cart.this, "Order submitted successfully!", Toast.LENGTH_LONG).show();

                    // Clear local cart
                    new Thread(() -> db.cartDao().clearAll()).start();

                    // Redirect to Sales Page
                    Intent intent = new Intent(Cart.this, Sales.class);
                    startActivity(intent);
                    finish();
                } else {
                    // On a non-success status the cart and the selected counter stay as they are,
                    // so the user can submit again.
                    Toast.makeText(Cart.this, "Failed: " + response.code(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(Cart.this, "Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches this user's customers, writes them to Room and refills customerList; with no
     * positive stored user id it does nothing, and failures are only logged, leaving the cached
     * list in place.
     */
    private void syncCustomersFromServer() {
        int userId = PreferenceManager.getUserId();
        if (userId <= 0) return;

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ResponseBody> call = apiService.getCustomersByUser(userId);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Reading the body and the Room insert both run on a worker thread, away from
                    // the main thread where onResponse is delivered.
                    new Thread(() -> {
                        try {
                            String json = response.body().string();
                            // Expects an object with a customers array; a missing key or bad JSON
                            // throws into the catch below, leaving customerList unchanged.
                            JSONArray customerArray = new JSONObject(json).getJSONArray("customers");
                            List<CustomerEntity> customersFromServer = new ArrayList<>();

                            for (int i = 0; i < customerArray.length(); i++) {
                                JSONObject obj = customerArray.getJSONObject(i);
                                CustomerEntity customer = new CustomerEntity();
                                // optInt and optString give 0 and an empty string for absent keys
                                // instead of throwing; fullJson keeps the whole server object as
                                // text.
                                customer.id = obj.optInt("id");
                                customer.shopName = obj.optString("shop_name");
                                customer.ownerName = obj.optString("owner_name");
                                customer.area = obj.optString("area");
                                customer.fullJson = obj.toString();
                                customersFromServer.add(customer);
                            }

//                            Save to local DB
                            AppDatabase.getInstance(Cart.this).customerDao().insertCustomers(customersFromServer);

//         Update list and adapter live
                            runOnUiThread(() -> {
                                // Back on the UI thread the shared list is replaced and, if a
                                // picker adapter exists, told to redraw, so an open dialog shows
                                // the server rows.
                                customerList.clear();
                                customerList.addAll(customersFromServer);
                                if (customerAdapter != null) {
                                    customerAdapter.notifyDataSetChanged();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
