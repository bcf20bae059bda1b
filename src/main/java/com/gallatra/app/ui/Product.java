/*
 * Shows products in a two-column grid driven by the Room product table. A LiveData observer
 * rebuilds productList from the entities whenever the table changes. The API fetch never touches
 * the grid directly: it replaces the table on a background thread, and the observer then refreshes
 * the screen. A search dialog filters the current list by name into a new adapter, and its Clear
 * button restores an adapter over the full list. Other buttons clear the cart table or open the
 * Cart screen.
 */
package com.gallatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.R;
import com.gallatra.app.adapter.ProductAdapter;
import com.gallatra.app.model.ProductModel;
import com.gallatra.app.model.ProductResponse;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.ProductDao;
import com.gallatra.app.room.ProductEntity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Product extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ProductAdapter adapter;
    /**
     * Final and filled in place by the observer, so the adapter built over it in onCreate, or by
     * Clear, always sees the latest products.
     */
    private final List<ProductModel> productList = new ArrayList<>();

    private AppDatabase room;
    private ProductDao productDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product);

        room = AppDatabase.getInstance(this);
        productDao = room.productDao();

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

        // The cart table is cleared on a plain thread. The toast and adapter refresh are then
        // posted back to the UI thread.
        findViewById(R.id.removeAllBtn).setOnClickListener(v -> new Thread(() -> {
            AppDatabase.getInstance(this).cartDao().clearAll();

            runOnUiThread(() -> {
                Toast.makeText(this, "All cart items removed", Toast.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();
            });

        }).start());

        findViewById(R.id.backIcon).setOnClickListener(v -> finish());
        findViewById(R.id.viewCartBtn).setOnClickListener(v ->
                startActivity(new Intent(this, Cart.class))
        );
        findViewById(R.id.searchIcon).setOnClickListener(v ->
                showSearchDialog()
        );

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new ProductAdapter(this, productList);
        recyclerView.setAdapter(adapter);

        // The observer is bound to this activity's lifecycle. It runs with the current rows and
        // again after every change, including the clear and insert done by fetchProductsFromApi.
        productDao.getAllProducts().observe(this, products -> {
            productList.clear();
            for (ProductEntity pe : products) {
                ProductModel pm = new ProductModel();
                pm.id = pe.id;
                pm.name = pe.name;
                pm.slug = pe.slug;
                pm.price = pe.price;

                // A Photo object is created for every product, even when photo_url is null, so the
                // adapter always finds pm.photo set.
                ProductModel.Photo photo = new ProductModel.Photo();
                photo.url = pe.photo_url;
                pm.photo = photo;

                productList.add(pm);
            }
            adapter.notifyDataSetChanged();
        });

        fetchProductsFromApi();
    }

    private void fetchProductsFromApi() {
        ApiService api = ApiClient.getClient().create(ApiService.class);
        api.getProducts().enqueue(new Callback<ProductResponse>() {
            @Override
            public void onResponse(Call<ProductResponse>call, Response<ProductResponse>response) {

                // The body's success flag must be true as well as the HTTP status; anything else
                // shows "Failed to fetch products" and leaves the table alone.
                if (response.isSuccessful() && response.body() != null && response.body().success) {

                    List<ProductEntity> insertList = new ArrayList<>();

                    for (ProductModel p : response.body().data) {
                        ProductEntity pe = new ProductEntity();
                        pe.id = p.id;
                        pe.name = p.name;
                        pe.slug = p.slug;
                        pe.price = p.price;
                        // A product without a photo is stored with a null photo_url.
                        pe.photo_url = (p.photo != null ? p.photo.url : null);

                        insertList.add(pe);
                    }

                    // Writing the table here is what updates the grid, through the LiveData
                    // observer; this callback itself changes no views.
                    new Thread(() -> {
                        productDao.clearAll();    // drop old
                        productDao.insertAll(insertList);  // insert fresh
                    }).start();

                } else {
                    Toast.makeText(Product.this, "Failed to fetch products", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ProductResponse> call, Throwable t) {
                Toast.makeText(Product.this, "Error: "+t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * The dialog cannot be cancelled by back or an outside tap, so only Cancel or a non-empty
     * Search closes it.
     */
    private void showSearchDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_search, null);

        EditText searchInput = view.findViewById(R.id.searchInput);
        LinearLayout btnSearch = view.findViewById(R.id.btnSearch);
        LinearLayout btnCancel = view.findViewById(R.id.btnCancel);
        LinearLayout btnClear = view.findViewById(R.id.btnClear);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .create();

        // CANCEL
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // SEARCH
        btnSearch.setOnClickListener(v -> {
            String query = searchInput.getText().toString().trim();

            // The query is trimmed first, so input of only spaces counts as empty: a toast is
            // shown and the dialog stays open.
            if (query.isEmpty()) {
                Toast.makeText(this, "Enter search text", Toast.LENGTH_SHORT).show();
                return;
            }

            filterProducts(query);
            dialog.dismiss();
        });

        // CLEAR & RESET
        btnClear.setOnClickListener(v -> {
            // Clear resets the input and the grid but leaves the dialog open.
            searchInput.setText("");

            // The new adapter is built over the full productList, undoing any filter set by
            // filterProducts.
            adapter = new ProductAdapter(this, productList); // reset
            recyclerView.setAdapter(adapter);

            Toast.makeText(this, "Search cleared", Toast.LENGTH_SHORT).show();
        });

        dialog.show();
    }
    /**
     * Matches case-insensitively on part of the name, and products with a null name are skipped.
     * For example, the query "Tea" lowers to "tea" and matches "Green Tea".
     */
    private void filterProducts(String query) {

        List<ProductModel> filtered = new ArrayList<>();

        for (ProductModel p : productList) {
            if (p.name != null && p.name.toLowerCase().contains(query.toLowerCase())) {
                filtered.add(p);
            }
        }

        // The filtered list is a separate snapshot, so it is shown through its own adapter rather
        // than by changing productList.
        adapter = new ProductAdapter(this, filtered);
        recyclerView.setAdapter(adapter);

        if (filtered.isEmpty()) {
            Toast.makeText(this, "No product found", Toast.LENGTH_SHORT).show();
        }
    }
}
