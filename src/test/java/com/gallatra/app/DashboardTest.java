/*
 * Exercises the main dashboard under Robolectric. After login it checks the profile fields,
 * today's date, the per-status day counts for the month, the weather, and a notice dialog whose
 * button starts a view intent. It also checks the location request made at first start, and the
 * work timer that follows today's attendance row in the Room database. The timer tests store that
 * row through punchedIn, which waits until the button reads Punch Out and the timer is above zero.
 * They then let real time and main-looper time pass to see ticks. timer reads the three hour,
 * minute and second views as one string, and seconds turns them into a total for arithmetic
 * checks.
 */
package com.gallatra.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.gallatra.app.model.AttendanceCalendarDay;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.room.AttendanceEntity;
import com.gallatra.app.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard, and its timer's rule. */
public class DashboardTest extends AppTest {

    @Test
    public void dashboardShowsProfileDayCountsWeatherAndNotice() throws Exception {
        MainActivity home = dashboard();
        // The month's days as the server counts them, one count a status.
        String month = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
        // Expected counts come from the same calendar endpoint the app reads, for the current
        // yyyy-MM month, so the test holds whatever days the server reports.
        List<AttendanceCalendarDay> days = ApiClient.getClient().create(ApiService.class)
                .getAttendanceCalendar(1, month).execute().body().getDays();
        // statuses, views and expected line up by index: the status at position i is counted into
        // expected[i] and compared with the view at views[i].
        List<String> statuses = Arrays.asList("present", "absent", "leave", "holiday", "week_off", "half_time");
        int[] views = {R.id.tvPresentCount, R.id.tvAbsentCount, R.id.tvLeaveCount,
                R.id.tvHolidayCount, R.id.tvWeekOffCount, R.id.tvHalfTimeCount};
        int[] expected = new int[6];
        // A day whose status is outside the six is skipped; each other day adds one at its
        // status's index, so two "leave" days give expected[2] == 2.
        for (AttendanceCalendarDay d : days) if (statuses.contains(d.getStatus())) expected[statuses.indexOf(d.getStatus())]++;
        // The counts, weather, name and notice come from separate loads, so the whole screen state
        // is checked in one condition rather than one field at a time.
        waitFor(() -> {
            for (int i = 0; i < 6; i++) if (!text(home, views[i]).equals(String.valueOf(expected[i]))) return false;
            return text(home, R.id.tvWeather).contains("°C") && text(home, R.id.tvUserName).length() > 0
                    && ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        assertEquals("Asha Verma", text(home, R.id.tvUserName));
        assertEquals("EMP001", text(home, R.id.tvEmployeeCode));
        assertEquals(new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date()),
                text(home, R.id.tvTodayDate));
        assertEquals("31°C Clear", text(home, R.id.tvWeather));
        assertEquals("Punch In", text(home, R.id.tvPunchButton));
        // No attendance row exists for today yet, so the timer shows zero and the button offers
        // Punch In.
        assertEquals("00:00:00", timer(home));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("Welcome", ((TextView) shadowOf(notice).getCustomTitleView()).getText().toString());
        assertEquals("Punch in from inside your branch radius before 10:00.", shadowOf(notice).getMessage().toString());
        // Clicking the notice's positive button should start an activity, which nextStarted then
        // returns for the checks on action and data.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent open = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://app-security.example/notice/com.gallatra.app", open.getDataString());
    }

    /** At first start without the location permission, one request asks for it, and granting it loads the weather. */
    @Test
    public void grantingLocationAtFirstStartLoadsTheWeather() {
        MainActivity home = start(MainActivity.class, loginAsha());
        // The request recorded during start supplies the request code and permissions handed back
        // to onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                asked.requestedPermissions);
        // The permission is granted on the shadow application before the result callback is
        // delivered, in the same order a real grant follows.
        grantLocation();
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> text(home, R.id.tvWeather).equals("31°C Clear"));
    }

    /**
     * One pattern serves both the punch-in and punch-out strings, so stored times sit exactly the
     * chosen offsets from the clock.
     */
    private static final SimpleDateFormat TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /** Stores today's row punched in at the given time and waits for the dashboard to tick from it. */
    private static AttendanceEntity punchedIn(MainActivity home, long in) {
        AttendanceEntity row = new AttendanceEntity();
        // The fixed id lets the timer test insert the same object again later with a punch-out
        // added.
        row.setId(9001);
        row.setUserId(1);
        // The row is dated with today's yyyy-MM-dd so it counts as today's row.
        row.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
        row.setPunchInTime(TS.format(new Date(in)));
        db(() -> database().attendanceDao().insertAttendance(row));
        // The button and the timer follow the row through two queries, which may answer apart.
        waitFor(() -> text(home, R.id.tvPunchButton).equals("Punch Out") && seconds(home) > 0);
        return row;
    }

    /** Today's row: the timer counts from the punch-in while punched in, then shows the worked span. */
    @Test
    public void timerCountsFromPunchInAndStopsAtPunchOut() throws Exception {
        MainActivity home = dashboard();
        // 3723_000 ms is 3723 s, that is 1 h 2 min 3 s before now.
        long in = System.currentTimeMillis() - 3723_000;
        AttendanceEntity row = punchedIn(home, in);
        // 1:02:03 since the punch-in, and the time this machine took since then (generously).
        int first = seconds(home);
        // For example, a reading of 01:02:05 gives 3725, inside 3723 to 3782; the 60 s slack
        // covers the time spent storing the row and waiting.
        assertTrue(timer(home), first >= 3723 && first < 3723 + 60);
        // Both a real second and a second of looper time pass, because idling moves only the
        // looper's clock, while the punch-in was set against System.currentTimeMillis.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(timer(home), seconds(home) > first);

        // 9 * 3600 + 13 * 60 + 30 = 33210 s after the punch-in, which the timer must show as
        // 09:13:30.
        row.setPunchOutTime(TS.format(new Date(in + (9 * 3600 + 13 * 60 + 30) * 1000L)));
        db(() -> database().attendanceDao().insertAttendance(row));
        waitFor(() -> text(home, R.id.tvPunchButton).equals("Complete") && timer(home).equals("09:13:30"));
        assertFalse(home.findViewById(R.id.tvPunchButton).isEnabled());
        // Five more seconds of looper time must leave the worked span unchanged once the day is
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("09:13:30", timer(home));
    }

    /** Once the dashboard is destroyed, its timer stops ticking. */
    @Test
    public void timerStopsWithTheDashboard() throws Exception {
        grantLocation();
        // A controller is kept, rather than the bare activity, so the test can drive the dashboard
        // through to destroy.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, loginAsha()).setup();
        punchedIn(home.get(), System.currentTimeMillis() - 60_000);
        home.pause().stop().destroy();
        // The value shown right after destroy; any later tick would change it during the sleep and
        // idle below.
        String shown = timer(home.get());
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shown, timer(home.get()));
    }

    private static String timer(Activity home) {
        return text(home, R.id.tvHours) + ":" + text(home, R.id.tvMinutes) + ":" + text(home, R.id.tvSeconds);
    }

    private static int seconds(Activity home) {
        // Each view must hold digits, or parseInt throws; for example 01:02:03 gives 3600 + 120 +
        // 3 = 3723.
        return Integer.parseInt(text(home, R.id.tvHours)) * 3600
                + Integer.parseInt(text(home, R.id.tvMinutes)) * 60 + Integer.parseInt(text(home, R.id.tvSeconds));
    }
}
