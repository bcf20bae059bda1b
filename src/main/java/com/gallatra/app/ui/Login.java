/*
 * Signs a user in with email and password and, on success, stores the session and profile locally
 * before opening the main screen. onCreate initialises the shared preference store, styles the
 * system bars, finds the views and attaches listeners. The login button validates both fields,
 * shows a blocking progress dialog and calls doLogin. Its callback dismisses the dialog, then
 * either turns the error body into a message or saves the token, user id, first role title and
 * employee code to preferences and the full profile to Room. MainActivity opens only after the
 * Room insert returns, so screens that read the stored user find it.
 */
package com.gallatra.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.gallatra.app.R;
import com.gallatra.app.model.LoginRequest;
import com.gallatra.app.model.LoginResponse;
import com.gallatra.app.network.ApiClient;
import com.gallatra.app.network.ApiService;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.room.UserEntity;
import com.gallatra.app.utils.PreferenceManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Login extends AppCompatActivity {

    private LinearLayout layoutLogin;
    private EditText etEmail, etPassword;
    private ImageView ivPasswordToggle;
    private TextView tvForgotPassword;

    /**
     * Records whether the password is currently shown as plain text; it starts false to match the
     * masked field and flips on every toggle.
     */
    private boolean isPasswordVisible = false;
    /**
     * Kept as a field so the asynchronous callbacks in doLogin can dismiss the dialog that the
     * click listener opened.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // ✅ Initialize SharedPreferences globally
        PreferenceManager.init(this);

        setupSystemUI();
        initViews();
        setupListeners();
    }

    // ================= SYSTEM UI =================

    private void setupSystemUI() {

        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.main),
                (v, insets) -> {
                    // Top and bottom padding follow the system bar heights; consuming the insets
                    // stops child views from padding for them again.
                    v.setPadding(0, insets.getSystemWindowInsetTop(), 0,
                            insets.getSystemWindowInsetBottom());
                    return insets.consumeSystemWindowInsets();
                });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.BackgroundColor));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.BackgroundColor));

        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    // ================= INITIALIZE =================

    private void initViews() {
        layoutLogin = findViewById(R.id.login_button);
        tvForgotPassword = findViewById(R.id.reset_password_nav_text);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        ivPasswordToggle = findViewById(R.id.ivPasswordToggle);
    }

    // ================= LISTENERS =================

    private void setupListeners() {

        ivPasswordToggle.setOnClickListener(v -> togglePasswordVisibility());

        layoutLogin.setOnClickListener(v -> {

            // Both inputs are trimmed, so text made only of spaces counts as empty and is rejected
            // below, and the trimmed values are what the server receives.
            String email = etEmail.getText().toString().trim();
            String password = etPassword.getText().toString().trim();

            // Validation stops at the first empty field, marks it with an error and moves focus
            // there, so a request is sent only when both fields are filled.
            if (TextUtils.isEmpty(email)) {
                etEmail.setError("Please enter email");
                etEmail.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(password)) {
                etPassword.setError("Please enter password");
                etPassword.requestFocus();
                return;
            }

            // The dialog is indeterminate and is closed in whichever callback fires, success or
            // failure.
            progressDialog = ProgressDialog.show(this, "", "Logging in...", true);

            doLogin(email, password);
        });

        tvForgotPassword.setOnClickListener(v -> Toast.makeText(this,
                "Please Contact Admin", Toast.LENGTH_SHORT).show());
    }

    private void togglePasswordVisibility() {

        // Example: from the starting hidden state, the first tap switches to the visible-password
        // type and the open eye icon; the second tap restores the masked type and the closed eye.
        if (isPasswordVisible) {
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ivPasswordToggle.setImageResource(R.drawable.close_eye_icon);
        } else {
            etPassword.setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ivPasswordToggle.setImageResource(R.drawable.open_eye_icon);
        }

        // Changing the input type moves the cursor, so it is put back after the last character and
        // the user keeps typing at the end.
        etPassword.setSelection(etPassword.getText().length());
        isPasswordVisible = !isPasswordVisible;
    }

    // ================= API CALL =================

    private void doLogin(String email, String password) {

        ApiService api = ApiClient.getClient().create(ApiService.class);

        api.login(new LoginRequest(email, password))
                .enqueue(new Callback<LoginResponse>() {

                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> res) {

                        // The dialog is closed before any branch runs so it never stays up after a
                        // reply; the checks guard against a dialog that is absent or already
                        // closed.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (res.isSuccessful() && res.body() != null) {

                            LoginResponse loginResponse = res.body();

                            // ✅ SAVE TO SHARED PREFERENCES
                            saveLoginData(loginResponse);

                            // ✅ SAVE TO ROOM DB
                            saveUserToRoom(loginResponse.getUser());

                        } else {

                            try {

                                // Reading the error body can throw, and the catch below turns that
                                // into the generic failure message; a missing body becomes an
                                // empty string and also ends in the generic message.
                                String errorBody = res.errorBody() != null
                                        ? res.errorBody().string()
                                        : "";

                                // The body is matched by substring and the inactive check runs
                                // first, so a body containing both phrases shows the
                                // inactive-account message.
                                if (errorBody.contains("inactive")) {
                                    Toast.makeText(
                                            Login.this,
                                            "Your account is inactive. Please contact admin.",
                                            Toast.LENGTH_LONG).show();
                                } else if (errorBody.contains("Invalid credentials")) {
                                    Toast.makeText(
                                            Login.this,
                                            "Invalid email or password",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(
                                            Login.this,
                                            "Login failed. Please try again.",
                                            Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception e) {
                                Toast.makeText(
                                        Login.this,
                                        "Login failed. Please try again.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // Network and conversion failures show the throwable's own message to the
                        // user after the dialog is closed.
                        Toast.makeText(
                                Login.this,
                                "Error: " + t.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // ================= SHARED PREF STORE =================

    private void saveLoginData(LoginResponse loginResponse) {

        // Arguments in order: the token, with null turned into an empty string; the user id; the
        // title of the first role, or an empty string when roles are null or empty; the employee
        // code, or an empty string when there is no employee record. Example: roles titled A and B
        // store A.
        PreferenceManager.saveLoginData(
                nvl(loginResponse.getToken()),
                loginResponse.getUser().getId(),
                loginResponse.getUser().getRoles() != null && !loginResponse.getUser().getRoles().isEmpty()
                        ? loginResponse.getUser().getRoles().get(0).getTitle()
                        : "",
                loginResponse.getUser().getEmployee() != null
                        ? nvl(loginResponse.getUser().getEmployee().getEmployee_code())
                        : "");
    }

    // ================= ROOM SAVE =================

    private void saveUserToRoom(LoginResponse.User user) {

        // With no user object the method returns before writing or navigating, so the screen stays
        // on login with the dialog already closed.
        if (user == null)
            return;

        UserEntity entity = new UserEntity();

        entity.setId(user.getId());
        entity.setName(nvl(user.getName()));
        entity.setEmail(nvl(user.getEmail()));
        entity.setNumber(nvl(user.getNumber()));
        entity.setAddress(nvl(user.getAddress()));
        entity.setDegination(nvl(user.getDegination()));
        entity.setEmergencyNumber(nvl(user.getEmergencyNumber()));

        // Image, employee and branch fields are set only when their parent objects exist;
        // otherwise those entity fields keep the entity's defaults.
        if (user.getImage() != null) {
            entity.setImageUrl(nvl(user.getImage().getUrl()));
        }

        if (user.getEmployee() != null) {
            LoginResponse.Employee emp = user.getEmployee();

            entity.setEmployeeCode(nvl(emp.getEmployee_code()));
            entity.setWorkStartTime(nvl(emp.getWork_start_time()));
            entity.setWorkEndTime(nvl(emp.getWork_end_time()));
            entity.setWorkingHours(nvl(emp.getWorking_hours()));
            entity.setWeeklyOffDay(nvl(emp.getWeekly_off_day()));
            entity.setAttendanceSource(nvl(emp.getAttendance_source()));
            // The radius is the only employee value here that is not passed through nvl.
            entity.setAttendanceRadiusMeter(emp.getAttendance_radius_meter());
            entity.setDateOfJoining(nvl(emp.getDate_of_joining()));
            entity.setPosition(nvl(emp.getPosition()));
            entity.setDepartment(nvl(emp.getDepartment()));
            entity.setBranchId(nvl(emp.getBranch_id()));

            if (emp.getBranch() != null) {
                LoginResponse.Branch branch = emp.getBranch();

                entity.setBranchTitle(nvl(branch.getTitle()));
                entity.setBranchAddress(nvl(branch.getAddress()));
                entity.setBranchLat(nvl(branch.getLatitude()));
                entity.setBranchLng(nvl(branch.getLongitude()));
            }
        }

        // The insert runs on a plain background thread to keep database work off the main thread;
        // the toast and navigation are posted back to the UI thread only after the insert returns.
        new Thread(() -> {

            AppDatabase db = AppDatabase.getInstance(Login.this);
            db.userDao().insertUser(entity);

            runOnUiThread(() -> {

                Toast.makeText(
                        Login.this,
                        "Login successful",
                        Toast.LENGTH_SHORT).show();

                startActivity(new Intent(Login.this, MainActivity.class));
                // Finishing removes the login screen from the back stack, so Back from the main
                // screen does not return here.
                finish();
            });

        }).start();
    }

    private String nvl(String value) {
        // Turns null into an empty string so preference and entity fields receive text rather than
        // null; every other value passes through unchanged.
        return value == null ? "" : value;
    }
}
