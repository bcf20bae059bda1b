/*
 * Shows the user's money-request history for one month and year, using a local Room table as a
 * cache that is refreshed from the server. onCreate starts the filter at today's month and year,
 * shows the matching cached rows, then asks the API. A successful reply replaces the whole table
 * and reruns the filtered load. The adapter and the loaders share requestList, which is only
 * changed on the UI thread. The picker dialog changes currentMonth and currentYear before
 * reloading.
 */
package com.gallatra.app.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.R;
import com.gallatra.app.adapter.RequestHistoryAdapter;
import com.gallatra.app.model.RequestHistoryResponse;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.RequestHistoryDao;
import com.gallatra.app.room.RequestHistoryEntity;
import com.gallatra.app.utils.PreferenceManager;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RequestHistory extends AppCompatActivity {

    private RecyclerView recyclerView;
    private RequestHistoryAdapter adapter;
    /**
     * The adapter holds this same list, so it is changed in place and never reassigned; a new list
     * would leave the adapter showing the old one.
     */
    private List<RequestHistoryResponse.RequestItem> requestList = new ArrayList<>();
    private RequestHistoryDao requestDao;
    /**
     * Zero-based, as Calendar.MONTH gives it (January is 0), the same base the month picker and
     * matchesMonthYear use.
     */
    private int currentMonth;
    private int currentYear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_history);

        RelativeLayout mainLayout = findViewById(R.id.main);
        // Pads the root layout by the status and navigation bar heights and consumes the insets so
        // nothing below it is padded again.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) -> {
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        findViewById(R.id.backIcon).setOnClickListener(v -> finish());

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RequestHistoryAdapter(requestList, this);
        recyclerView.setAdapter(adapter);

        requestDao = AppDatabase.getInstance(this).requestHistoryDao();

        // Set current month and year
        Calendar calendar = Calendar.getInstance();
        currentMonth = calendar.get(Calendar.MONTH);
        currentYear = calendar.get(Calendar.YEAR);

        loadFromRoom();       // Load local cached data
        fetchFromApi();       // Then refresh from API

        View filterBtn = findViewById(R.id.filterBtn);
        filterBtn.setOnClickListener(v -> openMonthYearPicker());
    }

    private void openMonthYearPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Month & Year");

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_month_year_picker, null);
        NumberPicker monthPicker = dialogView.findViewById(R.id.monthPicker);
        NumberPicker yearPicker = dialogView.findViewById(R.id.yearPicker);

        // Setup Month Picker
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(new DateFormatSymbols().getMonths());
        monthPicker.setValue(currentMonth);

        // Setup Year Picker
        yearPicker.setMinValue(currentYear - 10);
        yearPicker.setMaxValue(currentYear + 10);
        yearPicker.setValue(currentYear);

        builder.setView(dialogView);
        builder.setPositiveButton("OK", (dialog, which) -> {
            // Cancel leaves both fields untouched; only OK changes the filter, and it reloads from
            // the cache without a new network call.
            currentMonth = monthPicker.getValue();
            currentYear = yearPicker.getValue();
            loadFromRoom(); // Filter and reload
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Queries on a background thread because Room rejects main-thread queries by default. The list
     * is cleared and refilled in place on the UI thread because the adapter holds this same list
     * instance.
     */
    private void loadFromRoom() {
        new Thread(() -> {
            // Every cached row is read and filtered in memory by matchesMonthYear rather than by
            // the query.
            List<RequestHistoryEntity> entities = requestDao.getAllRequests();
            List<RequestHistoryResponse.RequestItem> items = new ArrayList<>();

            for (RequestHistoryEntity entity : entities) {
                if (matchesMonthYear(entity.created_at, currentMonth, currentYear)) {
                    RequestHistoryResponse.RequestItem item = new RequestHistoryResponse.RequestItem();
                    item.amount = entity.amount;
                    item.description = entity.description;
                    item.status = entity.status;
                    item.remark = entity.remark;
                    item.created_at = entity.created_at;
                    items.add(item);
                }
            }

            runOnUiThread(() -> {
                requestList.clear();
                requestList.addAll(items);
                adapter.notifyDataSetChanged();
            });
        }).start();
    }

    private void fetchFromApi() {
        int userId = PreferenceManager.getUserId();

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<RequestHistoryResponse> call = apiService.getRequestHistory(userId);

        call.enqueue(new Callback<RequestHistoryResponse>() {
            @Override
            public void onResponse(Call<RequestHistoryResponse> call, Response<RequestHistoryResponse> response) {
                // A failed or empty reply does nothing here, so the cached rows already shown stay
                // on screen.
                if (response.isSuccessful() && response.body() != null) {
                    List<RequestHistoryResponse.RequestItem> data = response.body().data;

                    // Save to Room (cache)
                    new Thread(() -> {
                        // The table is emptied before the inserts, so the cache holds only the
                        // latest server list; rows the server no longer returns disappear.
                        requestDao.clearAllRequests();
                        for (RequestHistoryResponse.RequestItem item : data) {
                            RequestHistoryEntity entity = new RequestHistoryEntity();
                            entity.amount = item.amount;
                            entity.description = item.description;
                            entity.status = item.status;
                            entity.remark = item.remark;
                            entity.created_at = item.created_at;
                            requestDao.insertRequest(entity);
                        }

                        // Posted to the UI thread because reloadFiltered touches requestList and
                        // the adapter; this refers to the anonymous Callback, whose private method
                        // it is.
                        runOnUiThread(this::reloadFiltered);
                    }).start();
                }
            }

            // Empties the screen at once, then loadFromRoom refills it asynchronously with only
            // the rows for the chosen month and year.
            private void reloadFiltered() {
                requestList.clear();
                adapter.notifyDataSetChanged();
                loadFromRoom(); // Only matching records will be added
            }

            @Override
            public void onFailure(Call<RequestHistoryResponse> call, Throwable t) {
                // On a network failure the cache and the displayed list are left as they are.
                Toast.makeText(RequestHistory.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * True when the leading yyyy-MM-dd part of dateStr falls in the given zero-based month and
     * year; anything after the first space is ignored. A month field of 03 becomes 2, Calendar's
     * index for March. A null, short or non-numeric string throws inside the try and yields false,
     * so such rows are never shown.
     */
    private boolean matchesMonthYear(String dateStr, int month, int year) {
        try {
            String[] parts = dateStr.split(" ")[0].split("-"); // yyyy-MM-dd
            int itemYear = Integer.parseInt(parts[0]);
            int itemMonth = Integer.parseInt(parts[1]) - 1; // 0-indexed

            return itemYear == year && itemMonth == month;
        } catch (Exception e) {
            return false;
        }
    }
}
