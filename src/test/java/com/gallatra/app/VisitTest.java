/*
 * Drives the Visit and VisitHistory screens through Robolectric against the backend host. The
 * tests cover a full check-in, check-out and submit, the refusals until both steps have a
 * location, and the today, month and total counters. Each photo step is answered by writing a
 * small JPEG where the camera intent asked for it and returning RESULT_OK. Counters are read only
 * after the server list has loaded and settled. Rows inserted straight into Room test the counting
 * without a login.
 */
package com.gallatra.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.room.VisitEntity;
import com.gallatra.app.ui.Visit;
import com.gallatra.app.ui.VisitHistory;
import com.gallatra.stubs.FusedLocationStub;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording a visit, and the visit history with its counts. */
public class VisitTest extends AppTest {

    @Test
    public void visitChecksInAndOutAndIsSubmittedToTheHistory() throws Exception {
        // Counts are taken before recording, so the test checks that each count grows by one
        // rather than checking fixed numbers.
        loginAsha();
        int[] before = visitCounts(start(VisitHistory.class));
        grantLocation();
        // Moves the device away from the grantLocation default, so the check-in and check-out
        // labels must show these coordinates.
        FusedLocationStub.setLocation(28.6315, 77.2167);   // at the counter

        Visit visit = start(Visit.class);
        // nanoTime makes the title unique, so row() finds this visit and not one left by another
        // run.
        String title = "Visit " + System.nanoTime();
        type(visit, R.id.etTitle, title);
        photo(visit, R.id.btnCheckIn);
        // The location arrives after the photo result, so the test waits for the label to end with
        // a newline and "lat,lng".
        waitFor(() -> text(visit, R.id.tvCheckIn).endsWith("\n28.6315,77.2167"));
        photo(visit, R.id.btnCheckOut);
        waitFor(() -> text(visit, R.id.tvCheckOut).endsWith("\n28.6315,77.2167"));
        // Both steps run within seconds, so the duration reads hh:mm:ss with zero hours and
        // minutes.
        assertTrue(text(visit, R.id.tvDuration).matches("00:00:\\d\\d"));

        visit.findViewById(R.id.btnSubmit).performClick();
        // The screen finishes itself once the submit is answered, and only then is the toast read.
        waitFor(visit::isFinishing);
        assertEquals("Visit submitted", ShadowToast.getTextOfLatestToast());

        VisitHistory history = start(VisitHistory.class);
        int[] after = visitCounts(history);
        // The counts are compared as strings so that one failure message shows all three numbers.
        assertEquals(Arrays.toString(new int[]{before[0] + 1, before[1] + 1, before[2] + 1}), Arrays.toString(after));
        assertTrue(texts(row(history.findViewById(R.id.recyclerVisits), title)).contains("28.6315,77.2167"));
    }

    @Test
    public void visitHistoryListsVisitsWithTheirCounts() {
        loginAsha();
        VisitHistory history = start(VisitHistory.class);
        int[] counts = visitCounts(history);
        // The seeded visit of yesterday counts in the total but not today.
        assertTrue(counts[0] < counts[2]);
        // The total equals the adapter size, so each listed visit is counted once.
        assertEquals(counts[2], ((RecyclerView) history.findViewById(R.id.recyclerVisits)).getAdapter().getItemCount());
        // Built the way a row formats the seeded time: 11:05 yesterday gives the short day name,
        // "11:05 AM", then the day as dd-MM-yyyy.
        String yesterday = LocalDate.now().minusDays(1).atTime(11, 5).format(DateTimeFormatter.ofPattern("EEE hh:mm a dd-MM-yyyy"));
        assertTrue(texts(row(history.findViewById(R.id.recyclerVisits), "Sharma General Store"))
                .containsAll(Arrays.asList("Connaught Place, New Delhi", yesterday)));
    }

