/*
 * Shows the signed-in user's leave requests and the pending, approved and rejected counts, first
 * from the local Room cache and then from the server. onCreate wires the buttons and list, then
 * starts two background tasks. loadFromRoom fills the adapter from cached rows. fetchFromApi reads
 * the stored user, requests that user's leaves, updates the three counters, replaces the cached
 * rows with the server list and shows that list. The two mappers convert between cached
 * LeaveEntity rows and the LeaveModel objects the adapter displays. Neither task waits for the
 * other, so whichever posts to the UI thread last decides what the list shows.
 */
package com.gallatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.R;
import com.gallatra.app.adapter.LeaveAdapter;
import com.gallatra.app.model.LeaveModel;
import com.gallatra.app.model.LeaveResponse;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.LeaveEntity;
import com.gallatra.app.room.UserEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LeaveHistory extends AppCompatActivity {

    private RecyclerView leaveRecycler;
    private TextView countPending, countApproved, countRejected;

    private LeaveAdapter adapter;

    private AppDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leave_history);

        // ✅ Edge to edge padding
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.main),
                (v, insets) -> {
                    // Pads the root by the status and navigation bar heights so content stays
                    // clear of both bars, then consumes the insets so child views do not apply
                    // them a second time.
                    v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
                    return insets.consumeSystemWindowInsets();
                });

        // ✅ White Status Bar & Navigation Bar
        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        // The light-bar flags switch the bar icons to dark so they stay visible against the white
        // bar colours set just above.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        // Back
        findViewById(R.id.backIcon).setOnClickListener(v -> finish());

        // 🔥 BUTTON CLICK → NEW PAGE
        findViewById(R.id.leave_request_button).setOnClickListener(v -> {
            Intent intent = new Intent(LeaveHistory.this, Leave.class);
            startActivity(intent);
        });

        // Views
        leaveRecycler = findViewById(R.id.leaveRecycler);
        countPending = findViewById(R.id.countPending);
        countApproved = findViewById(R.id.countApproved);
        countRejected = findViewById(R.id.countRejected);

        db = AppDatabase.getInstance(this);

        leaveRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with an empty list so the screen has something to bind before either
        // load finishes; both loads later call updateData to replace its contents.
        adapter = new LeaveAdapter(new ArrayList<>());
        leaveRecycler.setAdapter(adapter);

        loadFromRoom();
        fetchFromApi();

    }

    // ================= LOAD FROM ROOM =================
    private void loadFromRoom() {
        // A single-thread executor keeps the Room query off the main thread; calling shutdown
        // right after execute still lets the queued task run to the end and only stops the
        // executor taking new work.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            List<LeaveEntity> list = db.leaveDao().getAllLeaves();

            // The adapter update is posted to the UI thread because views may only be changed
            // there.
            runOnUiThread(() -> adapter.updateData(mapToModel(list)));
        });
        executor.shutdown();
    }

    // ================= FETCH FROM API =================
    private void fetchFromApi() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            // This is the user row stored by the login screen; with no stored user there is no id
            // to query, so the task ends with no request and no message.
            UserEntity user = db.userDao().getUser();

            if (user == null)
                return;

            ApiService api = ApiClient.getClient().create(ApiService.class);

            api.getLeaveRequestsByUser(user.getId())
                    .enqueue(new Callback<LeaveResponse>() {
                        @Override
                        public void onResponse(Call<LeaveResponse> call, Response<LeaveResponse> response) {

                            // Three checks must all pass before anything changes: an HTTP success
                            // code, a parsed body, and the body's own success flag; otherwise the
                            // screen keeps whatever the Room load showed, without any message.
                            if (response.isSuccessful() && response.body() != null) {

                                if (response.body().isSuccess()) {

                                    LeaveResponse res = response.body();

                                    // Update counts UI
                                    runOnUiThread(() -> {
                                        countPending.setText(String.valueOf(res.getCounts().getPending()));
                                        countApproved.setText(String.valueOf(res.getCounts().getApproved()));
                                        countRejected.setText(String.valueOf(res.getCounts().getReject()));
                                    });

                                    // Save to Room
                                    ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
                                    saveExecutor.execute(() -> {

                                        // Clearing before inserting makes the cache hold exactly
                                        // the server's list, so leaves the server no longer
                                        // returns do not come back on the next offline load.
                                        db.leaveDao().clearAll();
                                        db.leaveDao().insertAll(mapToEntity(res.getData()));

                                        // Update Recycler directly with data
                                        runOnUiThread(() -> {
                                            // The adapter receives the server models directly
                                            // instead of re-reading Room, so no second mapping
                                            // step is needed.
                                            adapter.updateData(res.getData());
                                        });
                                    });
                                    saveExecutor.shutdown();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<LeaveResponse> call, Throwable t) {
                            runOnUiThread(() -> Toast.makeText(
                                    LeaveHistory.this,
                                    "Failed to fetch",
                                    Toast.LENGTH_SHORT).show());
                        }
                    });
        });
        executor.shutdown();
    }

    // ================= MAPPERS =================

    private List<LeaveModel> mapToModel(List<LeaveEntity> list) {
        // Copies the seven fields of each cached row into a new model, in constructor order; an
        // empty list gives an empty result.
        List<LeaveModel> models = new ArrayList<>();
        for (LeaveEntity e : list) {
            models.add(new LeaveModel(
                    e.getId(),
                    e.getTitle(),
                    e.getDescription(),
                    e.getDateFrom(),
                    e.getDateTo(),
                    e.getStatus(),
                    e.getRemark()));
        }
        return models;
    }

    private List<LeaveEntity> mapToEntity(List<LeaveModel> list) {
        // Builds one new entity per model with the same seven fields, the reverse of mapToModel,
        // so a row saved here maps back to the same values.
        List<LeaveEntity> entities = new ArrayList<>();
        for (LeaveModel m : list) {
            LeaveEntity e = new LeaveEntity();
            e.setId(m.getId());
            e.setTitle(m.getTitle());
            e.setDescription(m.getDescription());
            e.setDateFrom(m.getDateFrom());
            e.setDateTo(m.getDateTo());
            e.setStatus(m.getStatus());
            e.setRemark(m.getRemark());
            entities.add(e);
        }
        return entities;
    }
}
