/*
 * Shows the signed-in user's visits in a list, with counts for today, this month and overall,
 * drawn first from the local Room table and then from the server. onCreate wires the views and
 * adapter, starts a background read of stored visits, and fires the network request without
 * waiting for that read. Each path ends on the UI thread with adapter.updateData followed by
 * updateCounts, so whichever finishes last decides what is shown. A usable server reply also
 * clears and rewrites the local table, so the next launch starts from that copy.
 */
package com.gallatra.app.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.R;
import com.gallatra.app.adapter.VisitAdapter;
import com.gallatra.app.model.VisitResponse;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.VisitEntity;
import com.gallatra.app.utils.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VisitHistory extends AppCompatActivity {

    /**
     * Begins with an empty list; both load paths replace its contents through updateData.
     */
    private VisitAdapter adapter;
    private AppDatabase db;
    private TextView txtTodayVisit, txtMonthVisit, txtTotalVisit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_history);

        // Kept as a field because the background task inside the server callback writes through it
        // too.
        db = AppDatabase.getInstance(this);

        txtTodayVisit = findViewById(R.id.txtTodayVisit);
        txtMonthVisit = findViewById(R.id.txtMonthVisit);
        txtTotalVisit = findViewById(R.id.txtTotalVisit);

        RelativeLayout rootLayout = findViewById(R.id.main);
        // Pads the root by the status and navigation bar heights so content stays clear of the
        // white bars; consuming the insets stops them from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        // The light flags turn the bar icons dark so they stay visible on the white bars.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        findViewById(R.id.backIcon).setOnClickListener(v -> finish());
        // Visits load only in onCreate, so coming back from this screen does not reload the list.
        findViewById(R.id.visit_button).setOnClickListener(v -> startActivity(new Intent(this, Visit.class)));

        RecyclerView recyclerView = findViewById(R.id.recyclerVisits);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // An empty list lets the RecyclerView bind before either load finishes.
        adapter = new VisitAdapter(this, new ArrayList<>());
        recyclerView.setAdapter(adapter);

        // Load from local Room first for immediate status
        AsyncTask.execute(() -> {
            // Room rejects queries on the main thread by default, so the DAO call runs on
            // AsyncTask's executor, and the result is handed back with runOnUiThread because views
            // may only be touched there.
            List<VisitEntity> localVisits = db.visitDao().getAllVisits();
            runOnUiThread(() -> {
                adapter.updateData(localVisits);
                updateCounts(localVisits);
            });
        });

        // Then fetch from server to sync
        fetchVisitsFromServer();
    }

    /**
     * A logged-out state returns early. Retrofit's enqueue runs the request off the main thread
     * and, on Android, calls back on the main thread.
     */
    private void fetchVisitsFromServer() {
        int userId = PreferenceManager.getUserId();
        // getUserId gives -1 when no id has been saved, so this catches the logged-out case.
        if (userId <= 0)
            return;

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        apiService.getVisitsByUser(userId).enqueue(new Callback<VisitResponse>() {
            @Override
            public void onResponse(Call<VisitResponse> call, Response<VisitResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    VisitResponse visitResponse = response.body();
                    // Only a reply with status true and a non-null data list is applied. An HTTP
                    // error or any other body leaves the cached list on screen as it is.
                    if (visitResponse.status && visitResponse.data != null) {
                        List<VisitEntity> visitList = new ArrayList<>();
                        // An empty data array still passes, so the table is cleared and all three
                        // counts show 0.
                        for (VisitResponse.VisitData data : visitResponse.data) {
                            VisitEntity entity = new VisitEntity();
                            entity.id = data.id;
                            entity.user = data.user;
                            entity.title = data.title;
                            entity.latitude = data.latitude;
                            entity.longitude = data.longitude;
                            entity.location = data.location;
                            entity.visited_time = data.visited_time;
                            entity.visited_counter_image = data.visited_counter_image;
                            visitList.add(entity);
                        }

                        // Clearing before inserting makes the table match the server list exactly,
                        // dropping visits the server no longer returns. The UI is then given
                        // visitList directly rather than re-reading the table.
                        AsyncTask.execute(() -> {
                            db.visitDao().clearAll();
                            db.visitDao().insertAll(visitList);
                            runOnUiThread(() -> {
                                adapter.updateData(visitList);
                                updateCounts(visitList);
                            });
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<VisitResponse> call, Throwable t) {
                // A network failure is only logged; the cached list stays on screen.
                t.printStackTrace();
            }
        });
    }

    /**
     * Total is the list size, including visits with a null time. Today and month are counted by
     * matching the start of visited_time against the device's current date text, so a time in any
     * form other than a leading yyyy-MM-dd counts toward the total only.
     */
    private void updateCounts(List<VisitEntity> visits) {
        int total = visits.size();
        int today = 0;
        int thisMonth = 0;

        // Both patterns use the default locale and time zone, so "today" follows the device clock.
        String todayDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String currentMonth = new SimpleDateFormat("yyyy-MM").format(new Date());

        for (VisitEntity v : visits) {
            if (v.visited_time != null) {
                String visitDate = v.visited_time;
                // A visit whose time starts with today's yyyy-MM-dd adds 1 to both counters,
                // because that day prefix also starts with the month prefix. A visit from earlier
                // in the same month adds 1 to thisMonth only.
                if (visitDate.startsWith(todayDate))
                    today++;
                if (visitDate.startsWith(currentMonth))
                    thisMonth++;
            }
        }

        txtTodayVisit.setText(String.valueOf(today));
        txtMonthVisit.setText(String.valueOf(thisMonth));
        txtTotalVisit.setText(String.valueOf(total));
    }
}
