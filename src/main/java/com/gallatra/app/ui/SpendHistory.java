/*
 * Shows the user's expense history for one month and year. loadFromRoom reads every stored expense
 * on a background thread, keeps the rows whose created_at matches currentMonth and currentYear,
 * and swaps them into the adapter's list on the UI thread. fetchFromApi requests the user's
 * history, replaces all stored rows with the response and reloads, so the list shows cached rows
 * first and refreshes once the network answers. The month/year dialog changes only the two filter
 * fields and re-filters the stored rows.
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
import com.gallatra.app.adapter.SpendHistoryAdapter;
import com.gallatra.app.model.SpendHistoryResponse;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.SpendHistoryDao;
import com.gallatra.app.room.SpendHistoryEntity;
import com.gallatra.app.utils.PreferenceManager;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SpendHistory extends AppCompatActivity {

    private RecyclerView recyclerView;
    private SpendHistoryAdapter adapter;
    /**
     * The adapter keeps this same list object, so it is changed in place and never reassigned;
     * only the UI thread changes it.
     */
    private List<SpendHistoryResponse.ExpenseItem> expenseList = new ArrayList<>();
    private SpendHistoryDao expenseDao;

    // Filter variables
    private int currentMonth;
    /**
     * currentMonth counts from 0 (January is 0), like Calendar and the month picker; both fields
     * start at today and are read by loadFromRoom's background thread.
     */
    private int currentYear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spend_history);

        // Edge-to-edge setup
        RelativeLayout mainLayout = findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) -> {
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        // Status bar colors
        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );

        // Back button
        findViewById(R.id.backIcon).setOnClickListener(v -> finish());

        // RecyclerView setup
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SpendHistoryAdapter(expenseList, this);
        recyclerView.setAdapter(adapter);

        // Room DAO
        expenseDao = AppDatabase.getInstance(this).spendHistoryDao();

        // ================= CALENDAR FILTER SETUP =================
        Calendar calendar = Calendar.getInstance();
        // The filter starts at the current month, so the first loadFromRoom shows only this
        // month's stored rows.
        currentMonth = calendar.get(Calendar.MONTH); // 0-11
        currentYear = calendar.get(Calendar.YEAR);

        // Load expenses from Room initially
        loadFromRoom();

        // Fetch from API and store in Room
        fetchFromApi();

        // Filter button click
        findViewById(R.id.filterBtn).setOnClickListener(v -> openMonthYearPicker());
    }

    // ================= OPEN MONTH/YEAR PICKER =================
    private void openMonthYearPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Month & Year");

        View view = getLayoutInflater().inflate(R.layout.dialog_month_year_picker, null);
        NumberPicker monthPicker = view.findViewById(R.id.monthPicker);
        NumberPicker yearPicker = view.findViewById(R.id.yearPicker);

        // Picker value i shows month name i from DateFormatSymbols, so the chosen value can be
        // compared directly with the 0-based month in matchesMonthYear.
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(new DateFormatSymbols().getMonths());
        monthPicker.setValue(currentMonth);

        // The range is centred on the last chosen year: for a current year Y it covers Y-10 to
        // Y+10, 21 values, and it moves each time a new year is confirmed.
        yearPicker.setMinValue(currentYear - 10);
        yearPicker.setMaxValue(currentYear + 10);
        yearPicker.setValue(currentYear);

        builder.setView(view);
        // OK only updates the filter and re-filters stored rows; it makes no network request.
        builder.setPositiveButton("OK", (dialog, which) -> {
            currentMonth = monthPicker.getValue();
            currentYear = yearPicker.getValue();
            loadFromRoom();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    // ================= LOAD EXPENSES FROM ROOM =================
    private void loadFromRoom() {
        // Each call starts a new thread, reads the whole table and filters it in memory.
        new Thread(() -> {
            List<SpendHistoryEntity> dbList = expenseDao.getAllExpenses();
            List<SpendHistoryResponse.ExpenseItem> filtered = new ArrayList<>();

            // Rows whose created_at does not parse, or that fall in another month or year, are
            // skipped; the rest are copied into the item type the adapter uses.
            for (SpendHistoryEntity e : dbList) {
                // 🔥 MONTH & YEAR FILTER
                if (!matchesMonthYear(e.created_at, currentMonth, currentYear)) continue;

                SpendHistoryResponse.ExpenseItem item = new SpendHistoryResponse.ExpenseItem();
                item.amount = e.amount;
                item.description = e.description;
                item.status = e.status;
                item.created_at = e.created_at;
                item.upload_image = e.upload_image;
                filtered.add(item);
            }

            // Swap the adapter's list on the UI thread only
            runOnUiThread(() -> {
                // The filtered list is built entirely on the background thread, so the clear, the
                // addAll and the notify happen together on the UI thread.
                expenseList.clear();
                expenseList.addAll(filtered);
                adapter.notifyDataSetChanged();
            });
        }).start();
    }

    // ================= FETCH EXPENSES FROM API =================
    private void fetchFromApi() {
        // The stored user id chooses whose history the API returns.
        int userId = PreferenceManager.getUserId();
        ApiService api = ApiClient.getClient().create(ApiService.class);
        api.getExpenseHistory(userId).enqueue(new Callback<SpendHistoryResponse>() {
            @Override
            public void onResponse(Call<SpendHistoryResponse> call, Response<SpendHistoryResponse> response) {
                // An unsuccessful response or an empty body changes nothing: the list keeps its
                // stored rows and no message is shown.
                if (response.isSuccessful() && response.body() != null) {
                    List<SpendHistoryResponse.ExpenseItem> apiList = response.body().data;

                    // The stored rows are deleted and the response rows inserted one at a time off
                    // the main thread, so the table then holds exactly the latest response, not a
                    // merge with older rows.
                    new Thread(() -> {
                        expenseDao.clearAllExpenses();
                        for (SpendHistoryResponse.ExpenseItem item : apiList) {
                            SpendHistoryEntity e = new SpendHistoryEntity();
                            e.amount = item.amount;
                            e.description = item.description;
                            e.status = item.status;
                            e.created_at = item.created_at;
                            e.upload_image = item.upload_image;
                            expenseDao.insertExpense(e);
                        }
                        // Back on the UI thread this starts a new loadFromRoom thread, which
                        // applies the current month and year filter to the freshly stored rows.
                        runOnUiThread(() -> loadFromRoom()); // reload from Room after API
                    }).start();
                }
            }

            @Override
            public void onFailure(Call<SpendHistoryResponse> call, Throwable t) {
                // On a network failure only a toast is shown, and the rows already stored stay on
                // screen.
                Toast.makeText(SpendHistory.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Takes the text before the first space, splits it on "-", reads the year from the first part
     * and the month from the second minus one, so a month field of "03" becomes 2, which is
     * Calendar's March. A null string, a missing part or non-numeric text throws, and the catch
     * returns false so that row is hidden.
     */
    private boolean matchesMonthYear(String dateStr, int month, int year) {
        try {
            String[] parts = dateStr.split(" ")[0].split("-"); // yyyy-MM-dd
            int dateYear = Integer.parseInt(parts[0]);
            int dateMonth = Integer.parseInt(parts[1]) - 1; // Calendar month is 0-11
            return dateYear == year && dateMonth == month;
        } catch (Exception e) {
            return false;
        }
    }
}
