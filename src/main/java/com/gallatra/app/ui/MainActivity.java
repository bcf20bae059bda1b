/*
 * Home dashboard of an attendance app. It shows the user's profile, a live timer of today's
 * working time, the punch button state, this month's status counts and a weather line. Server data
 * for the user, today's attendance and the month calendar is fetched with Retrofit and written
 * into Room on background threads. The screen never reads those responses directly: it observes
 * Room LiveData, so every write re-renders the profile, timer, button and counts. Creation also
 * queues a daily WorkManager alarm, checks location permission and services, and may show a
 * server-sent notice dialog.
 */
package com.gallatra.app.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.gallatra.app.R;
import com.gallatra.app.model.AppNotificationResponse;
import com.gallatra.app.model.AttendanceCalendarDay;
import com.gallatra.app.model.AttendanceCalendarResponse;
import com.gallatra.app.model.AttendanceResponse;
import com.gallatra.app.model.LoginResponse;
import com.gallatra.app.model.WeatherResponse;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.network.AppSecurityApiClient;
import com.gallatra.app.network.AppSecurityApiService;
import com.gallatra.app.network.WeatherApiClient;
import com.gallatra.app.network.WeatherApiService;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.AttendanceCalendarEntity;
import com.gallatra.app.room.AttendanceEntity;
import com.gallatra.app.room.UserEntity;
import com.gallatra.app.room.WeatherEntity;
import com.gallatra.app.utils.Constants;
import com.gallatra.app.utils.PreferenceManager;
import com.gallatra.app.worker.AlarmWorker;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every Room query and API call is keyed by the user id read from PreferenceManager. Callbacks
 * touch views, so they must run on the main thread or be posted there with runOnUiThread.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code shared by all three permission requests in this class;
     * onRequestPermissionsResult matches on it to handle the reply.
     */
    private static final int LOCATION_REQUEST_CODE = 1001;
    private FusedLocationProviderClient fusedLocationClient;

    private ImageView profileImage;

    private TextView weatherText;
    /**
     * Unique work name. Because it is enqueued with ExistingWorkPolicy.REPLACE, at most one
     * pending request under this name exists, and each new one cancels the previous one.
     */
    private static final String WORK_NAME = "daily_alarm_worker";

    private TextView tvUserName, tvEmployeeCode;
    // Live timer fields
    private TextView tvHours,
            tvMinutes,
            tvSeconds,
            tvTodayDate;

    private TextView tvPresentCount,
            tvAbsentCount,
            tvLeaveCount,
            tvHolidayCount,
            tvWeekOffCount,
            tvHalfTimeCount;

    private AppDatabase db;
    private TextView tvPunchButton;

    /**
     * Punch-in instant in epoch milliseconds, set by handleAttendanceTimer and read by the ticking
     * runnable to compute elapsed time.
     */
    private long startTimeMillis;
    /**
     * The runnable currently posted for the timer, kept so stopTimer can remove it before a new
     * one starts.
     */
    private Runnable timerRunnable;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so posted runnables may update views.
     */
    private Handler timerHandler = new Handler();
    /** The enable-location dialog while it shows, so that a second check does not stack another. */
    private AlertDialog locationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // For AlarmWorker
        scheduleDailyAlarm();

        weatherText = findViewById(R.id.tvWeather);

        // db must be assigned before checkLocationAndLoadWeather, because loadWeather and
        // callWeatherApi use this field and not AppDatabase.getInstance.
        db = AppDatabase.getInstance(this);
        tvPunchButton = findViewById(R.id.tvPunchButton);
        setupPunchButton();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Loads weather at once when fine or coarse permission is already held; otherwise it only
        // requests permission and loads nothing this time.
        checkLocationAndLoadWeather();

        checkLocationPermissionsAndServices();

        // Runs asynchronously; a dialog appears later only if the server returns a notice for this
        // package.
        checkAppNotification();

        // Binds the view fields. The LiveData observers registered in observeLiveData write to
        // these views, so they are registered after this call.
        initViews();
        setupWindowInsets();
        setupNavigation();
        PreferenceManager.init(this);
        // Fills the counters from whatever Room already holds, before the network refresh in
        // fetchAttendanceCalendar replaces that data.
        updateAttendanceCounts();
        fetchTodayAttendance();
        fetchAttendanceCalendar();
        fetchAndUpdateUser();
        observeLiveData();
    }

    private void initViews() {

        // Status counts (TextViews)
        tvPresentCount = findViewById(R.id.tvPresentCount);
        tvAbsentCount = findViewById(R.id.tvAbsentCount);
        tvLeaveCount = findViewById(R.id.tvLeaveCount);
        tvHolidayCount = findViewById(R.id.tvHolidayCount);
        tvWeekOffCount = findViewById(R.id.tvWeekOffCount);
        tvHalfTimeCount = findViewById(R.id.tvHalfTimeCount);

        // Profile
        tvUserName = findViewById(R.id.tvUserName);
        tvEmployeeCode = findViewById(R.id.tvEmployeeCode);
        profileImage = findViewById(R.id.profileImage);

        // Timer (LIVE only)
        tvHours = findViewById(R.id.tvHours);
        tvMinutes = findViewById(R.id.tvMinutes);
        tvSeconds = findViewById(R.id.tvSeconds);
        // Today Date
        tvTodayDate = findViewById(R.id.tvTodayDate);
        // This display pattern gives a day, short month name and year. Room keys use yyyy-MM-dd
        // instead, so this string is never used for queries.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        String todayDate = dateFormat.format(new Date());
        tvTodayDate.setText(todayDate);

        tvPunchButton = findViewById(R.id.tvPunchButton);
        setupPunchButton();
    }

    private void setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            // Pads the root view by the status bar and navigation bar heights so content is not
            // drawn under them. Consuming the insets stops child views from applying the same
            // padding again.
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.BrownColor));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
    }

    private void setupNavigation() {
        findViewById(R.id.profileImage).setOnClickListener(v -> startActivity(new Intent(this, Profile.class)));
        findViewById(R.id.notificationImage).setOnClickListener(v -> startActivity(new Intent(this, Notification.class)));
        findViewById(R.id.dash_nav_calender).setOnClickListener(v -> startActivity(new Intent(this, Report.class)));
        findViewById(R.id.dash_nav_menu).setOnClickListener(v -> startActivity(new Intent(this, Menu.class)));
        findViewById(R.id.leave_request_view).setOnClickListener(v -> startActivity(new Intent(this, Leave.class)));
        findViewById(R.id.monthly_report_view).setOnClickListener(v -> startActivity(new Intent(this, Report.class)));
        findViewById(R.id.profileProgressBar).setOnClickListener(v -> startActivity(new Intent(this, Document.class)));
        findViewById(R.id.score_button).setOnClickListener(v -> startActivity(new Intent(this, Score.class)));
        findViewById(R.id.visit_button).setOnClickListener(v -> startActivity(new Intent(this, Visit.class)));
        findViewById(R.id.expense_button).setOnClickListener(v -> startActivity(new Intent(this, Expense.class)));
        findViewById(R.id.sales_button).setOnClickListener(v -> startActivity(new Intent(this, Sales.class)));

    }

    /**
     * Asks the app-security service for a notice keyed by this app's package name. A notice is
     * shown only for a successful HTTP reply whose body has status true and non-null data. A
     * network failure is ignored and shows nothing.
     */
    private void checkAppNotification() {
        String packageName = getPackageName();

        AppSecurityApiService apiService = AppSecurityApiClient.getClient().create(AppSecurityApiService.class);

        Call<AppNotificationResponse> call = apiService.getAppNotification(packageName);

        call.enqueue(new Callback<AppNotificationResponse>() {
            @Override
            public void onResponse(Call<AppNotificationResponse> call, Response<AppNotificationResponse> response) {

                if (response.isSuccessful() && response.body() != null) {
                    AppNotificationResponse body = response.body();

                    if (body.isStatus() && body.getData() != null) {
                        AppNotificationResponse.Data data = body.getData();

                        showNotificationDialog(
                                data.getHeading(),
                                data.getContent(),
                                data.getUrl()
                        );
                    }
                }
            }

            @Override
            public void onFailure(Call<AppNotificationResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Builds a dialog with a centred bold title view. Blank content means no dialog at all, and a
     * blank heading falls back to "Notification". The OPEN button is added only when a non-blank
     * URL is given, while CANCEL is always added.
     */
    private void showNotificationDialog(String heading, String content, String packageUrl) {

        if (content == null || content.trim().isEmpty()) return;

        if (heading == null || heading.trim().isEmpty()) {
            heading = "Notification";
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        TextView title = new TextView(this);
        title.setText(heading);
        title.setTextSize(18f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(40, 40, 40, 20);
        title.setTextColor(Color.BLACK);

        // Apply custom title
        builder.setCustomTitle(title);
        builder.setMessage(content);
        builder.setCancelable(true);

        if (packageUrl != null && !packageUrl.trim().isEmpty()) {

            // OPEN URL
            builder.setPositiveButton("OPEN", (dialog, which) -> {
                try {
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            android.net.Uri.parse(packageUrl)
                    );
                    // Any exception while opening the URL is swallowed, for example when no
                    // installed app can handle the Uri, so the tap just does nothing.
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            });
        }

        // CANCEL (always present)
        builder.setNegativeButton("CANCEL", (dialog, which) ->
                dialog.dismiss());
        builder.show();
    }


    /**
     * Registers three lifecycle-bound observers, which stop when the activity is destroyed.
     */
    private void observeLiveData() {

        // USER DETAILS
        db.userDao().getUserLive()
                .observe(this, user -> {
                    // A null user, such as before the first saveUserToRoom write lands, leaves the
                    // previous profile text and image unchanged.
                    if (user != null) {
                        tvUserName.setText(user.getName());
                        tvEmployeeCode.setText(user.getEmployeeCode());

                        // Glide shows the placeholder while loading, and also when the image URL
                        // is null because the server sent no image.
                        Glide.with(this)
                                .load(user.getImageUrl())
                                .placeholder(R.drawable.user_img)
                                .into(profileImage);
                    }
                });

        // TODAY ATTENDANCE
        String todayDate = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault())
                .format(new Date());

        // The date string is computed once, when the observer is registered, so the query keeps
        // following that day for as long as the activity lives.
        db.attendanceDao()
                .getTodayAttendance(PreferenceManager.getUserId(), todayDate)
                .observe(this, attendance -> {
                    handleAttendanceTimer(attendance);
                });

        // ATTENDANCE COUNTS (CALENDAR)
        db.attendanceCalendarDao()
                .getAllByUserLive(PreferenceManager.getUserId())
                .observe(this, list -> {
                    // The emitted list is ignored; any change to the user's calendar rows triggers
                    // a fresh set of six count queries instead.
                    updateAttendanceCounts();
                });
    }

    /**
     * Runs six status count queries off the main thread, because Room rejects main-thread queries
     * by default, then posts the results to the views. The status strings must match exactly the
     * status values stored by fetchAttendanceCalendar and updateOrInsertForDate. A status the
     * server sends outside these six is counted nowhere.
     */
    private void updateAttendanceCounts() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            int userId = PreferenceManager.getUserId();

            int present = AppDatabase.getInstance(this)
                    .attendanceCalendarDao()
                    .getCountByStatus(userId, "present");

            int absent = AppDatabase.getInstance(this)
                    .attendanceCalendarDao()
                    .getCountByStatus(userId, "absent");

            int leave = AppDatabase.getInstance(this)
                    .attendanceCalendarDao()
                    .getCountByStatus(userId, "leave");

            int holiday = AppDatabase.getInstance(this)
                    .attendanceCalendarDao()
                    .getCountByStatus(userId, "holiday");

            int weekOff = AppDatabase.getInstance(this)
                    .attendanceCalendarDao()
                    .getCountByStatus(userId, "week_off");

            int halfTime = AppDatabase.getInstance(this)
                    .attendanceCalendarDao()
                    .getCountByStatus(userId, "half_time");

            // The counts are effectively final locals, so the UI lambda can capture them. The view
            // writes must happen on the main thread, which is why they are posted here.
            runOnUiThread(() -> {
                tvPresentCount.setText(String.valueOf(present));
                tvAbsentCount.setText(String.valueOf(absent));
                tvLeaveCount.setText(String.valueOf(leave));
                tvHolidayCount.setText(String.valueOf(holiday));
                tvWeekOffCount.setText(String.valueOf(weekOff));
                tvHalfTimeCount.setText(String.valueOf(halfTime));
            });
        });
        executor.shutdown();
    }

    /**
     * Fetches the user's details and hands them to saveUserToRoom. The profile views refresh
     * through the getUserLive observer, not here. On failure the stack trace is printed and the
     * cached profile stays on screen.
     */
    private void fetchAndUpdateUser() {
        int userId = PreferenceManager.getUserId();


        ApiClient.getClient().create(ApiService.class)
                .getUserDetails(userId)
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            LoginResponse.User user = response.body().getUser();

                            saveUserToRoom(user);
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        t.printStackTrace();

                    }
                });
    }

    /**
     * Flattens the nested user, employee and branch objects into one UserEntity row. When image,
     * employee or branch is null, the matching entity fields keep their default values rather than
     * failing.
     */
    private void saveUserToRoom(LoginResponse.User user) {
        if (user == null) return;

        UserEntity entity = new UserEntity();

        // User table fields
        entity.setId(user.getId());
        entity.setName(user.getName());
        entity.setEmail(user.getEmail());
        entity.setNumber(user.getNumber());
        entity.setAddress(user.getAddress());
        entity.setDegination(user.getDegination());
        entity.setEmergencyNumber(user.getEmergencyNumber());

        if (user.getImage() != null) {
            entity.setImageUrl(user.getImage().getUrl());
        }

        // Employee fields
        if (user.getEmployee() != null) {
            LoginResponse.Employee emp = user.getEmployee();

            entity.setEmployeeCode(emp.getEmployee_code());
            entity.setWorkStartTime(emp.getWork_start_time());
            entity.setWorkEndTime(emp.getWork_end_time());
            entity.setWorkingHours(emp.getWorking_hours());
            entity.setWeeklyOffDay(emp.getWeekly_off_day());
            entity.setAttendanceSource(emp.getAttendance_source());
            entity.setAttendanceRadiusMeter(emp.getAttendance_radius_meter());
            entity.setDateOfJoining(emp.getDate_of_joining());
            entity.setPosition(emp.getPosition());
            entity.setDepartment(emp.getDepartment());
            entity.setBranchId(emp.getBranch_id());

            // Branch fields
            if (emp.getBranch() != null) {
                LoginResponse.Branch branch = emp.getBranch();
                entity.setBranchTitle(branch.getTitle());
                entity.setBranchAddress(branch.getAddress());
                entity.setBranchLat(branch.getLatitude());
                entity.setBranchLng(branch.getLongitude());
            }
        }

        // Save in background
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() ->
                AppDatabase.getInstance(this)
                        .userDao()
                        .insertUser(entity)
        );
        executor.shutdown();
    }

    /**
     * The attendance is saved only when the HTTP call succeeds, the body is present and its own
     * success flag is true. Otherwise the Room row, and the timer and button fed from it, stay as
     * they were.
     */
    private void fetchTodayAttendance() {
        int userId = PreferenceManager.getUserId();

        ApiClient.getClient().create(ApiService.class)
                .getTodayAttendance(userId)
                .enqueue(new Callback<AttendanceResponse>() {
                    @Override
                    public void onResponse(Call<AttendanceResponse> call, Response<AttendanceResponse> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            AttendanceResponse.Attendance attendance = response.body().getAttendance();

                            saveAttendanceToRoom(attendance);
                        }
                    }

                    @Override
                    public void onFailure(Call<AttendanceResponse> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
    }

    /**
     * Replaces this user's cached calendar with the server's days for the current month. The month
     * key is yyyy-MM formatted with Latin digits, for example "2024-07". After the
     * write, the getAllByUserLive observer and the explicit call at the end both refresh the
     * counters.
     */
    private void fetchAttendanceCalendar() {
        int userId = PreferenceManager.getUserId();

        String month = new SimpleDateFormat("yyyy-MM", Locale.US)
                .format(new Date());

        ApiClient.getClient().create(ApiService.class)
                .getAttendanceCalendar(userId, month)
                .enqueue(new Callback<AttendanceCalendarResponse>() {
                    @Override
                    public void onResponse(Call<AttendanceCalendarResponse> call,
                                           Response<AttendanceCalendarResponse> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {

                            List<AttendanceCalendarDay> days = response.body().getDays();

                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.execute(() -> {

                                AppDatabase db = AppDatabase.getInstance(MainActivity.this);

                                // Clear old data
                                db.attendanceCalendarDao().clearAllByUser(userId);

                                // Save new data
                                List<AttendanceCalendarEntity> entities = new ArrayList<>();
                                for (AttendanceCalendarDay day : days) {
                                    AttendanceCalendarEntity e = new AttendanceCalendarEntity();
                                    e.setUserId(userId);
                                    e.setDate(day.getDate());
                                    e.setStatus(day.getStatus());
                                    entities.add(e);
                                }

                                db.attendanceCalendarDao().insertAll(entities);

                                // Refresh UI counts
                                runOnUiThread(() -> updateAttendanceCounts());
                            });
                            executor.shutdown();
                        }
                    }

                    @Override
                    public void onFailure(Call<AttendanceCalendarResponse> call, Throwable t) {
                    }
                });
    }

    /**
     * Maps the server attendance into today's Room row, then mirrors it into the calendar table so
     * the counters include today. All of this runs on a background thread.
     */
    private void saveAttendanceToRoom(AttendanceResponse.Attendance attendanceApi) {
        if (attendanceApi == null) return;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            AttendanceEntity entity = new AttendanceEntity();

            entity.setId(attendanceApi.getId());

            // user id
            entity.setUserId(attendanceApi.getUser() != null
                    ? attendanceApi.getUser().getId()
                    : PreferenceManager.getUserId());

            // current date
            String today = new SimpleDateFormat(
                    "yyyy-MM-dd", Locale.getDefault())
                    .format(new Date());
            entity.setDate(today);

            // times
            entity.setPunchInTime(attendanceApi.getPunchInTime());
            entity.setPunchOutTime(attendanceApi.getPunchOutTime());

            // images
            entity.setPunchInImageUrl(
                    attendanceApi.getPunchInImage() != null
                            ? attendanceApi.getPunchInImage().getUrl()
                            : null
            );

            entity.setPunchOutImageUrl(
                    attendanceApi.getPunchOutImage() != null
                            ? attendanceApi.getPunchOutImage().getUrl()
                            : null
            );

            // save DB
            AppDatabase db = AppDatabase.getInstance(this);
            db.attendanceDao().insertAttendance(entity);

            // update calendar
            db.attendanceCalendarDao()
                    .updateOrInsertForDate(
                            entity.getUserId(),
                            entity.getDate(),
                            entity.getPunchInTime(),
                            entity.getPunchOutTime(),
                            attendanceApi.getStatus()
                    );
        });
        executor.shutdown();
    }


    /**
     * Drives the hours, minutes and seconds views from today's punch times. When punched in but
     * not out it ticks every second; once punched out it shows the fixed worked span. With no row
     * or no punch-in it shows 00:00:00.
     */
    private void handleAttendanceTimer(AttendanceEntity attendance) {

        // Each LiveData emission calls this method, and stopping first prevents two runnables from
        // ticking and both posting themselves again.
        stopTimer(); // always stop previous timer

        if (attendance == null || attendance.getPunchInTime() == null) {
            tvHours.setText("00");
            tvMinutes.setText("00");
            tvSeconds.setText("00");
            return;
        }

        try {
            SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            // Both times must match yyyy-MM-dd HH:mm:ss. A parse failure is caught below, leaving
            // whatever digits were last shown, with no timer running.
            Date punchIn = sdf.parse(attendance.getPunchInTime());
            Date punchOut = attendance.getPunchOutTime() != null
                    ? sdf.parse(attendance.getPunchOutTime())
                    : null;

            startTimeMillis = punchIn.getTime();

            timerRunnable = new Runnable() {
                @Override
                public void run() {

                    long endTime = punchOut != null
                            ? punchOut.getTime()
                            : System.currentTimeMillis();

                    // Worked example: diff 3,723,000 ms gives h = 1, m = 3723 / 60 % 60 = 2, s =
                    // 3723 % 60 = 3, shown as 01:02:03. Hours are not wrapped, so 100 or more
                    // hours shows three digits. A punch-in later than the clock gives negative
                    // parts.
                    long diff = endTime - startTimeMillis;

                    long h = diff / (1000 * 60 * 60);
                    long m = (diff / (1000 * 60)) % 60;
                    long s = (diff / 1000) % 60;

                    tvHours.setText(String.format("%02d", h));
                    tvMinutes.setText(String.format("%02d", m));
                    tvSeconds.setText(String.format("%02d", s));

                    // keep running ONLY if not punched out
                    if (punchOut == null) {
                        // Reposts itself once a second until stopTimer removes it. After punch-out
                        // it renders once and stops.
                        timerHandler.postDelayed(this, 1000);
                    }
                }
            };

            // The first tick runs right away through the handler rather than waiting a second.
            timerHandler.post(timerRunnable);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only pending posts of the current runnable. The field itself stays set, and a new
     * runnable replaces it in handleAttendanceTimer.
     */
    private void stopTimer() {
        if (timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        // The ticking runnable would otherwise keep reposting itself and hold this activity.
        stopTimer();
        super.onDestroy();
    }


    /**
     * Observes the same today row as the timer, so the button follows every attendance write. The
     * date is fixed when the observer is registered.
     */
    private void setupPunchButton() {
        String todayDate = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault())
                .format(new Date());

        AppDatabase.getInstance(this)
                .attendanceDao()
                .getTodayAttendance(PreferenceManager.getUserId(), todayDate)
                .observe(this, attendance -> updatePunchButton(attendance));
    }

    /**
     * Turns today's row into one of three states. No row, or a row without punch-in, shows "Punch
     * In". A punch-in without punch-out shows "Punch Out". Both times present shows a disabled
     * "Complete".
     */
    private void updatePunchButton(AttendanceEntity attendance) {

        if (attendance == null) {
            // No punch in today
            tvPunchButton.setText("Punch In");
            tvPunchButton.setBackgroundResource(R.drawable.punch_in_button);
            tvPunchButton.setEnabled(true);
        } else {

            boolean hasPunchIn = attendance.getPunchInTime() != null;
            boolean hasPunchOut = attendance.getPunchOutTime() != null;

            if (hasPunchIn && !hasPunchOut) {
                // User punched in, but not punched out yet
                tvPunchButton.setText("Punch Out");
                tvPunchButton.setBackgroundResource(R.drawable.punch_out_button);
                tvPunchButton.setEnabled(true);

            } else if (hasPunchIn && hasPunchOut) {
                // Punch in + punch out done
                tvPunchButton.setText("Complete");
                tvPunchButton.setBackgroundResource(R.drawable.secondary_button);
                tvPunchButton.setEnabled(false); // Disable button

            } else {
                // fallback (edge case)
                tvPunchButton.setText("Punch In");
                tvPunchButton.setBackgroundResource(R.drawable.punch_in_button);
                tvPunchButton.setEnabled(true);
            }
        }

        // Click event (only if enabled)
        tvPunchButton.setOnClickListener(v -> {
            if (attendance != null
                    && attendance.getPunchInTime() != null
                    && attendance.getPunchOutTime() != null) {
                Toast.makeText(this, "Today's attendance already completed!", Toast.LENGTH_SHORT).show();
            } else {
                startActivity(new Intent(this, Attendance.class));
            }
        });
    }

    /**
     * Either fine or coarse location permission is enough to load weather. The fine and coarse
     * request goes through LOCATION_REQUEST_CODE, so the reply lands in
     * onRequestPermissionsResult.
     */
    private void checkLocationAndLoadWeather() {

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    LOCATION_REQUEST_CODE
            );

        } else {
            // ===== Load weather =====
            loadWeather();
        }
    }

    /**
     * Uses the newest cached weather row when it is under one hour old (60 * 60 * 1000 = 3,600,000
     * ms). For example, a row 59 minutes old is shown, while one 61 minutes old, or no row at all,
     * triggers a fresh fetch.
     */
    private void loadWeather() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            WeatherEntity cachedWeather = db.weatherDao().getLatestWeather();

            long now = System.currentTimeMillis();

            if (cachedWeather != null &&
                    (now - cachedWeather.getTimestamp()) < 60 * 60 * 1000) {

                // Cache valid (1 hour)
                runOnUiThread(() ->
                        weatherText.setText(cachedWeather.getInfo())
                );

            } else {

                // Cache expired or not present, call API
                fetchWeatherFromApi();
            }
        });
        executor.shutdown();
    }

    private void fetchWeatherFromApi() {

        // Checks permission again because this can be reached from loadWeather without a fresh
        // check. Without permission it returns quietly and the weather text is left unchanged.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The last known location can be null, for example when the device has not fixed a
        // position recently; that case only shows a toast.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {

                    if (location != null) {

                        String lat = String.valueOf(location.getLatitude());
                        String lon = String.valueOf(location.getLongitude());

                        // Latitude and longitude are joined into one "lat,lon" string, for example
                        // "10.5,20.25", passed as the single location argument.
                        callWeatherApi(lat + "," + lon);

                    } else {
                        Toast.makeText(this,
                                "Unable to get location",
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this,
                            "Location error: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Requests weather for the location in metric units and JSON format. Only the first entry of
     * the days list is used, as today.
     */
    private void callWeatherApi(String latLon) {

        WeatherApiService apiService =
                WeatherApiClient.getClient().create(WeatherApiService.class);

        Call<WeatherResponse> call =
                apiService.getWeather(
                        latLon,
                        "metric",
                        Constants.WEATHER_API_KEY,
                        "json"
                );

        call.enqueue(new Callback<WeatherResponse>() {
            @Override
            public void onResponse(Call<WeatherResponse> call,
                                   Response<WeatherResponse> response) {

                if (response.isSuccessful()
                        && response.body() != null
                        && !response.body().getDays().isEmpty()) {

                    WeatherResponse.Day today =
                            response.body().getDays().get(0);

                    // The int cast truncates the temperature, so 27.8 becomes "27°C" followed by
                    // the condition text.
                    double temp = today.getTemp();
                    String condition = today.getConditions();

                    String weatherInfo =
                            (int) temp + "\u00b0C " + condition;

                    // Save to Room
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(() -> {
                        db.weatherDao().insertWeather(
                                new WeatherEntity(
                                        weatherInfo,
                                        System.currentTimeMillis()
                                )
                        );
                    });
                    executor.shutdown();

                    // Update UI
                    runOnUiThread(() ->
                            weatherText.setText(weatherInfo)
                    );

                } else {
                    runOnUiThread(() ->
                            Toast.makeText(MainActivity.this,
                                    "Failed to fetch weather",
                                    Toast.LENGTH_SHORT).show()
                    );
                }
            }

            @Override
            public void onFailure(Call<WeatherResponse> call, Throwable t) {
                runOnUiThread(() ->
                        Toast.makeText(MainActivity.this,
                                "Weather request failed: " + t.getMessage(),
                                Toast.LENGTH_SHORT).show()
                );
            }
        });
    }

    /**
     * Only checks fine location, unlike checkLocationAndLoadWeather, which accepts coarse as well.
     * When permission and a provider are both present, the weather TextView shows a status message
     * until a weather result overwrites it.
     */
    private void checkLocationPermissionsAndServices() {
        // Check location permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without coarse either, checkLocationAndLoadWeather has already asked for both, and a
            // second request while that one is open would be answered empty.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
            }
        } else {
            // Check if location services are enabled
            if (!isLocationEnabled()) {
                promptEnableLocation();
            } else {
                // Both permission and GPS services are enabled
                weatherText.setText("Location is enabled and permission granted!");
            }
        }
    }

    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
    }

    /**
     * Location counts as on when either the GPS or the network provider is enabled.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The dialog cannot be dismissed by back or outside taps and has only a Settings button.
     * onResume checks again when the user returns from Settings, and shows the dialog again if
     * location is still off.
     */
    private void promptEnableLocation() {
        if (locationDialog != null && locationDialog.isShowing()) return;
        locationDialog = new AlertDialog.Builder(this)
                .setTitle("Enable Location")
                .setMessage("Your location seems to be disabled. Please enable location to continue.")
                .setPositiveButton("Settings", (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                )
                .setCancelable(false)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST_CODE) {
            // Only the first result is checked. In every request made here that entry is fine
            // location, because it is listed first.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, now check if location services are enabled and load the
                // weather that could not be loaded without it
                checkLocationPermissionsAndServices();
                loadWeather();
            } else {
                // Permission denied
                new AlertDialog.Builder(this)
                        .setTitle("Permission Required")
                        .setMessage("Location permission is required for this app to work. Please allow it.")
                        .setPositiveButton("Grant", (dialog, which) -> requestLocationPermission())
                        .setNegativeButton("Cancel", (dialog, which) -> Toast.makeText(this, "Location permission denied", Toast.LENGTH_SHORT).show())
                        .setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * onResume also runs right after onCreate, so on first launch the attendance fetch and the
     * count refresh each run twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Check every time user comes back to the app
        checkLocationEnabled();
        fetchTodayAttendance();
        updateAttendanceCounts();
    }

    /**
     * Each provider check is wrapped separately, so an exception from one leaves that flag false
     * without skipping the other.
     */
    private void checkLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!gpsEnabled && !networkEnabled) {
            // Location is disabled, show dialog
            promptEnableLocation();
        }
    }

    /**
     * Queues one AlarmWorker run at the next 11:25:00 local time. For example, at 09:00 the delay
     * is 2 h 25 min (8,700,000 ms). At 12:00 the delay is -35 min, and adding 86,400,000 ms gives
     * 84,300,000 ms, which is 23 h 25 min.
     */
    public void scheduleDailyAlarm() {
        Calendar now = Calendar.getInstance();
        Calendar alarm = Calendar.getInstance();

        // Alarm time of day
        alarm.set(Calendar.HOUR_OF_DAY, 11);   // 11 AM
        alarm.set(Calendar.MINUTE, 25);        // 25 mins
        // Milliseconds are not reset, so the delay keeps the current sub-second offset, which is
        // under one second.
        alarm.set(Calendar.SECOND, 0);

        long delay = alarm.getTimeInMillis() - now.getTimeInMillis();

        // If time already passed today, schedule for next day
        if (delay < 0) {
            delay += TimeUnit.DAYS.toMillis(1);
        }

        OneTimeWorkRequest dailyWork =
                new OneTimeWorkRequest.Builder(AlarmWorker.class)
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .build();

        // REPLACE means every onCreate recomputes the delay and cancels any earlier pending
        // request under the same name.
        WorkManager.getInstance(this)
                .enqueueUniqueWork(
                        WORK_NAME,
                        ExistingWorkPolicy.REPLACE,
                        dailyWork
                );
    }
}
