/*
 * Tests the Login screen. Empty email and then empty password each set an error on their field and
 * start nothing. Valid credentials start MainActivity, show a toast, and store the token, user id
 * and user row. A wrong password and an inactive account give different toasts and leave the token
 * empty. refusedLogin types the credentials, clicks, waits for a new toast, checks that no
 * activity was started, and returns the toast's text.
 */
package com.gallatra.app;

import android.content.Intent;
import android.widget.EditText;

import com.gallatra.app.ui.Login;
import com.gallatra.app.ui.MainActivity;
import com.gallatra.app.utils.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Logging in, and the answers the Login screen tells apart. */
public class LoginTest extends AppTest {

    @Test
    public void loginChecksTheFieldsThenOpensTheDashboard() {
        Login login = start(Login.class);
        EditText email = login.findViewById(R.id.etEmail);
        EditText password = login.findViewById(R.id.etPassword);
        // Both fields are empty, so only the email error is expected at this click.
        login.findViewById(R.id.login_button).performClick();
        assertEquals("Please enter email", String.valueOf(email.getError()));
        email.setText("asha@example.com");
        login.findViewById(R.id.login_button).performClick();
        assertEquals("Please enter password", String.valueOf(password.getError()));
        assertNull(shadowOf(login).getNextStartedActivity());

        // The password is typed with surrounding spaces and the login still succeeds.
        password.setText(" asha123 ");
        login.findViewById(R.id.login_button).performClick();
        Intent next = nextStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getToken().isEmpty());
        assertEquals(1, PreferenceManager.getUserId());
        // db runs the DAO read, returning the user row stored by the login.
        assertEquals("Asha Verma", db(() -> database().userDao().getUser()).getName());
    }

    // ---------- rules ----------

    @Test
    public void aWrongPasswordAndAnInactiveAccountAreToldApart() {
        assertEquals("Invalid email or password", refusedLogin("asha@example.com", "asha124"));
        assertEquals("Your account is inactive. Please contact admin.", refusedLogin("mohan@example.com", "mohan123"));
        // After both refusals no token has been stored.
        assertEquals("", PreferenceManager.getToken());
    }

    private static String refusedLogin(String email, String password) {
        Login login = start(Login.class);
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, password);
        // The toast count is taken before the click, so the wait ends only on a toast from this
        // attempt.
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertNull(shadowOf(login).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }
}
