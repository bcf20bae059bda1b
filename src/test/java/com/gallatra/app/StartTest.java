/*
 * Checks the start-up path. Splash opens Updates when the offered version is newer than the
 * installed 1.0 and otherwise opens the lock screen, whose lock status is stored in preferences.
 * Updates shows the release text and offers a download only when the version is newer. Each test
 * sets the offered version through AppSecurityStub, and it is reset after every test. Further
 * tests cover how versions compare, a screen recreated during the check, and the cached lock
 * holding when the check cannot be reached.
 */
package com.gallatra.app;

import android.app.Dialog;
import android.content.Intent;

import com.gallatra.app.ui.AppLock;
import com.gallatra.app.ui.Settings;
import com.gallatra.app.ui.Splash;
import com.gallatra.app.ui.Updates;
import com.gallatra.app.utils.PreferenceManager;
import com.gallatra.stubs.AppSecurityStub;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The start-up checks (update, then lock) and the Updates screen. */
public class StartTest extends AppTest {

    private static final String LOCK_MESSAGE =
            "This copy of the application is locked. Please contact the developer to unlock it.";

    @After
    public void offerTheDataVersion() {
        // Resetting to null after each test makes the next test see the data's own version again.
        AppSecurityStub.setUpdateVersion(null);
    }

    /**
     * Starts Splash and returns the class name of the activity it opened.
     */
    private static String splashNext() {
        return nextStarted(start(Splash.class)).getComponent().getClassName();
    }

    private static Updates updates(Intent intent) {
        Updates updates = start(Updates.class, intent);
        // The version text fills only after the check answers, so the screen is returned once it
        // is non-empty.
        waitFor(() -> !text(updates, R.id.tvVersion).isEmpty());
        return updates;
    }

    @Test
    public void splashOpensTheLockScreenOrUpdatesWhenNewer() {
        Intent next = nextStarted(start(Splash.class));
        assertEquals(AppLock.class.getName(), next.getComponent().getClassName());
        AppLock lock = start(AppLock.class, next);
        assertEquals("Application Access Restricted", text(lock, R.id.txtTitle));
        assertEquals(LOCK_MESSAGE, text(lock, R.id.txtMessage));

        // 1.1 is newer than the installed 1.0, so Splash opens Updates instead of the lock screen.
        AppSecurityStub.setUpdateVersion("1.1");
        assertEquals(Updates.class.getName(), splashNext());
    }

    @Test
    public void updatesShowsTheReleaseAndOffersItOnlyWhenNewer() {
        Settings settings = start(Settings.class);
        settings.findViewById(R.id.updates_menu).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(Updates.class.getName(), next.getComponent().getClassName());
        Updates updates = updates(next);
        assertEquals("Release 1.0", text(updates, R.id.tvHeading));
        assertEquals("Attendance with selfie and location, leave requests, orders and expenses.",
                text(updates, R.id.tvContent));
        assertEquals("Version: 1.0", text(updates, R.id.tvVersion));
        assertEquals("You are already updated", text(updates, R.id.tvDownloadText));
        updates.findViewById(R.id.btnDownload).performClick();
        // When already up to date, the button starts nothing.
        assertNull(shadowOf(updates).getNextStartedActivity());

        AppSecurityStub.setUpdateVersion("1.1");
        Updates newer = updates(new Intent(RuntimeEnvironment.getApplication(), Updates.class));
        assertEquals("Version: 1.1", text(newer, R.id.tvVersion));
        assertEquals("Update Now", text(newer, R.id.tvDownloadText));
        newer.findViewById(R.id.btnDownload).performClick();
        // For a newer version, the button opens the download page with ACTION_VIEW.
        Intent open = shadowOf(newer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://app-security.example/download/com.gallatra.app", open.getDataString());
    }

    /** Turning the phone while the check is still under way closes the old screen's progress dialog. */
    @Test
    public void turningThePhoneDuringTheCheckClosesItsDialog() throws Exception {
        unanswered(() -> {
            // setup creates and resumes the screen, whose progress dialog shows while the check
            // gets no answer. The dialog must be gone after recreate replaces that instance.
            ActivityController<Updates> screen = Robolectric.buildActivity(Updates.class).setup();
            Dialog checking = ShadowDialog.getLatestDialog();
            screen.recreate();
            assertFalse(checking.isShowing());
        });
    }

    // ---------- rules ----------

    @Test
    public void versionsCompareNumberByNumberOnEachPart() {
        // Offered versions against the installed "1.0": newer only when some part is greater ("1.1" is in the tests above).
        String[] newer = {"1.0.1", "2"};
        // Parts are compared as numbers from the left. "1.0.1" is newer because its third part 1
        // beats a missing 0, and "2" beats 1. "1" and "1.0.0" equal 1.0, and "0.9" loses on its
        // first part (0 < 1) before 9 is ever compared.
        String[] notNewer = {"1", "1.0.0", "0.9"};
        for (String[] group : new String[][]{newer, notNewer}) {
            for (String version : group) {
                AppSecurityStub.setUpdateVersion(version);
                boolean isNewer = group == newer;
                // A version that is not newer falls through to the lock status, which sends Splash
                // to AppLock.
                assertEquals(version, (isNewer ? Updates.class : AppLock.class).getName(), splashNext());
                Updates updates = updates(new Intent(RuntimeEnvironment.getApplication(), Updates.class));
                assertEquals(version, isNewer ? "Update Now" : "You are already updated",
                        text(updates, R.id.tvDownloadText));
            }
        }
    }

    @Test
    public void theLockIsCachedAndHoldsWhenTheCheckCannotBeReached() throws Exception {
        assertEquals(AppLock.class.getName(), splashNext());
        // The first run stores the lock status in preferences.
        assertEquals("lock", PreferenceManager.getAppLockStatus());

        String stub = System.getProperty("gallatra.stub.url");
        int closed;
        // Binding port 0 on loopback and closing it again yields a port with nothing listening, so
        // requests to it fail with a refused connection.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = free.getLocalPort();
        }
        // Points the check at that dead port, and the finally block restores the previous address.
        System.setProperty("gallatra.stub.url", "http://127.0.0.1:" + closed + "/");
        try {
            Intent next = nextStarted(start(Splash.class));
            // With the check unreachable, the cached lock still sends Splash to the lock screen
            // with its message.
            assertEquals(AppLock.class.getName(), next.getComponent().getClassName());
            assertEquals(LOCK_MESSAGE, text(start(AppLock.class, next), R.id.txtMessage));
        } finally {
            System.setProperty("gallatra.stub.url", stub);
        }
    }
}
