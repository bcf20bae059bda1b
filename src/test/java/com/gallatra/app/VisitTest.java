package com.gallatra.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.VisitEntity;
import com.gallatra.app.ui.Visit;
import com.gallatra.app.ui.VisitHistory;
import com.gallatra.stubs.FusedLocationStub;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

import static com.gallatra.app.OrderTest.db;
import static com.gallatra.app.SalesTest.loginAsha;
import static com.gallatra.app.SalesTest.number;
import static com.gallatra.app.SalesTest.row;
import static com.gallatra.app.SalesTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 25 and 26: recording a visit, and the visit history with its counts. */
public class VisitTest extends AppTest {

    @Test
    public void visitChecksInAndOutAndIsSubmittedToTheHistory() throws Exception {
        loginAsha();
        int[] before = visitCounts(start(VisitHistory.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FusedLocationStub.setLocation(28.6315, 77.2167);

        Visit visit = start(Visit.class);
        String title = "Visit " + System.nanoTime();
        ((EditText) visit.findViewById(R.id.etTitle)).setText(title);
        photo(visit, R.id.btnCheckIn);
        waitFor(() -> text(visit, R.id.tvCheckIn).endsWith("\n28.6315,77.2167"));
        photo(visit, R.id.btnCheckOut);
        waitFor(() -> text(visit, R.id.tvCheckOut).endsWith("\n28.6315,77.2167"));
        assertTrue(text(visit, R.id.tvDuration).matches("00:00:0\\d"));

        visit.findViewById(R.id.btnSubmit).performClick();
        waitFor(visit::isFinishing);
        assertEquals("Visit submitted", ShadowToast.getTextOfLatestToast());

        VisitHistory history = start(VisitHistory.class);
        int[] after = visitCounts(history);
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
        assertEquals(counts[2], ((RecyclerView) history.findViewById(R.id.recyclerVisits)).getAdapter().getItemCount());
        String yesterday = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 86_400_000L));
        assertTrue(texts(row(history.findViewById(R.id.recyclerVisits), "Sharma General Store"))
                .containsAll(Arrays.asList("Connaught Place, New Delhi", new SimpleDateFormat("EEE", Locale.getDefault())
                        .format(new Date(System.currentTimeMillis() - 86_400_000L)) + " 11:05 AM " + yesterday)));
    }

    @Test
    public void visitIsRefusedUntilCheckedInWithALocationAndCheckedOut() throws Exception {
        Visit visit = start(Visit.class);
        visit.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please check in and check out first", ShadowToast.getTextOfLatestToast());
        visit.findViewById(R.id.btnCheckOut).performClick();
        assertEquals("Please check in first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(visit).getNextStartedActivity());

        // Without the location permission the photo alone does not check in.
        photo(visit, R.id.btnCheckIn);
        waitFor(() -> "Location not available yet!".equals(ShadowToast.getTextOfLatestToast()));
        visit.findViewById(R.id.btnCheckOut).performClick();
        assertEquals("Please check in first", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FusedLocationStub.setLocation(28.6, 77.2);
        photo(visit, R.id.btnCheckIn);
        waitFor(() -> !text(visit, R.id.tvCheckIn).isEmpty());
        visit.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please check in and check out first", ShadowToast.getTextOfLatestToast());
        assertTrue(!visit.isFinishing());
    }

    @Test
    public void visitCountsGoByTheVisitDate() {
        Date now = new Date();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        String otherDayThisMonth = today.substring(0, 8) + (today.endsWith("-01") ? "02" : "01");
        String lastYear = (Integer.parseInt(today.substring(0, 4)) - 1) + today.substring(4);
        db(() -> {
            AppDatabase.getInstance(RuntimeEnvironment.getApplication()).visitDao().insertAll(Arrays.asList(
                    visit(1, today + " 09:00:00"), visit(2, otherDayThisMonth + " 09:00:00"),
                    visit(3, lastYear + " 09:00:00"), visit(4, null)));
            return null;
        });
        // Not logged in: the stored visits alone are shown and counted.
        VisitHistory history = start(VisitHistory.class);
        waitFor(() -> "4".equals(text(history, R.id.txtTotalVisit)));
        assertEquals(1, number(history, R.id.txtTodayVisit));
        assertEquals(2, number(history, R.id.txtMonthVisit));
    }

    private static VisitEntity visit(int id, String time) {
        VisitEntity v = new VisitEntity();
        v.id = id;
        v.visited_time = time;
        return v;
    }

    /** Today's, this month's and total visits once the server's list is shown. */
    private static int[] visitCounts(VisitHistory history) {
        RecyclerView list = history.findViewById(R.id.recyclerVisits);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && !"0".equals(text(history, R.id.txtTotalVisit)));
        settle();
        return new int[]{number(history, R.id.txtTodayVisit), number(history, R.id.txtMonthVisit), number(history, R.id.txtTotalVisit)};
    }

    /** Taps the button and answers the camera as Android would: a small photo at EXTRA_OUTPUT. */
    private static void photo(Visit visit, int button) throws Exception {
        visit.findViewById(button).performClick();
        Intent camera = shadowOf(visit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app's FileProvider shares the file by its name under the app's external files.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(visit.getExternalFilesDir(null), output.getLastPathSegment()));
        shadowOf(visit).receiveResult(camera, Activity.RESULT_OK, null);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