    @Test
    public void visitIsRefusedUntilCheckedInWithALocationAndCheckedOut() throws Exception {
        // Without the location permission the photo alone does not check in.
        Visit visit = start(Visit.class);
        photo(visit, R.id.btnCheckIn);
        // Without the permission there is no location, so the screen toasts and leaves the
        // check-in label empty.
        waitFor(() -> "Location not available yet!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(visit, R.id.tvCheckIn));
        assertEquals("Please check in and check out first", submit(visit, R.id.btnSubmit));

        // Either step alone is not a visit.
        grantLocation();
        // Each pass uses a fresh screen, so exactly one of the two steps is done.
        for (int step : new int[] {R.id.btnCheckIn, R.id.btnCheckOut}) {
            Visit half = start(Visit.class);
            photo(half, step);
            // Waits for the label that belongs to the step just taken.
            waitFor(() -> !text(half, step == R.id.btnCheckIn ? R.id.tvCheckIn : R.id.tvCheckOut).isEmpty());
            // No duration is shown until both times exist.
            assertEquals("", text(half, R.id.tvDuration));
            assertEquals("Please check in and check out first", submit(half, R.id.btnSubmit));
            // A refused submit keeps the screen open.
            assertFalse(half.isFinishing());
        }
    }

    @Test
    public void visitCountsGoByTheVisitDate() {
        String today = LocalDate.now().toString();
        // The 1st of this month, or the 2nd when today is the 1st, so this date is never today.
        String otherDayThisMonth = today.substring(0, 8) + (today.endsWith("-01") ? "02" : "01");
        // The same month and day one year earlier; substring(4) keeps "-MM-dd".
        String lastYear = (Integer.parseInt(today.substring(0, 4)) - 1) + today.substring(4);
        // Expected counts: total 4, today 1 (visit 1), month 2 (visits 1 and 2); visit 4 has no
        // time and counts only in the total.
        db(() -> database().visitDao().insertAll(Arrays.asList(visit(1, today + " 09:00:00"),
                visit(2, otherDayThisMonth + " 09:00:00"), visit(3, lastYear + " 09:00:00"), visit(4, null))));
        // Not logged in: the stored visits alone are shown and counted.
        VisitHistory history = start(VisitHistory.class);
        // Waits on the total because the rows are loaded from Room off the main thread.
        waitFor(() -> "4".equals(text(history, R.id.txtTotalVisit)));
        assertEquals(1, number(history, R.id.txtTodayVisit));
        assertEquals(2, number(history, R.id.txtMonthVisit));
    }

    /**
     * Only id and visited_time are set; every other field keeps its Java default.
     */
    private static VisitEntity visit(int id, String time) {
        VisitEntity v = new VisitEntity();
        v.id = id;
        v.visited_time = time;
        return v;
    }

    /** Today's, this month's and total visits once the server's list is shown. */
    private static int[] visitCounts(VisitHistory history) {
        RecyclerView list = history.findViewById(R.id.recyclerVisits);
        // Waits for both rows and a non-zero total, and settle() lets any later update land before
        // the numbers are read.
        waitFor(() -> list.getAdapter().getItemCount() > 0 && !"0".equals(text(history, R.id.txtTotalVisit)));
        settle();
        // Returned in the order today, month, total.
        return new int[]{number(history, R.id.txtTodayVisit), number(history, R.id.txtMonthVisit), number(history, R.id.txtTotalVisit)};
    }

    /** Taps the button and answers the camera as Android would: a small photo at EXTRA_OUTPUT. */
    private static void photo(Visit visit, int button) throws Exception {
        visit.findViewById(button).performClick();
        // The click only starts the capture intent, which Robolectric records instead of opening a
        // camera.
        Intent camera = shadowOf(visit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The Uri the app supplies for the camera to write to.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app's FileProvider shares the file by its name under the app's external files.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(visit.getExternalFilesDir(null), output.getLastPathSegment()));
        // Returns RESULT_OK with no data intent, as a camera does when EXTRA_OUTPUT is given, so
        // the app reads the photo from its own file.
        shadowOf(visit).receiveResult(camera, Activity.RESULT_OK, null);
    }
}
