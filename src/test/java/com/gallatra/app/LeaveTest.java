package com.gallatra.app;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.network.ApiClient;
import com.gallatra.app.ui.Leave;
import com.gallatra.app.ui.LeaveHistory;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 and 10: applying for leave, and the leave history with its counts. */
public class LeaveTest extends AppTest {

    @Test
    public void applyForLeaveWithAndWithoutAnAttachment() throws Exception {
        login("asha@example.com", "asha123");
        byte[] note = "doctor's note".getBytes();
        applyForLeave("Sick Leave", "2027-01-04", "2027-01-05", "Flu", picked("note.txt", note));
        applyForLeave("Casual Leave", "2027-01-11", "2027-01-11", "", null);

        JsonArray leaves = json("leave-requests-by-user/1").getAsJsonArray("data");
        JsonObject without = leaves.get(0).getAsJsonObject(), with = leaves.get(1).getAsJsonObject();
        assertEquals("Casual Leave|2027-01-11|2027-01-11||pending|N/A", row(without));
        assertFalse(without.has("attachment"));
        assertEquals("Sick Leave|2027-01-04|2027-01-05|Flu|pending|N/A", row(with));
        assertArrayEquals(note, bytes(with.get("attachment").getAsString()));
    }

    @Test
    public void leaveHistoryShowsEachRequestAndTheCounts() throws Exception {
        login("asha@example.com", "asha123");
        Leave leave = start(Leave.class);
        leave.findViewById(R.id.leave_history_button).performClick();
        LeaveHistory history = start(LeaveHistory.class, nextStarted(leave));
        JsonObject server = json("leave-requests-by-user/1");
        JsonArray data = server.getAsJsonArray("data");
        RecyclerView list = history.findViewById(R.id.leaveRecycler);
        waitFor(() -> list.getAdapter().getItemCount() == data.size()
                && !text(history, R.id.countApproved).equals("0"));

        List<String> shown = new ArrayList<>();
        for (View card : rows(list)) {
            shown.add(text(card, R.id.leaveTitle) + "|" + text(card, R.id.leaveDate) + "|"
                    + text(card, R.id.leaveDescription) + "|" + text(card, R.id.leaveStatus) + "|" + text(card, R.id.leaveRemark));
        }
        List<String> expected = new ArrayList<>();
        for (JsonElement e : data) {
            JsonObject l = e.getAsJsonObject();
            expected.add(l.get("title").getAsString() + "|" + l.get("date_from").getAsString() + " to "
                    + l.get("date_to").getAsString() + "|" + l.get("description").getAsString() + "|"
                    + l.get("status").getAsString() + "|" + l.get("remark").getAsString());
        }
        assertEquals(expected, shown);
        assertTrue(shown.contains("Sick Leave|" + daysAgo(6) + " to " + daysAgo(6) + "|Fever|approved|Get well soon"));
        JsonObject counts = server.getAsJsonObject("counts");
        assertEquals(counts.get("pending").getAsString(), text(history, R.id.countPending));
        assertEquals(counts.get("approved").getAsString(), text(history, R.id.countApproved));
        assertEquals(counts.get("reject").getAsString(), text(history, R.id.countRejected));
    }

    // ---------- rules ----------

    @Test
    public void theLeaveFormRefusesMissingUserTypeOrDates() throws Exception {
        int before = json("leave-requests-by-user/1").getAsJsonArray("data").size();
        Leave leave = start(Leave.class);
        settle();
        assertEquals("User not found", submit(leave));

        login("asha@example.com", "asha123");
        leave = start(Leave.class);
        settle();
        assertEquals("Please select a leave type", submit(leave));
        chooseLeaveType(leave, "Earned Leave");
        pickDate(leave, R.id.dateFrom, "2027-02-01");
        assertEquals("Please fill required fields", submit(leave));
        assertFalse(leave.isFinishing());
        assertEquals(before, json("leave-requests-by-user/1").getAsJsonArray("data").size());
    }

