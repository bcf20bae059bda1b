/*
 * Opens each static screen, searches its whole view tree for its title, and then leaves it through
 * the back icon or the system back, checking that it is finishing. A second test starts Menu and
 * clicks each entry in turn. It compares the class of each started intent with the expected
 * screen, and finally leaves Menu through its back icon.
 */
package com.gallatra.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatra.app.ui.About;
import com.gallatra.app.ui.Contact;
import com.gallatra.app.ui.Document;
import com.gallatra.app.ui.ForgotPassword;
import com.gallatra.app.ui.MainActivity;
import com.gallatra.app.ui.Menu;
import com.gallatra.app.ui.Order;
import com.gallatra.app.ui.PrivacyPolicy;
import com.gallatra.app.ui.Reminder;
import com.gallatra.app.ui.Report;
import com.gallatra.app.ui.Score;
import com.gallatra.app.ui.Security;
import com.gallatra.app.ui.Settings;
import com.gallatra.app.ui.TermsAndCondition;
import com.gallatra.app.ui.UserManual;
import com.gallatra.app.ui.Warning;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The static screens open and go back; each Menu entry opens its screen. */
public class ScreensTest extends AppTest {

    /**
     * Depth-first search for a shown TextView whose whole text equals the title. A hidden view or
     * a partial match does not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void staticScreensShowTheirTitleAndGoBack() {
        // Each row pairs an activity class with the exact title text it must show.
        Object[][] screens = {
                {About.class, "About"}, {Contact.class, "Contact Us"}, {PrivacyPolicy.class, "Privacy Policy"},
                {TermsAndCondition.class, "Terms and Conditions"}, {Document.class, "Documents"},
                {Score.class, "Score"}, {UserManual.class, "User Manual"}, {Reminder.class, "Reminder"},
                {Order.class, "Orders"}, {Security.class, "Security"}, {Warning.class, "Developer Options"},
                {ForgotPassword.class, "Forgot Password"}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = start((Class<? extends Activity>) screen[0]);
            String name = activity.getClass().getSimpleName();
            assertTrue(name, shows(activity.getWindow().getDecorView(), (String) screen[1]));
            // Screens without a backIcon view are left through onBackPressed, so both ways out
            // must end with the screen finishing.
            View back = activity.findViewById(R.id.backIcon);
            if (back != null) {
                back.performClick();
            } else {
                activity.onBackPressed();
            }
            assertTrue(name, activity.isFinishing());
        }
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        Object[][] entries = {
                {R.id.about_menu, About.class}, {R.id.contact_menu, Contact.class},
                {R.id.privacy_menu, PrivacyPolicy.class}, {R.id.terms_menu, TermsAndCondition.class},
                {R.id.user_manual_menu, UserManual.class}, {R.id.settings_menu, Settings.class},
                {R.id.dash_nav_home, MainActivity.class}, {R.id.dash_nav_calendar, Report.class}};
        Menu menu = start(Menu.class);
        for (Object[] entry : entries) {
            // Each click starts exactly one activity, and getNextStartedActivity consumes it, so
            // each check sees only the launch from its own entry.
            menu.findViewById((Integer) entry[0]).performClick();
            assertEquals(((Class<?>) entry[1]).getName(),
                    shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        menu.findViewById(R.id.backIcon).performClick();
        assertTrue(menu.isFinishing());
    }
}
