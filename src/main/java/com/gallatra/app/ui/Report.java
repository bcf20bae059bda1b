/*
 * Shows one user's attendance for a selected month as a seven-column calendar grid, lets the user
 * pick another month, and exports the shown days to a spreadsheet that is shared through a
 * chooser. Each load first reads the Room cache on a worker thread, then asks the server for the
 * same month. A successful server result replaces that user's cached days and redraws the grid.
 * Both paths pad the month with leading placeholders so day 1 lands under its weekday. Each path
 * also checks, before touching the adapter, that the month it was started for is still the one
 * selected. currentDays keeps the list last shown, and that list is what the export reads.
 */
package com.gallatra.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.R;
import com.gallatra.app.adapter.AttendanceCalendarAdapter;
import com.gallatra.app.model.AttendanceCalendarDay;
import com.gallatra.app.model.AttendanceCalendarResponse;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.AttendanceCalendarEntity;
import com.gallatra.app.utils.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Report extends AppCompatActivity {

    /**
     * The selected month, with currentMonth 0-based as Calendar.MONTH gives it. It is changed only
     * on the UI thread, and each loader keeps its own copy so late results for another month can
     * be dropped.
     */
    private int currentYear, currentMonth;
    private TextView monthTitle;
    private RecyclerView recyclerView;
    private AttendanceCalendarAdapter adapter;
    private AppDatabase db;
    private int userId;
    /**
     * The list last handed to the adapter, placeholders included. The export reads it and skips
     * the placeholders, and the no-data check tests it for emptiness.
     */
    private List<AttendanceCalendarDay> currentDays = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report);

        // UI
        monthTitle = findViewById(R.id.monthTitle);
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH); // 0-based

        findViewById(R.id.btnDownload).setOnClickListener(v -> {
            downloadCalendarExcel();
        });
        // Needs monthTitle, found above, because it calls setText on it.
        updateMonthTitle();

        findViewById(R.id.selectMonthBtn).setOnClickListener(v -> openMonthYearPicker());

        setupWindowInsets();
        setupNavigation();

        // RecyclerView
        recyclerView = findViewById(R.id.recyclerView);
        // Seven columns, one per weekday starting with Sunday, which is the layout the leading
        // placeholders line up with.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 7));
        adapter = new AttendanceCalendarAdapter(this, new ArrayList<>(), day -> {
            // Handle date click (show details dialog)
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Attendance Details");
            StringBuilder message = new StringBuilder();
            message.append("Date: ").append(day.getDate()).append("\n");
            // A day with no status is shown as absent.
            message.append("Status: ").append(day.getStatus() != null ? day.getStatus() : "absent").append("\n");
            if (day.getLeaveType() != null) message.append("Leave Type: ").append(day.getLeaveType()).append("\n");
            if (day.getHolidayTitle() != null) message.append("Holiday: ").append(day.getHolidayTitle()).append("\n");
            builder.setMessage(message.toString());
            builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
            builder.show();
        });
        recyclerView.setAdapter(adapter);

        // Data
        PreferenceManager.init(this);
        // userId and db must be set before updateCalendar runs, since both loaders use them.
        userId = PreferenceManager.getUserId();
        db = AppDatabase.getInstance(this);

        // Runs after the adapter is attached, so results from either loader always have an adapter
        // to update.
        updateCalendar(); // load current month
    }

    private void setupWindowInsets() {
        RelativeLayout main = findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(main, (v, insets) -> {
            Insets statusBars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.statusBars());
            Insets navBars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.navigationBars());
            // Pads the root by the status bar height at the top and the navigation bar height at
            // the bottom. The insets are returned unconsumed, so child views still receive them.
            v.setPadding(0, statusBars.top, 0, navBars.bottom);
            return insets;
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));

        View decor = window.getDecorView();
        // The light-bar flags ask for dark system icons, which keeps them visible on the white
        // bars set above.
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );
    }

    private void setupNavigation() {
        findViewById(R.id.backIcon).setOnClickListener(v -> finish());
        findViewById(R.id.dash_nav_home).setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
        findViewById(R.id.dash_nav_menu).setOnClickListener(v -> startActivity(new Intent(this, Menu.class)));
        findViewById(R.id.attendance_list_button).setOnClickListener(v ->
                startActivity(new Intent(this, ReportList.class))
        );
    }

    private void openMonthYearPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Month & Year");

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_month_year_picker, null);
        NumberPicker monthPicker = dialogView.findViewById(R.id.monthPicker);
        NumberPicker yearPicker = dialogView.findViewById(R.id.yearPicker);

        // Month picker setup
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        DateFormatSymbols dfs = new DateFormatSymbols();
        monthPicker.setDisplayedValues(dfs.getMonths());
        monthPicker.setValue(currentMonth);

        // Year picker setup (-10 to +10 years)
        yearPicker.setMinValue(currentYear - 10);
        // The range is centred on the selected year rather than today's, so picking a far year
        // shifts the window by up to ten years on the next open.
        yearPicker.setMaxValue(currentYear + 10);
        yearPicker.setValue(currentYear);

        builder.setView(dialogView);

        builder.setPositiveButton("OK", (dialog, which) -> {
            // The selection changes only on OK; Cancel leaves both fields and the grid as they
            // were.
            currentMonth = monthPicker.getValue();
            currentYear = yearPicker.getValue();
            updateCalendar();
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        builder.show();
    }

    /**
     * The title updates at once; the Room and network loads both write currentDays, and whichever
     * finishes last is what stays on screen, unless another month has been selected by then.
     */
    private void updateCalendar() {
        updateMonthTitle();
        loadFromRoom();   // show local calendar first
        fetchFromApi();   // refresh from server
    }

    private void updateMonthTitle() {
        DateFormatSymbols dfs = new DateFormatSymbols();
        // currentMonth indexes the locale's month names directly, so it must stay within 0 to 11.
        String monthName = dfs.getMonths()[currentMonth];
        monthTitle.setText(monthName + " " + currentYear);
    }

    private void loadFromRoom() {
        // Copies the selection now, so the worker filters by the month that was asked for even if
        // the user picks another one meanwhile.
        int year = currentYear, month = currentMonth;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Loads every cached day of the user; only the selected month's days are kept.
            List<AttendanceCalendarEntity> entities = db.attendanceCalendarDao().getAttendanceByUser(userId);
            List<AttendanceCalendarDay> days = convertEntitiesToDaysWithPlaceholders(entities, year, month);
            runOnUiThread(() -> {
                // Drops the result if the selection moved on while the query ran.
                if (year != currentYear || month != currentMonth) return;
                currentDays = days;
                adapter.updateData(days);
            });
        });
        // shutdown lets the task already submitted finish and then ends the thread; a new executor
        // is made on each call.
        executor.shutdown();
    }

    private void fetchFromApi() {
        ApiService api = ApiClient.getClient().create(ApiService.class);
        int year = currentYear, monthIndex = currentMonth;
        // Builds the month key as a four-digit year, a dash and the 1-based month in two digits,
        // so monthIndex 2 gives a key ending in -03.
        String month = String.format(Locale.US, "%04d-%02d", year, monthIndex + 1);

        api.getAttendanceCalendar(userId, month).enqueue(new Callback<AttendanceCalendarResponse>() {
            @Override
            public void onResponse(Call<AttendanceCalendarResponse> call, Response<AttendanceCalendarResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // A response for a month that is no longer selected is dropped.
                    if (year != currentYear || monthIndex != currentMonth) return;
                    List<AttendanceCalendarDay> apiDays = response.body().getDays();
                    // addPlaceholdersForCalendar inserts into apiDays itself and returns that same
                    // list, so the response list is modified in place.
                    List<AttendanceCalendarDay> days = addPlaceholdersForCalendar(apiDays, year, monthIndex);

                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(() -> {
                        try {
                            // Clearing every cached day of the user before the insert leaves the
                            // cache holding only this month's days from the server.
                            db.attendanceCalendarDao().clearAllByUser(userId);
                            List<AttendanceCalendarEntity> entities = new ArrayList<>();
                            for (AttendanceCalendarDay d : days) {
                                // Placeholders are not stored; they are rebuilt on each load.
                                if (!d.isPlaceholder()) {
                                    AttendanceCalendarEntity e = new AttendanceCalendarEntity();
                                    e.setUserId(userId);
                                    e.setDate(d.getDate());
                                    e.setStatus(d.getStatus());
                                    e.setLeaveType(d.getLeaveType());
                                    e.setHolidayTitle(d.getHolidayTitle());
                                    entities.add(e);
                                }
                            }
                            db.attendanceCalendarDao().insertAll(entities);

                            runOnUiThread(() -> {
                                // Checked again because the selection may have moved while the
                                // database work ran.
                                if (year != currentYear || monthIndex != currentMonth) return;
                                currentDays = days;
                                adapter.updateData(days);
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    executor.shutdown();
                } else {
                    // Shown for an HTTP error, an empty body or a body that reports no success;
                    // the grid keeps whatever the cache gave it.
                    runOnUiThread(() -> Toast.makeText(Report.this, "Failed to fetch calendar", Toast.LENGTH_SHORT).show());
                }
            }

            @Override
            public void onFailure(Call<AttendanceCalendarResponse> call, Throwable t) {
                runOnUiThread(() -> Toast.makeText(Report.this, "Request failed: " + t.getMessage(), Toast.LENGTH_SHORT).show());
            }
        });
    }

    // Convert Room entities → day objects + add placeholders
    private List<AttendanceCalendarDay> convertEntitiesToDaysWithPlaceholders(List<AttendanceCalendarEntity> entities, int year, int month) {
        List<AttendanceCalendarDay> days = new ArrayList<>();
        String monthPrefix = String.format(Locale.US, "%04d-%02d-", year, month + 1);
        for (AttendanceCalendarEntity e : entities) {
            // Keeps only entities whose date string begins with the zero-padded year-month prefix,
            // so stored dates are expected in year-month-day form. Null dates are skipped.
            if (e.getDate() == null || !e.getDate().startsWith(monthPrefix)) continue;
            AttendanceCalendarDay d = new AttendanceCalendarDay();
            d.setDate(e.getDate());
            d.setStatus(e.getStatus());
            d.setLeaveType(e.getLeaveType());
            d.setHolidayTitle(e.getHolidayTitle());
            // Room returns the newest day first; adding each at the front keeps the grid in date
            // order.
            days.add(0, d);
        }
        return addPlaceholdersForCalendar(days, year, month);
    }

    // Add placeholders so first day starts at Sunday
    private List<AttendanceCalendarDay> addPlaceholdersForCalendar(List<AttendanceCalendarDay> days, int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this gives the count of blank
        // cells before day 1. A month starting on Wednesday (4) gets 3 placeholders, and one
        // starting on Sunday gets none.
        int firstDayOfMonth = cal.get(Calendar.DAY_OF_WEEK) - 1; // Sunday = 0

        for (int i = 0; i < firstDayOfMonth; i++) {
            AttendanceCalendarDay placeholder = new AttendanceCalendarDay();
            placeholder.setPlaceholder(true);
            // Each placeholder goes at the front of the list that was passed in, so that argument
            // must be modifiable; it is then returned as is.
            days.add(0, placeholder); // insert at start
        }
        return days;
    }

    private void downloadCalendarExcel() {
        // currentDays is empty until a loader delivers. If it holds only placeholders, the check
        // passes and the file is written with just the header row.
        if (currentDays == null || currentDays.isEmpty()) {
            Toast.makeText(this, "No data to download", Toast.LENGTH_SHORT).show();
            return;
        }

        // The time of day in the name keeps repeated exports of the same month from overwriting
        // each other, unless two exports fall within the same second.
        String filename = String.format("clocking_monthly_report_%02d_%04d_%s.xlsx",
                currentMonth + 1, currentYear,
                new SimpleDateFormat("HH_mm_ss", Locale.getDefault()).format(new Date()));

        // Written to the app's own external files directory, which needs no storage permission.
        File file = new File(getExternalFilesDir(null), filename);

        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Attendance");

            // Header row
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("Date");
            header.createCell(1).setCellValue("Punch In");
            header.createCell(2).setCellValue("Punch Out");
            header.createCell(3).setCellValue("In Location");
            header.createCell(4).setCellValue("Out Location");
            header.createCell(5).setCellValue("Working Time");

            // Row 0 is the header, so data starts at row 1. Skipping placeholders makes the data
            // row count equal the number of real days.
            int rowNum = 1;
            for (AttendanceCalendarDay day : currentDays) {
                if (day.isPlaceholder()) continue;

                Row row = sheet.createRow(rowNum++);

                // safe string defaults
                String punchIn = day.getPunchInTime() != null ? day.getPunchInTime() : "-";
                String punchOut = day.getPunchOutTime() != null ? day.getPunchOutTime() : "-";

                row.createCell(0).setCellValue(day.getDate() != null ? day.getDate() : "");
                row.createCell(1).setCellValue(punchIn);
                row.createCell(2).setCellValue(punchOut);
                row.createCell(3).setCellValue(day.getPunchInLocation() != null ? day.getPunchInLocation() : "-");
                row.createCell(4).setCellValue(day.getPunchOutLocation() != null ? day.getPunchOutLocation() : "-");

                // compute working time if both punches exist
                String workingTime = "-";
                // The '-' defaults double as the missing markers, so working time is computed only
                // when neither punch fell back to '-'.
                if (!punchIn.equals("-") && !punchOut.equals("-")) {
                    workingTime = calculateWorkingTime(punchIn, punchOut);
                }
                row.createCell(5).setCellValue(workingTime);
            }

            // Column widths (units: 1/256th of a character width)
            sheet.setColumnWidth(0, 5120 );  // Date (~20 chars wide)
            sheet.setColumnWidth(1, 5120);  // Punch In
            sheet.setColumnWidth(2, 5120);  // Punch Out
            // 6400 / 256 gives about 25 characters for the two location columns.
            sheet.setColumnWidth(3, 6400); // Punch In Location (longer text)
            sheet.setColumnWidth(4, 6400); // Punch Out Location (longer text)
            sheet.setColumnWidth(5, 5120);  // Working Time

            // The stream is closed before the toast and the share, so the file is complete when
            // another app reads it.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                workbook.write(fos);
            }

            Toast.makeText(this, "Excel saved: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();

            // Share the file
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            // The authority must match a FileProvider registered for the app with a path that
            // covers this directory. Otherwise getUriForFile throws, and the catch below shows the
            // failure toast.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants the chosen app read access to the content URI without exposing the file path.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share Excel"));

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Working time calculator:
     * Tries several date formats, returns "HHh MMm" or "-" on failure.
     */
    private String calculateWorkingTime(String punchIn, String punchOut) {
        // Each pattern is tried in order; because parse accepts a matching prefix, each pattern
        // with seconds comes before its shorter form so that values with seconds keep them.
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss",  // ISO with seconds
                "yyyy-MM-dd'T'HH:mm",     // ISO without seconds
                "yyyy-MM-dd HH:mm:ss",    // full datetime
                "yyyy-MM-dd HH:mm",       // datetime without seconds
                "HH:mm:ss",               // time only
                "HH:mm"                   // time only short
        };

        // Each value keeps the first pattern that parses it. When punchIn throws under a pattern,
        // that pattern is never tried on punchOut. With punchIn 09:15 and punchOut 17:45:30,
        // HH:mm:ss fails on punchIn before punchOut is tried, so both parse with HH:mm and
        // punchOut loses its seconds.
        Date in = null, out = null;

        for (String pattern : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
                if (in == null) in = sdf.parse(punchIn);
                if (out == null) out = sdf.parse(punchOut);
            } catch (Exception ignored) {
                // try next format
            }
        }

        // A value that matches no pattern gives '-'.
        if (in == null || out == null) return "-";

        long diff = out.getTime() - in.getTime();
        // Time-only values parse onto the same base day, so a shift that ends after midnight comes
        // out negative and yields '-'.
        if (diff <= 0) return "-"; // sanity check

        // Hours are not wrapped at 24. Example: 09:15 to 17:45 is 30,600,000 ms, which gives 8
        // hours and 510 % 60 = 30 minutes, formatted as 08h 30m.
        long hours = diff / (1000 * 60 * 60);
        long minutes = (diff / (1000 * 60)) % 60;

        return String.format(Locale.getDefault(), "%02dh %02dm", hours, minutes);
    }
}
