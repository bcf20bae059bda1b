/*
 * Tests the leave form and leave history against the test server. It submits requests with and
 * without an attachment and reads them back from the leave-requests-by-user/1 JSON. It compares
 * the history cards and the status counts with that JSON, closes the progress dialog when the
 * phone turns mid-request, and checks the form's validation messages. applyForLeave fills the form
 * through chooseLeaveType and the shared pickDate, type and submit helpers. For an attachment it
 * answers the file chooser with a content Uri from MediaProvider.picked. counts and row flatten
 * screen text and JSON records into pipe-joined strings, so one assertEquals compares a whole
 * record.
 */
package com.gallatra.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.ui.Leave;
import com.gallatra.app.ui.LeaveHistory;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static com.gallatra.app.MediaProvider.picked;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Applying for leave, and the leave history with its counts. */
public class LeaveTest extends AppTest {

    @Test
    public void applyForLeaveWithAndWithoutAnAttachment() throws Exception {
        loginAsha();
        byte[] note = "doctor's note".getBytes();
        // picked writes the bytes to shared storage and returns a media Uri that MediaProvider
        // answers with the name note.txt.
        applyForLeave("Sick Leave", "2027-01-04", "2027-01-05", "Flu", picked("note.txt", note));
        applyForLeave("Casual Leave", "2027-01-11", "2027-01-11", "", null);

        JsonArray leaves = json("leave-requests-by-user/1").getAsJsonArray("data");
        // The two new requests head the list with the later one first, so index 0 is the casual
        // leave and index 1 the sick leave.
        JsonObject without = leaves.get(0).getAsJsonObject(), with = leaves.get(1).getAsJsonObject();
        // An empty reason is stored as an empty description, and a new request is pending with
        // remark N/A.
        assertEquals("Casual Leave|2027-01-11|2027-01-11||pending|N/A", row(without));
        assertFalse(without.has("attachment"));
        assertEquals("Sick Leave|2027-01-04|2027-01-05|Flu|pending|N/A", row(with));
        // The stored attachment, passed through bytes, must equal the exact bytes that were
        // picked.
        assertArrayEquals(note, bytes(with.get("attachment").getAsString()));
    }

    /** The leave form and the history it opens show the counts by status; the history lists each request. */
    @Test
    public void leaveHistoryShowsEachRequestAndTheCounts() throws Exception {
        loginAsha();
        JsonObject server = json("leave-requests-by-user/1"), c = server.getAsJsonObject("counts");
        // The server's pending, approved and reject counts, joined in the same order that
        // counts(screen) reads the three views.
        String counts = c.get("pending").getAsString() + "|" + c.get("approved").getAsString() + "|" + c.get("reject").getAsString();
        Leave leave = start(Leave.class);
        waitFor(() -> counts(leave).equals(counts));
        leave.findViewById(R.id.leave_history_button).performClick();
        // The history is started from the intent the form's button produced, so it gets whatever
        // extras the form put in it.
        LeaveHistory history = start(LeaveHistory.class, nextStarted(leave));
        JsonArray data = server.getAsJsonArray("data");
        RecyclerView list = history.findViewById(R.id.leaveRecycler);
        // Both the number of cards and the counts must match before the rows are read, as the list
        // and the counts may fill at different times.
        waitFor(() -> list.getAdapter().getItemCount() == data.size() && counts(history).equals(counts));

        List<String> shown = new ArrayList<>();
        for (View card : rows(list)) {
            shown.add(text(card, R.id.leaveTitle) + "|" + text(card, R.id.leaveDate) + "|"
                    + text(card, R.id.leaveDescription) + "|" + text(card, R.id.leaveStatus) + "|" + text(card, R.id.leaveRemark));
        }
        List<String> expected = new ArrayList<>();
        for (JsonElement e : data) {
            JsonObject l = e.getAsJsonObject();
            // Cards show the range as "<from> to <to>", so the expected text joins the two JSON
            // dates the same way.
            expected.add(l.get("title").getAsString() + "|" + l.get("date_from").getAsString() + " to "
                    + l.get("date_to").getAsString() + "|" + l.get("description").getAsString() + "|"
                    + l.get("status").getAsString() + "|" + l.get("remark").getAsString());
        }
        assertEquals(expected, shown);
        // The seeded approved request is dated six days before today, so its expected text is
        // built from LocalDate.now().
        String sixDaysAgo = LocalDate.now().minusDays(6).toString();
        assertTrue(shown.contains("Sick Leave|" + sixDaysAgo + " to " + sixDaysAgo + "|Fever|approved|Get well soon"));
    }

