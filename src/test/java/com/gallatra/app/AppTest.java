package com.gallatra.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.location.LocationRepository;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.ui.Login;
import com.gallatra.app.ui.MainActivity;
import com.gallatra.app.utils.PreferenceManager;
import com.gallatra.stubs.FusedLocationStub;
import com.gallatra.stubs.Host;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: a fresh app per test on the host stand-in, and ways to drive its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startHost() throws Exception {
        // The app's singletons outlive a test in Robolectric's sandbox; each test starts a fresh app.
        reset(AppDatabase.class, "INSTANCE");
        reset(LocationRepository.class, "instance");
        reset(PreferenceManager.class, "prefs");
        PreferenceManager.init(RuntimeEnvironment.getApplication());
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Host.start(RuntimeEnvironment.getApplication());
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    // ---------- waiting ----------

    /** Runs the main looper until the condition holds, letting network and database threads answer. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            sleep();
        }
        fail("condition not met within 10 s");
    }

    /** Lets pending work finish when there is nothing to wait for. */
    protected static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the steps with the app pointed at a local server that takes connections and never answers. */
    protected static void unanswered(Runnable steps) throws Exception {
        String stub = System.getProperty("gallatra.stub.url");
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("gallatra.stub.url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            steps.run();
        } finally {
            System.setProperty("gallatra.stub.url", stub);
        }
        // Closed, the server drops the calls left waiting on it; their answers come within this test.
        Dispatcher calls = ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher();
        waitFor(() -> calls.runningCallsCount() == 0);
        settle();
    }

    // ---------- screens ----------

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that the given one starts next, waiting for it. */
    protected static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Taps the button, then turns the phone while its progress dialog shows: the old screen's dialog closes. */
    protected static void turnWhileWaiting(ActivityController<?> screen, int button) {
        screen.get().findViewById(button).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        screen.recreate();
        assertFalse(waiting.isShowing());
    }

    /** Logs in through the Login screen as a user would; returns the screen after it. */
    protected static Intent login(String email, String password) {
        Login login = start(Login.class);
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.login_button).performClick();
        Intent next = nextStarted(login);
        assertNotNull(next);
        return next;
    }

    /** Logs in as Asha, the seeded user with attendance, leave, wallet, orders and visits. */
    protected static Intent loginAsha() {
        return login("asha@example.com", "asha123");
    }

    /** The app may use the device's location, which is at the head office. */
    protected static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        FusedLocationStub.setLocation(28.6139, 77.2090);
    }

    /** Asha's dashboard, opened by logging in, with the location allowed. */
    protected static MainActivity dashboard() {
        grantLocation();
        return start(MainActivity.class, loginAsha());
    }

    // ---------- views ----------

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static int number(Activity a, int id) {
        return Integer.parseInt(text(a, id));
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the button and returns the toast that answers it. */
    protected static String submit(Activity a, int button) {
        ShadowToast.reset();
        a.findViewById(button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the item with this text in the list dialog shown last. */
    protected static void choose(String item) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView()
                : ((androidx.appcompat.app.AlertDialog) d).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail(item + " is not offered");
    }

    /** Taps the date field and sets yyyy-MM-dd in the date picker it opens. */
    protected static void pickDate(Activity a, int field, String date) {
        a.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] p = date.split("-");
        picker.updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(date, text(a, field));
    }

    /** Taps the button that opens the month dialog and turns its two wheels to the month. */
    protected static void pickMonth(Activity a, int button, YearMonth month) {
        a.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.monthPicker)).setValue(month.getMonthValue() - 1);
        ((NumberPicker) dialog.findViewById(R.id.yearPicker)).setValue(month.getYear());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every row of a list as the adapter binds it, including those off screen. */
    @SuppressWarnings("unchecked")
    protected static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** Every text shown under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The shown row (a direct child of the list) that has the text, waiting for it. */
    protected static View row(ViewGroup list, String text) {
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    // ---------- data ----------

    /** The backend's raw JSON answer to a GET, as the app's client fetches it. */
    protected static JsonObject json(String path) throws Exception {
        return JsonParser.parseString(new String(bytes(ApiClient.getClient().baseUrl() + path))).getAsJsonObject();
    }

    protected static byte[] bytes(String url) throws Exception {
        try (ResponseBody body = ApiClient.getClient().callFactory()
                .newCall(new Request.Builder().url(url).build()).execute().body()) {
            return body.bytes();
        }
    }

    protected static AppDatabase database() {
        return AppDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs a Room call off the main thread, as the app does, and returns its result. */
    protected static <T> T db(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static void db(Runnable calls) {
        db(() -> {
            calls.run();
            return null;
        });
    }
}
