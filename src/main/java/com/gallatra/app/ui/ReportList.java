/*
 * Lists the user's attendance report rows for one selected month. The server call takes no month,
 * and its result replaces the cached report through clearAll and insertAll. The month filter is
 * applied only when reading back from Room, so showing a month, including after a pick in the
 * filter dialog, means running loadFromRoom again with the selection fields. onCreate starts a
 * cache load and a server fetch together, and a successful fetch ends with another Room load on
 * the UI thread.
 */
package com.gallatra.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.R;
import com.gallatra.app.adapter.AttendanceReportAdapter;
import com.gallatra.app.model.AttendanceReportItem;
import com.gallatra.app.model.AttendanceReportResponse;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.AttendanceReportEntity;
import com.gallatra.app.utils.PreferenceManager;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportList extends AppCompatActivity {

    private RecyclerView recyclerView;
    private AttendanceReportAdapter adapter;
    private AppDatabase db;
    /**
     * Read from preferences in onCreate and sent with the report request.
     */
    private int userId;
    /**
     * currentMonth is 0-based to match Calendar.MONTH in the filter. Volatile because the loaders
     * read them on worker threads.
     */
    private volatile int currentYear, currentMonth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_list);

        setupWindowInsets();
        setupNavigationHandlers();
        setupRecyclerView();

        db = AppDatabase.getInstance(this);
        PreferenceManager.init(this);
        userId = PreferenceManager.getUserId();

        // default current month/year
        Calendar calendar = Calendar.getInstance();
        // Both fields must be set before loadFromRoom below, since its filter reads them.
        currentMonth = calendar.get(Calendar.MONTH); // 0-based
        currentYear = calendar.get(Calendar.YEAR);

        // Both start at once. Whichever list reaches the adapter last is what is shown, and a
        // successful fetch ends with one more Room load.
        loadFromRoom();   // load data for current month
        fetchFromApi();   // refresh from server

        findViewById(R.id.selectMonthBtn).setOnClickListener(v -> showFilterDialog());
    }

    private void setupWindowInsets() {
        RelativeLayout main = findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(main, (v, windowInsets) -> {
            // Pads the root by the top and bottom system insets; consuming them keeps child views
            // from applying the same insets again.
            v.setPadding(0, windowInsets.getSystemWindowInsetTop(), 0,
                    windowInsets.getSystemWindowInsetBottom());
            return windowInsets.consumeSystemWindowInsets();
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));

        View decor = window.getDecorView();
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );
    }

    private void setupNavigationHandlers() {
        findViewById(R.id.backIcon).setOnClickListener(v -> finish());
        findViewById(R.id.dash_nav_home).setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
        findViewById(R.id.dash_nav_menu).setOnClickListener(v -> startActivity(new Intent(this, Menu.class)));
        findViewById(R.id.attendance_days_button).setOnClickListener(v -> startActivity(new Intent(this, Report.class)));
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AttendanceReportAdapter(new ArrayList<>());
        recyclerView.setAdapter(adapter);
    }

    // --- Load from Room with filter
    private void loadFromRoom() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Reads every cached row and filters in memory, comparing each row against the
            // volatile selection fields as they stand at that moment.
            List<AttendanceReportEntity> all = db.attendanceReportDao().getAllReports();
            List<AttendanceReportEntity> filtered = new ArrayList<>();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            for (AttendanceReportEntity e : all) {
                try {
                    Calendar cal = Calendar.getInstance();
                    // A null or unparsable date throws here, and the catch below skips only that
                    // row.
                    cal.setTime(sdf.parse(e.getDate()));
                    int month = cal.get(Calendar.MONTH);
                    int year = cal.get(Calendar.YEAR);
                    // Calendar.MONTH is 0-based here too, so it compares directly with
                    // currentMonth.
                    if (month == currentMonth && year == currentYear) {
                        filtered.add(e);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            runOnUiThread(() -> adapter.updateData(filtered));
        });
        executor.shutdown();
    }

    private void fetchFromApi() {
        ApiService api = ApiClient.getClient().create(ApiService.class);

        // The request carries only the user, not the month, so the month filter stays local.
        api.getAttendanceReport(userId).enqueue(new Callback<AttendanceReportResponse>() {
            @Override
            public void onResponse(Call<AttendanceReportResponse> call, Response<AttendanceReportResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<AttendanceReportItem> apiList = response.body().getReport();

                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(() -> {
                        try {
                            // The cache is cleared before the new rows are inserted, so rows
                            // missing from the response do not remain.
                            db.attendanceReportDao().clearAll();
                            List<AttendanceReportEntity> entities = new ArrayList<>();
                            for (AttendanceReportItem item : apiList) {
                                AttendanceReportEntity entity = new AttendanceReportEntity();
                                entity.setDate(item.getDate());
                                entity.setStatus(item.getStatus());
                                entity.setType(item.getType());
                                entity.setPunchInTime(item.getPunchInTime());
                                entity.setPunchOutTime(item.getPunchOutTime());
                                entity.setPunchInLocation(item.getPunchInLocation());
                                entity.setPunchOutLocation(item.getPunchOutLocation());
                                entity.setTotalWorkMinutes(item.getTotalWorkMinutes());
                                entity.setOvertimeMinutes(item.getOvertimeMinutes());
                                entity.setLateByMinutes(item.getLateByMinutes());
                                entity.setLeftEarlyByMinutes(item.getLeftEarlyByMinutes());
                                entity.setShiftName(item.getShiftName());
                                entities.add(entity);
                            }
                            db.attendanceReportDao().insertAll(entities);

                            // Reloading through Room applies the month filter to the fresh data
                            // instead of showing the whole response.
                            runOnUiThread(ReportList.this::loadFromRoom);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    executor.shutdown();

                } else {
                    // Covers HTTP errors, empty bodies and bodies that report no success; the list
                    // keeps what the cache showed.
                    runOnUiThread(() -> Toast.makeText(ReportList.this, "Failed to fetch report", Toast.LENGTH_SHORT).show());
                }
            }

            @Override
            public void onFailure(Call<AttendanceReportResponse> call, Throwable t) {
                runOnUiThread(() -> Toast.makeText(ReportList.this, "Request failed: " + t.getMessage(), Toast.LENGTH_SHORT).show());
            }
        });
    }


    private void showFilterDialog() {
        // Inflate the month-year picker layout
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_month_year_picker, null);

        NumberPicker monthPicker = dialogView.findViewById(R.id.monthPicker);
        NumberPicker yearPicker = dialogView.findViewById(R.id.yearPicker);

        String[] months = new DateFormatSymbols().getMonths();
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(months);
        monthPicker.setValue(currentMonth);

        // Unlike the picker's starting value, the range is centred on today's year, so it is the
        // same on every open.
        int currentYearValue = Calendar.getInstance().get(Calendar.YEAR);
        yearPicker.setMinValue(currentYearValue - 10); // 10 years back
        yearPicker.setMaxValue(currentYearValue + 10); // 10 years forward
        yearPicker.setValue(currentYear);

        // The positive button is given a null listener here and wired once the dialog is shown,
        // since getButton returns the button only after show.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Select Month and Year")
                .setView(dialogView)
                .setPositiveButton("Apply", null)
                .setNegativeButton("Cancel", (d, which) -> d.dismiss())
                .create();

        dialog.setOnShowListener(d -> {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Setting the button's own click listener replaces the dialog's default dismiss, so
            // dismiss is called explicitly after reloading.
            positiveButton.setOnClickListener(v -> {
                currentMonth = monthPicker.getValue();
                currentYear = yearPicker.getValue();
                // Only the cache is read again; no new server request is made for the chosen
                // month.
                loadFromRoom();
                dialog.dismiss();
            });
        });

        dialog.show();
    }


}