    /** Turning the phone while the request is still being sent closes the old form's progress dialog. */
    @Test
    public void turningThePhoneWhileSendingClosesTheDialog() throws Exception {
        loginAsha();
        ActivityController<Leave> form = Robolectric.buildActivity(Leave.class).setup();
        chooseLeaveType(form.get(), "Casual Leave");
        pickDate(form.get(), R.id.dateFrom, "2027-03-01");
        pickDate(form.get(), R.id.dateTo, "2027-03-01");
        unanswered(() -> turnWhileWaiting(form, R.id.submitLeaveBtn));
    }

    // ---------- rules ----------

    @Test
    public void theLeaveFormRefusesMissingUserTypeOrDates() throws Exception {
        // The size before the refused submits shows later that none of them stored a request.
        int before = json("leave-requests-by-user/1").getAsJsonArray("data").size();
        Leave leave = start(Leave.class);
        settle();
        // With nobody logged in, the form refuses before checking any field.
        assertEquals("User not found", submit(leave, R.id.submitLeaveBtn));

        loginAsha();
        leave = start(Leave.class);
        settle();
        // The leave type is checked before the dates.
        assertEquals("Please select a leave type", submit(leave, R.id.submitLeaveBtn));
        chooseLeaveType(leave, "Earned Leave");
        pickDate(leave, R.id.dateFrom, "2027-02-01");
        // A type and a start date without an end date give the general message, and the form stays
        // open.
        assertEquals("Please fill required fields", submit(leave, R.id.submitLeaveBtn));
        assertFalse(leave.isFinishing());
        assertEquals(before, json("leave-requests-by-user/1").getAsJsonArray("data").size());
    }

    // ---------- driving the form ----------

    private static void applyForLeave(String type, String from, String to, String reason, Uri file) {
        Leave leave = start(Leave.class);
        chooseLeaveType(leave, type);
        pickDate(leave, R.id.dateFrom, from);
        pickDate(leave, R.id.dateTo, to);
        type(leave, R.id.leaveDescription, reason);
        if (file != null) {
            leave.findViewById(R.id.attachmentTv).performClick();
            // The chooser wraps the real ACTION_GET_CONTENT intent in EXTRA_INTENT.
            Intent chooser = shadowOf(leave).getNextStartedActivity();
            Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            // receiveResult hands the picked Uri back to the form, which then shows the provider's
            // display name.
            shadowOf(leave).receiveResult(chooser, Leave.RESULT_OK, new Intent().setData(file));
            assertEquals("note.txt", text(leave, R.id.attachmentTv));
        }
        assertEquals("Leave request submitted", submit(leave, R.id.submitLeaveBtn));
        // A submit that succeeds finishes the form.
        assertTrue(leave.isFinishing());
    }

    private static void chooseLeaveType(Leave leave, String type) {
        // The click sits inside the condition, so it is repeated until a showing androidx
        // AlertDialog appears rather than tried once.
        waitFor(() -> {
            leave.findViewById(R.id.leaveTitle).performClick();
            return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        choose(type);
        assertEquals(type, text(leave, R.id.leaveTitle));
    }

    /** The pending, approved and rejected counts the screen shows. */
    private static String counts(android.app.Activity screen) {
        return text(screen, R.id.countPending) + "|" + text(screen, R.id.countApproved) + "|" + text(screen, R.id.countRejected);
    }

    /**
     * Field order matches the literal strings in the attachment test: title, from, to,
     * description, status, remark.
     */
    private static String row(JsonObject l) {
        return l.get("title").getAsString() + "|" + l.get("date_from").getAsString() + "|" + l.get("date_to").getAsString()
                + "|" + l.get("description").getAsString() + "|" + l.get("status").getAsString() + "|" + l.get("remark").getAsString();
    }
}
