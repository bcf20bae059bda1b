/*
 * Shows the user's order counts for today, this month and in total, fetched from the server. It
 * also links to the counter, order history, product and cart screens. onCreate wires every button
 * first, then checks the stored user id and starts the fetch only for a logged-in user. The
 * callback either fills the three text views or shows a toast.
 */
package com.gallatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.gallatra.app.R;
import com.gallatra.app.model.OrderCountsResponse;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.utils.PreferenceManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Sales extends AppCompatActivity {
    private TextView tvToday, tvThisMonth, tvTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sales);

        RelativeLayout mainLayout = findViewById(R.id.main);
        // Pads the root by the system bar heights and consumes the insets so children are not
        // padded twice.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) -> {
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        findViewById(R.id.backIcon).setOnClickListener(v -> {
            finish();
        });

        View counterButton = findViewById(R.id.counter_button);
        counterButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, MyCounter.class);
            startActivity(intent);
        });

        View historyButton = findViewById(R.id.history_button);
        historyButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, OrderHistory.class);
            startActivity(intent);
        });

        View productButton = findViewById(R.id.product_button);
        productButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, Product.class);
            startActivity(intent);
        });

        View cartButton = findViewById(R.id.cart_button);
        cartButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, Cart.class);
            startActivity(intent);
        });

        // Opens the same Product screen as the product button above.
        View createOrderBtn = findViewById(R.id.btnCreateOrder);
        createOrderBtn.setOnClickListener(v -> {
            Intent intent = new Intent(this, Product.class);
            startActivity(intent);
        });

        tvToday = findViewById(R.id.tvTodayCount);
        tvThisMonth = findViewById(R.id.tvThisMonthCount);
        tvTotal = findViewById(R.id.tvTotalCount);

        int userId = PreferenceManager.getUserId();
        // A user id of -1 is treated as no login. Returning here skips the fetch, so the counts
        // keep whatever the layout shows, while the navigation buttons wired above still work.
        if (userId == -1) {
            Toast.makeText(this, "User not logged in", Toast.LENGTH_SHORT).show();
            return;
        }

        fetchOrderCounts(userId);
    }

    private void fetchOrderCounts(int userId) {
        ApiClient.getApiService().getOrderCounts(userId).enqueue(new Callback<OrderCountsResponse>() {
            @Override
            public void onResponse(Call<OrderCountsResponse> call, Response<OrderCountsResponse> response) {
                // Needs an HTTP success, a body and the body's own success flag; if any check
                // fails, the counts are left as they are and a toast is shown.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    OrderCountsResponse.Data data = response.body().data;
                    tvToday.setText(String.valueOf(data.today));
                    tvThisMonth.setText(String.valueOf(data.thisMonth));
                    tvTotal.setText(String.valueOf(data.total));
                } else {
                    Toast.makeText(Sales.this, "Failed to fetch order counts", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<OrderCountsResponse> call, Throwable t) {
                // The stack trace goes to the log, and the user sees only the short message.
                t.printStackTrace(); // Optional: see the error
                Toast.makeText(Sales.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
