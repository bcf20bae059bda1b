/*
 * Drives attendance through the dashboard, Attendance and Capture screens, using the location and
 * map stubs, then checks the Room rows it leaves. A full punch goes from the dashboard button to
 * Attendance, which is only used once its map shows the user marker. From there the punch button
 * opens Capture, a fake camera result is delivered, and submit returns to the dashboard. The other
 * tests open Attendance directly against a user stored in Room with a 300 m radius. They check the
 * reload on resume, that location ticks leave no extra pool threads, and that the radius check
 * decides whether Capture opens.
 */
package com.gallatra.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.gallatra.app.room.AttendanceEntity;
import com.gallatra.app.room.UserEntity;
import com.gallatra.app.ui.Attendance;
import com.gallatra.app.ui.Capture;
import com.gallatra.app.ui.MainActivity;
import com.gallatra.stubs.FusedLocationStub;
import com.gallatra.stubs.MapStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Punching in and out, and the branch radius check it rests on. */
public class AttendanceTest extends AppTest {

    /**
     * Equal to the location grantLocation sets and to the branch storeUser stores; tests add
     * offsets to these to move the device away from the branch.
     */
    private static final double BRANCH_LAT = 28.6139, BRANCH_LNG = 77.2090;

    /** Attendance opened from the given screen, once its map shows where the user is. */
    private static Attendance attendanceFrom(Activity from) {
        from.findViewById(R.id.tvPunchButton).performClick();
        Intent next = nextStarted(from);
        assertEquals(Attendance.class.getName(), next.getComponent().getClassName());
        // The map stub's latest state is kept so the wait below passes only once this new
        // Attendance has drawn its own map. Without it, the second visit would pass at once on the
        // marker left by the first screen.
        MapStub.MapState earlier = MapStub.last();
        Attendance attendance = start(Attendance.class, next);
        waitFor(() -> MapStub.last() != earlier && MapStub.last().marker("Your Location") != null);
        return attendance;
    }

