/*
 * Lists the logged-in user's past orders from two sources that start together in onCreate. One is
 * a background read of cached rows, whose product lists are stored as JSON text. The other is a
 * server request whose raw JSON body is parsed by hand. Both fill the same orderList in place and
 * notify the single adapter. A successful server reply wins: it sets serverLoaded so a later cache
 * result is dropped. It also clears the table and refills it on a new thread, saving each order's
 * products array as text so loadFromDB can parse it back with the same defaults.
 */
package com.gallatra.app.ui;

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
import com.gallatra.app.adapter.OrderHistoryAdapter;
import com.gallatra.app.model.OrderHistoryModel;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.OrderHistoryDao;
import com.gallatra.app.room.OrderHistoryEntity;
import com.gallatra.app.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderHistory extends AppCompatActivity {

    RecyclerView recyclerView;
    OrderHistoryAdapter adapter;
    /**
     * The adapter is built over this exact list instance, so every update clears and refills it
     * rather than assigning a new list.
     */
    List<OrderHistoryModel> orderList = new ArrayList<>();
    /**
     * Fetched once in onCreate and then used from both background threads: the cache read and the
     * save after a server reply.
     */
    OrderHistoryDao orderDao;
    /** Set once the server's orders are shown; the cache, read in parallel, then no longer replaces them. */
    boolean serverLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_history);

        View main = findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(main, (v, insets) -> {
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );

        findViewById(R.id.backIcon).setOnClickListener(v -> finish());

        orderDao = AppDatabase.getInstance(this).orderHistoryDao();

        recyclerView = findViewById(R.id.orderRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new OrderHistoryAdapter(orderList);
        recyclerView.setAdapter(adapter);

        // Neither call blocks. loadFromDB starts a thread and fetchOrders enqueues a request, so
        // either result can reach the screen first.
        loadFromDB();
        fetchOrders();
    }

    // ✅ LOAD CACHED ORDERS FROM DB
    private void loadFromDB() {

        new Thread(() -> {

            List<OrderHistoryEntity> list = orderDao.getAllOrders();

            // With an empty or null cache nothing is posted to the UI, and the list stays empty
            // until the server answers.
            if (list == null || list.isEmpty()) return;

            List<OrderHistoryModel> cached = new ArrayList<>();

            for (OrderHistoryEntity o : list) {

                List<OrderHistoryModel.Product> products = new ArrayList<>();

                try {
                    // A malformed productsJson is logged by the catch below. The order is still
                    // added with whatever products were parsed before the error.
                    JSONArray arr = new JSONArray(o.productsJson);

                    for (int i = 0; i < arr.length(); i++) {

                        JSONObject productJson = arr.getJSONObject(i);
                        JSONObject pivot = productJson.optJSONObject("pivot");

                        // A product without a pivot counts as quantity 1 and total 0.0. For
                        // example {"name":"Soap","pivot":{"quantity":3}} becomes Soap, 3, 0.0,
                        // with an empty slug.
                        int qty = pivot != null ? pivot.optInt("quantity", 1) : 1;
                        double total = pivot != null ? pivot.optDouble("total", 0.0) : 0.0;
                        String slug = productJson.optString("slug", "");

                        products.add(new OrderHistoryModel.Product(
                                productJson.optString("name", "Item"),
                                qty,
                                total,
                                slug
                        ));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The stored row id is not carried into the model; only the order fields and the
                // rebuilt products are.
                cached.add(new OrderHistoryModel(
                        o.order_id,
                        o.created_at,
                        o.grand_total,
                        o.shop,
                        products
                ));
            }

            // The list is refilled on the UI thread, where the adapter reads it, unless the
            // server's orders are already shown.
            runOnUiThread(() -> {
                if (serverLoaded) return;
                orderList.clear();
                orderList.addAll(cached);
                adapter.notifyDataSetChanged();
            });

        }).start();
    }

    // ✅ API CALL + SAVE DB
    private void fetchOrders() {

        int userId = PreferenceManager.getUserId();
        // A missing or non-positive user id stops here with a toast and no request. Any cached
        // orders from loadFromDB still appear.
        if (userId <= 0) {
            Toast.makeText(this, "User not logged in!", Toast.LENGTH_SHORT).show();
            return;
        }

        ApiService api = ApiClient.getClient().create(ApiService.class);

        // The body is taken as raw ResponseBody, so the fields below are read by key from the JSON
        // instead of being mapped to a model.
        api.getOrdersByUserRaw(userId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // A non-2xx reply or an empty body shows "No orders found" and leaves the current
                // list, possibly the cached one, unchanged.
                if (response.isSuccessful() && response.body() != null) {

                    try {

                        // string() reads the whole body stream, which can be consumed only once.
                        JSONObject root = new JSONObject(response.body().string());
                        // A missing "data" array throws into the catch. So does a missing id,
                        // order_id or created_at on any order, because getInt and getString are
                        // strict. Then the whole batch is dropped: nothing is saved or shown.
                        JSONArray dataArr = root.getJSONArray("data");

                        List<OrderHistoryEntity> dbList = new ArrayList<>();
                        List<OrderHistoryModel> uiList = new ArrayList<>();

                        for (int i = 0; i < dataArr.length(); i++) {

                            JSONObject obj = dataArr.getJSONObject(i);

                            OrderHistoryEntity entity = new OrderHistoryEntity();

                            entity.id = obj.getInt("id");
                            entity.order_id = obj.getString("order_id");
                            entity.created_at = obj.getString("created_at");
                            // Optional fields fall back to defaults: grand_total 0.0, and the shop
                            // name taken from the nested customer object, or "Unknown Shop" when
                            // either is absent.
                            entity.grand_total = obj.optDouble("grand_total", 0.0);

                            JSONObject customer = obj.optJSONObject("customer");
                            entity.shop = customer != null ? customer.optString("shop", "Unknown Shop") : "Unknown Shop";

                            JSONArray products = obj.optJSONArray("products");

                            List<OrderHistoryModel.Product> prodList = new ArrayList<>();

                            // An order with no products array gets an empty product list instead
                            // of failing.
                            if (products != null) {
                                for (int j = 0; j < products.length(); j++) {

                                    JSONObject productJson = products.getJSONObject(j);
                                    JSONObject pivot = productJson.optJSONObject("pivot");

                                    int qty = pivot != null ? pivot.optInt("quantity", 1) : 1;
                                    double total = pivot != null ? pivot.optDouble("total", 0.0) : 0.0;
                                    String slug = productJson.optString("slug", "");

                                    prodList.add(new OrderHistoryModel.Product(
                                            productJson.optString("name", "Item"),
                                            qty,
                                            total,
                                            slug
                                    ));
                                }
                            }

                            // The array is saved exactly as received, or "[]" when absent.
                            // loadFromDB reads the same pivot, quantity, total, name and slug keys
                            // from it, so both parsers must change together.
                            entity.productsJson = products != null ? products.toString() : "[]";

                            dbList.add(entity);

                            uiList.add(new OrderHistoryModel(
                                    entity.order_id,
                                    entity.created_at,
                                    entity.grand_total,
                                    entity.shop,
                                    prodList
                            ));
                        }

                        // ✅ SAVE TO DB
                        new Thread(() -> {
                            // Clearing before inserting makes the table hold only the orders from
                            // this reply. This runs on its own thread because the callback runs on
                            // the main thread.
                            orderDao.clearOrders();
                            orderDao.insertOrders(dbList);
                        }).start();

                        // ✅ UPDATE UI
                        orderList.clear();
                        orderList.addAll(uiList);
                        adapter.notifyDataSetChanged();
                        // Set after the list is refilled. A cache block that runs later on the UI
                        // thread sees it and returns, so stale rows never overwrite server data.
                        serverLoaded = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(OrderHistory.this, "Parsing error", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(OrderHistory.this, "No orders found", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure leaves whatever the cache has shown and only reports the
                // throwable's message.
                Toast.makeText(OrderHistory.this, "Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


}
