/*
 * Shows the user's wallet balances and name, opens the spend, request and history screens, and
 * keeps the balance current while the screen is visible. Balances come from a LiveData that
 * BalanceModel returns for the user id in preferences, and the name comes from a LiveData of the
 * stored user, so the views update whenever either emits. onStart starts a self-repeating refresh
 * on the handler and onStop cancels it, tying polling to the visible part of the lifecycle.
 */
package com.gallatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;

import com.gallatra.app.R;
import com.gallatra.app.model.BalanceModel;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.utils.PreferenceManager;

public class Expense extends AppCompatActivity {

    private TextView availableBalanceText, unbilledBalanceText,tvUserName;
    private BalanceModel balanceModel;
    private int userId;
    /**
     * Created along with the activity, so its runnables run on that thread's looper; onStart and
     * onStop share it together with the runnable field.
     */
    private Handler handler = new Handler();
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expense);
        RelativeLayout mainLayout =  findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (view, insets) -> {
            view.setPadding(
                    0, // Left
                    insets.getSystemWindowInsetTop(), // Top (status bar)
                    0, // Right
                    insets.getSystemWindowInsetBottom() // Bottom (navigation bar)
            );
            return insets.consumeSystemWindowInsets();
        });
        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        findViewById(R.id.backIcon).setOnClickListener(v -> finish());


        // Initialize views
        availableBalanceText = findViewById(R.id.available_balance_text);
        unbilledBalanceText = findViewById(R.id.unbilled_balance_text);

        // Read once here; both the observed balance and every timed refresh use this same id.
        userId = PreferenceManager.getUserId();

        balanceModel = new ViewModelProvider(this).get(BalanceModel.class);

        // Observe live balance
        balanceModel.getBalance(userId).observe(this, wallet -> {
            if (wallet != null) {
                availableBalanceText.setText("₹ " + wallet.availableBalance);
                unbilledBalanceText.setText("₹ " + wallet.unbilledBalance);
            }
        });
        tvUserName=findViewById(R.id.tvUserName);
        // Load user name if logged in
        AppDatabase.getInstance(this).userDao().getUserLive().observe(this, user -> {
            if (user != null) {
                tvUserName.setText(user.getName());
            }
        });

        // Spend Money button
        findViewById(R.id.wallet_spend_button).setOnClickListener(v -> {
            Intent intent = new Intent(Expense.this, SpendMoney.class);
            startActivity(intent);
        });

        // Request Money button
        findViewById(R.id.wallet_request_button).setOnClickListener(v -> {
            Intent intent = new Intent(Expense.this, RequestMoney.class);
            startActivity(intent);
        });

        // Wallet History button: opens a chooser whose item index picks the screen: 0 goes to
        // SpendHistory and 1 goes to RequestHistory.
        findViewById(R.id.wallet_history_button).setOnClickListener(v -> {
            String[] options = {"Spend History", "Request History"};

            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Select History Type")
                    .setItems(options, (dialog, which) -> {
                        if (which == 0) {
                            startActivity(new Intent(Expense.this, SpendHistory.class));
                        } else if (which == 1) {
                            startActivity(new Intent(Expense.this, RequestHistory.class));
                        }
                    })
                    .show();
        });


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Auto refresh balance every 5 seconds
        runnable = new Runnable() {
            @Override
            public void run() {
                balanceModel.refreshBalance(userId);
                handler.postDelayed(this, 5000); // 5 seconds
            }
        };
        // Posted without delay so the first refresh happens as soon as the activity starts, not
        // after the first 5 seconds.
        handler.post(runnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing pending callbacks ends the loop while the activity is stopped; onStart builds a
        // fresh runnable next time, so only one cycle runs at once.
        handler.removeCallbacks(runnable); // Stop auto refresh
    }
}