    /** The counts on the leave form are the numbers of requests in each status, and a new one is pending. */
    @Test
    public void theCountsFollowTheStatusOfEachRequest() throws Exception {
        login("asha@example.com", "asha123");
        int[] before = counts(start(Leave.class));
        int[] byStatus = new int[3];
        for (JsonElement e : json("leave-requests-by-user/1").getAsJsonArray("data")) {
            String s = e.getAsJsonObject().get("status").getAsString();
            byStatus[s.equals("pending") ? 0 : s.equals("approved") ? 1 : 2]++;
        }
        assertArrayEquals(byStatus, before);
        assertTrue(before[1] > 0 && before[2] > 0);

        applyForLeave("Earned Leave", "2027-03-01", "2027-03-03", "Wedding", null);
        assertArrayEquals(new int[] {before[0] + 1, before[1], before[2]}, counts(start(Leave.class)));
    }

    private static int[] counts(Leave leave) {
        waitFor(() -> !text(leave, R.id.countApproved).equals("0"));
        return new int[] {Integer.parseInt(text(leave, R.id.countPending)),
                Integer.parseInt(text(leave, R.id.countApproved)), Integer.parseInt(text(leave, R.id.countRejected))};
    }

    // ---------- driving the form ----------

    private static void applyForLeave(String type, String from, String to, String reason, Uri file) {
        Leave leave = start(Leave.class);
        chooseLeaveType(leave, type);
        pickDate(leave, R.id.dateFrom, from);
        pickDate(leave, R.id.dateTo, to);
        ((EditText) leave.findViewById(R.id.leaveDescription)).setText(reason);
        if (file != null) {
            leave.findViewById(R.id.attachmentTv).performClick();
            Intent chooser = shadowOf(leave).getNextStartedActivity();
            Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(leave).receiveResult(chooser, Leave.RESULT_OK, new Intent().setData(file));
            assertEquals("note.txt", text(leave, R.id.attachmentTv));
        }
        assertEquals("Leave request submitted", submit(leave));
        assertTrue(leave.isFinishing());
    }

    private static void chooseLeaveType(Leave leave, String type) {
        waitFor(() -> {
            leave.findViewById(R.id.leaveTitle).performClick();
            return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        choose(type);
        assertEquals(type, text(leave, R.id.leaveTitle));
    }

    /** Submits and returns the toast that answers it. */
    private static String submit(Leave leave) {
        ShadowToast.reset();
        leave.findViewById(R.id.submitLeaveBtn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String row(JsonObject l) {
        return l.get("title").getAsString() + "|" + l.get("date_from").getAsString() + "|" + l.get("date_to").getAsString()
                + "|" + l.get("description").getAsString() + "|" + l.get("status").getAsString() + "|" + l.get("remark").getAsString();
    }

    private static String daysAgo(int days) {
        return java.time.LocalDate.now().minusDays(days).toString();
    }

    // ---------- shared with the other screens' tests ----------

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the item with this text in the list dialog shown last. */
    static void choose(String item) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail(item + " is not offered");
    }

    /** Taps the date field and sets yyyy-MM-dd in the date picker it opens. */
    static void pickDate(android.app.Activity a, int field, String date) {
        a.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] p = date.split("-");
        picker.updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(date, text(a, field));
    }

    /** Every row of a list as the adapter binds it, including those off screen. */
    @SuppressWarnings("unchecked")
    static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** The backend's raw JSON answer to a GET, as the app's client fetches it. */
    static JsonObject json(String path) throws Exception {
        return JsonParser.parseString(new String(bytes(ApiClient.getClient().baseUrl() + path))).getAsJsonObject();
    }

    static byte[] bytes(String url) throws Exception {
        try (ResponseBody body = ApiClient.getClient().callFactory()
                .newCall(new Request.Builder().url(url).build()).execute().body()) {
            return body.bytes();
        }
    }

    /**
     * What a gallery or file picker hands back: a media store content Uri for a file in shared
     * storage, answered by the media provider (display name, _data path, type, the bytes).
     */
    static Uri picked(String name, byte[] content) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MediaProvider.FILES.put(String.valueOf(MediaProvider.FILES.size() + 1), file);
        return Uri.parse("content://media/external/file/" + MediaProvider.FILES.size());
    }

    /** The media store's answers for the files a test put in shared storage. */
    public static class MediaProvider extends ContentProvider {
        static final Map<String, File> FILES = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File f = FILES.get(uri.getLastPathSegment());
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA});
            c.addRow(new Object[] {f.getName(), f.getPath()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return FILES.get(uri.getLastPathSegment()).getName().endsWith(".png") ? "image/png" : "text/plain";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(FILES.get(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
