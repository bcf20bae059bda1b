/*
 * Shows a list of notifications, first from the local Room cache and then from the server. One
 * background task reads the cached rows and shows them, then enqueues the API request. On a
 * successful response with a true status, each item becomes a NotificationEntity. A second
 * single-thread executor writes those entities to Room and then swaps in a new adapter over the
 * fresh list on the UI thread. A failed request only shows a toast, so the cached list stays on
 * screen.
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
import com.gallatra.app.adapter.NotificationAdapter;
import com.gallatra.app.model.NotificationModel;
import com.gallatra.app.model.NotificationResponse;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.NotificationEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Notification extends AppCompatActivity {

    private RecyclerView recyclerView;
    /**
     * Replaced, not updated: each load builds a new adapter over its own list and sets it on the
     * RecyclerView.
     */
    private NotificationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification);

        View main = findViewById(R.id.main);
        // Pads the root by the top and bottom system bar insets so content sits between the white
        // bars, and consumes them so they are not applied again further down.
        ViewCompat.setOnApplyWindowInsetsListener(main, (v, insets) -> {
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        // The light flags draw dark status and navigation icons, which keeps them visible on the
        // white bars set just above.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );

        findViewById(R.id.backIcon).setOnClickListener(v -> finish());

        recyclerView = findViewById(R.id.notificationRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Called only once, from onCreate, so the list is loaded each time the screen is created.
        fetchNotifications();
    }

    private void fetchNotifications() {
        // The executor runs one task and is shut down right after execute; shutdown lets that task
        // finish but accepts no new work.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // ===============================
            // 1️⃣ Load from Room first
            // ===============================
            List<NotificationEntity> localData =
                    AppDatabase.getInstance(this)
                            .notificationDao()
                            .getAllNotifications();

            // The cached rows are read on the executor thread, but the adapter and RecyclerView
            // must be touched on the UI thread.
            runOnUiThread(() -> {
                adapter = new NotificationAdapter(localData);
                recyclerView.setAdapter(adapter);
            });

            // ===============================
            // 2️⃣ Then call API
            // ===============================
            ApiService apiService = ApiClient.getClient().create(ApiService.class);
            // The request is enqueued only after the cached list has been handed to the UI thread,
            // so the cache is normally shown first and then replaced.
            apiService.getAllNotifications().enqueue(new Callback<NotificationResponse>() {
                @Override
                public void onResponse(Call<NotificationResponse> call,
                                       Response<NotificationResponse> response) {

                    // A non-2xx reply, an empty body or a false status does nothing: no toast is
                    // shown and the cached list stays.
                    if (response.isSuccessful() && response.body() != null && response.body().isStatus()) {

                        List<NotificationModel> apiList = response.body().getData();
                        List<NotificationEntity> entityList = new ArrayList<>();

                        // Each server item keeps its id, heading, content and creation time in the
                        // entity, in the order the constructor expects.
                        for (NotificationModel n : apiList) {
                            entityList.add(new NotificationEntity(
                                    n.getId(),
                                    n.getHeading(),
                                    n.getContent(),
                                    n.getCreatedAt()
                            ));
                        }

                        // ===============================
                        // 3️⃣ Save API data to Room
                        // ===============================
                        ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
                        // Retrofit delivers this callback on the main thread on Android, so the
                        // database write goes to another executor.
                        saveExecutor.execute(() -> {
                            AppDatabase.getInstance(Notification.this)
                                    .notificationDao()
                                    .insertNotifications(entityList);

                            // update UI from API
                            runOnUiThread(() -> {
                                // The adapter is set only after the insert finishes, and it shows
                                // only this response's items. Nothing is deleted before the
                                // insert, so cached rows missing from the response stay in the
                                // database.
                                adapter = new NotificationAdapter(entityList);
                                recyclerView.setAdapter(adapter);
                            });
                        });
                        saveExecutor.shutdown();

                    }
                }

                @Override
                public void onFailure(Call<NotificationResponse> call, Throwable t) {
                    // The toast is posted to the UI thread and the cached list stays visible.
                    runOnUiThread(() ->
                            Toast.makeText(Notification.this,
                                    "Error: " + t.getMessage(),
                                    Toast.LENGTH_SHORT).show());
                }
            });
        });
        executor.shutdown();
    }

}