    /** Punches through Attendance and Capture as the user does; returns to the dashboard. */
    private static void punch(ActivityController<MainActivity> home) throws Exception {
        Attendance attendance = attendanceFrom(home.get());
        // Waiting for the branch marker as well means the tap is made after the screen has its
        // branch.
        waitFor(() -> MapStub.last().marker("Branch (") != null);
        attendance.findViewById(R.id.tvPunchButton).performClick();
        Intent next = nextStarted(attendance);
        assertEquals(Capture.class.getName(), next.getComponent().getClassName());
        Capture capture = start(Capture.class, next);

        capture.findViewById(R.id.btnTakePhoto).performClick();
        Intent camera = nextStarted(capture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo file name is the output Uri's last path segment; the file is written before
        // the result is delivered.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes into the shared file (external-files-path "files" → getExternalFilesDir).
        try (OutputStream out = new FileOutputStream(new File(capture.getExternalFilesDir(null), photo.getLastPathSegment()))) {
            // An 8×8 JPEG is enough for Capture to find a real image file to submit.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the camera request with RESULT_OK as the camera app would.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent());
        capture.findViewById(R.id.btnSubmit).performClick();
        Intent back = nextStarted(capture);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Attendance marked", ShadowToast.getTextOfLatestToast());
        // Pausing and resuming the dashboard makes it read today's attendance again, which the
        // waits on the button text after each punch rely on.
        home.pause().resume();
    }

    @Test
    public void punchInThenOutThroughAttendanceAndCapture() throws Exception {
        // grantLocation also sets the stub to the branch, so the move below must come after it.
        grantLocation();
        // About 440 m north: inside Ravi's 500 m radius (and outside the 300 m one below).
        FusedLocationStub.setLocation(BRANCH_LAT + 0.004, BRANCH_LNG);
        ActivityController<MainActivity> home =
                Robolectric.buildActivity(MainActivity.class, login("ravi@example.com", "ravi123")).setup();
        waitFor(() -> text(home.get(), R.id.tvPunchButton).equals("Punch In"));

        punch(home);
        waitFor(() -> text(home.get(), R.id.tvPunchButton).equals("Punch Out"));
        // User id 2 is the id the rows of this test's login are stored under.
        AttendanceEntity row = today(2);
        assertNotNull(row.getPunchInImageUrl());
        assertNull(row.getPunchOutTime());

        Attendance second = attendanceFrom(home.get());
        waitFor(() -> text(second, R.id.tvPunchButton).equals("Punch Out"));
        // Characters 11 to 16 of "<date> HH:mm:ss" are HH:mm. For example, "<date> 09:30:00" gives
        // "09:30", matched against the hour and minute fields joined with a colon.
        assertEquals(row.getPunchInTime().substring(11, 16),
                text(second, R.id.tvPunchInHour) + ":" + text(second, R.id.tvPunchInMinute));
        // "--" shows that there is no punch out yet.
        assertEquals("--", text(second, R.id.tvPunchOutHour));

        // The same path a second time now records the punch out.
        punch(home);
        waitFor(() -> text(home.get(), R.id.tvPunchButton).equals("Complete"));
        // After both punches the button reads Complete and can no longer be tapped.
        assertFalse(home.get().findViewById(R.id.tvPunchButton).isEnabled());
        assertNotNull(today(2).getPunchOutImageUrl());
    }

    private static AttendanceEntity today(int userId) {
        // Queried through db(), on its own thread, as the app runs its Room calls.
        return db(() -> database().attendanceDao().getTodayAttendanceDirect(userId, LocalDate.now().toString()));
    }

    /**
     * Stores user id 1 with the given branch and a 300 m radius; null coordinates give a user with
     * no branch.
     */
    private static void storeUser(String branchLat, String branchLng) {
        UserEntity user = new UserEntity();
        user.setId(1);
        user.setName("Asha Verma");
        user.setBranchLat(branchLat);
        user.setBranchLng(branchLng);
        user.setAttendanceRadiusMeter(300);
        db(() -> database().userDao().insertUser(user));
    }

    /** Shown again, as on the way back from Capture, Attendance reloads today's punches. */
    @Test
    public void attendanceShowsTheNewPunchWhenShownAgain() {
        grantLocation();
        storeUser("28.6139", "77.2090");
        ActivityController<Attendance> screen = Robolectric.buildActivity(Attendance.class).setup();
        // The first load finishes with no row, so a later "Punch Out" can only come from the
        // reload on resume.
        settle();
        AttendanceEntity row = new AttendanceEntity();
        row.setUserId(1);
        row.setDate(LocalDate.now().toString());
        row.setPunchInTime(LocalDate.now() + " 09:30:00");
        db(() -> database().attendanceDao().insertAttendance(row));
        // Pause and resume stand for the return from Capture.
        screen.pause().resume();
        waitFor(() -> text(screen.get(), R.id.tvPunchButton).equals("Punch Out"));
        assertEquals("09", text(screen.get(), R.id.tvPunchInHour));
    }

    /** The five-second location ticks leave no worker threads behind. */
    @Test
    public void locationTicksLeaveNoThreadsBehind() {
        grantLocation();
        storeUser("28.6139", "77.2090");
        start(Attendance.class);
        waitFor(() -> MapStub.last() != null && MapStub.last().marker("Branch (") != null);
        settle();
        // Threads from java.util.concurrent's default thread factory are named "pool-…", so this
        // counts executor workers before the ticks.
        long before = workers();
        for (int i = 0; i < 5; i++) {
            // Advances the main looper's clock by one five-second tick, five times in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            settle();
        }
        // The count may drop only after the workers end, so it is waited for rather than asserted
        // at once.
        waitFor(() -> workers() <= before);
    }

    private static long workers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    /** Outside the user's radius warns and opens nothing (inside opens Capture, as above); with no branch there is no check. */
    @Test
    public void radiusCheckDecidesWhetherCaptureOpens() {
        grantLocation();
        storeUser("28.6139", "77.2090");
        FusedLocationStub.setLocation(BRANCH_LAT + 0.004, BRANCH_LNG);   // about 440 m north
        Attendance far = start(Attendance.class);
        waitFor(() -> MapStub.last() != null && MapStub.last().marker("Branch (") != null);
        List<ShadowMediaPlayer> alerts = new ArrayList<>();
        // Records every MediaPlayer created from here on, so alerts.get(0) is the one the tap
        // plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alerts.add(shadow));
        far.findViewById(R.id.tvPunchButton).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You are outside the allowed radius of (300m)", ShadowToast.getTextOfLatestToast());
        assertEquals(R.raw.distance_alert_sound, alerts.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, alerts.get(0).getState());
        settle();
        // settle() first lets any late start show up before no activity is asserted.
        assertNull(shadowOf(far).getNextStartedActivity());

        // With no branch there is nothing to measure, so the same tap opens Capture.
        storeUser(null, null);
        Attendance noBranch = start(Attendance.class);
        waitFor(() -> MapStub.last() != null && MapStub.last().marker("Your Location") != null);
        noBranch.findViewById(R.id.tvPunchButton).performClick();
        assertEquals(Capture.class.getName(), nextStarted(noBranch).getComponent().getClassName());
    }
}
