/*
 * Exercises the wallet screen, the request-money and expense forms, and their two history lists as
 * a logged-in user. Each screen is checked against the backend's own JSON. Submissions are
 * verified by fetching the history endpoint afterwards. Histories are checked by rebuilding each
 * expected row from that JSON and comparing it with every bound adapter row, and balances by
 * formatting the balance endpoint the way the wallet shows it. Month filters go through the month
 * picker, validation through toasts, and the periodic refresh through advancing the main looper's
 * clock.
 */
package com.gallatra.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.ui.Expense;
import com.gallatra.app.ui.RequestHistory;
import com.gallatra.app.ui.RequestMoney;
import com.gallatra.app.ui.SpendHistory;
import com.gallatra.app.ui.SpendMoney;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import static com.gallatra.app.MediaProvider.picked;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet, money requests and expenses, with their histories. */
public class WalletTest extends AppTest {
    /**
     * History endpoints for user 1; the tests read them to see what the server stored and take
     * data[0] as the entry just sent.
     */
    private static final String REQUESTS = "amount-request/history/1", EXPENSES = "expense/history/1";

    @Before
    public void logIn() {
        loginAsha();
    }

    @Test
    public void walletShowsTheBalanceAndOpensEitherHistory() throws Exception {
        Expense wallet = start(Expense.class);
        // The expected text comes from the server at run time, so the seeded balances are not
        // hard-coded.
        String[] expected = balance();
        waitFor(() -> text(wallet, R.id.available_balance_text).equals(expected[0]));
        assertEquals(expected[1], text(wallet, R.id.unbilled_balance_text));
        assertEquals("Asha Verma", text(wallet, R.id.tvUserName));

        // The history button opens a chooser; choose() taps an item by its label, and nextStarted
        // waits for the activity that item launches.
        wallet.findViewById(R.id.wallet_history_button).performClick();
        choose("Spend History");
        assertEquals(SpendHistory.class.getName(), nextStarted(wallet).getComponent().getClassName());
        // The button is tapped again to open a new chooser for the second history.
        wallet.findViewById(R.id.wallet_history_button).performClick();
        choose("Request History");
        assertEquals(RequestHistory.class.getName(), nextStarted(wallet).getComponent().getClassName());
    }

    @Test
    public void requestMoneySendsTheAmountAndReason() throws Exception {
        requestMoney("750", "Printer ink");
        // data[0] is taken as the request just sent, and the server must have given it the status
        // of a new request.
        JsonObject sent = json(REQUESTS).getAsJsonArray("data").get(0).getAsJsonObject();
        // The three fields are joined so that one assertion shows them all.
        assertEquals("750|Printer ink|pending", sent.get("amount").getAsString() + "|"
                + sent.get("description").getAsString() + "|" + sent.get("status").getAsString());
    }

    /** This month's requests, then the chosen month's only: no seed row is older than 12 days, so two months before has none. */
    @Test
    public void requestHistoryShowsThisMonthsRequestsThenTheChosenMonths() throws Exception {
        RequestHistory history = start(RequestHistory.class);
        // The screen must open on the current month's rows before any filter is picked.
        shownFor(history, REQUESTS, YearMonth.now());
        // Twelve days back lands in this month or the previous one; on the 5th, for example, it is
        // last month, so the picked month always holds that seeded row.
        YearMonth month = YearMonth.from(LocalDate.now().minusDays(12));
        pickMonth(history, R.id.filterBtn, month);
        // The seed's created_at is that day at 10:15:00; requests have no receipt, so the row ends
        // with an empty image field.
        assertTrue(shownFor(history, REQUESTS, month).contains(
                "₹ 5000|Field expenses for the month|Accept|" + LocalDate.now().minusDays(12) + " 10:15:00|"));
        pickMonth(history, R.id.filterBtn, month.minusMonths(2));
        // No seed falls in the month two before, so the filtered list must be empty.
        assertTrue(shownFor(history, REQUESTS, month.minusMonths(2)).isEmpty());
    }

    @Test
    public void recordAnExpenseWithAReceipt() throws Exception {
        byte[] receipt = "receipt".getBytes();
        recordExpense("Food", "420", "Team lunch", receipt);
        JsonObject sent = json(EXPENSES).getAsJsonArray("data").get(0).getAsJsonObject();
        // The entry date is the one picked in recordExpense, and a new expense starts as pending.
        assertEquals("Food|2026-12-02|420|Team lunch|pending", sent.get("category").getAsString() + "|"
                + sent.get("entry_date").getAsString() + "|" + sent.get("amount").getAsString() + "|"
                + sent.get("description").getAsString() + "|" + sent.get("status").getAsString());
        // The stored image URL must serve exactly the picked bytes, which shows the upload sent
        // the file's content unchanged.
        assertArrayEquals(receipt, bytes(sent.get("upload_image").getAsString()));
    }

    @Test
    public void expenseHistoryShowsThisMonthsExpensesThenTheChosenMonths() throws Exception {
        SpendHistory history = start(SpendHistory.class);
        shownFor(history, EXPENSES, YearMonth.now());
        // Four days back falls in this month or the last, and a seeded expense with a receipt sits
        // on that day.
        YearMonth month = YearMonth.from(LocalDate.now().minusDays(4));
        pickMonth(history, R.id.filterBtn, month);
        assertTrue(shownFor(history, EXPENSES, month).contains(
                "₹ 800|Bike fuel|Accept|" + LocalDate.now().minusDays(4) + " 19:00:00|receipt"));
        pickMonth(history, R.id.filterBtn, month.minusMonths(2));
        assertTrue(shownFor(history, EXPENSES, month.minusMonths(2)).isEmpty());
    }

    /** Turning the phone while the categories still load closes the old form's progress dialog. */
    @Test
    public void turningThePhoneWhileCategoriesLoadClosesTheDialog() throws Exception {
        // Built with a controller instead of start() so that the test can recreate the activity.
        ActivityController<SpendMoney> form = Robolectric.buildActivity(SpendMoney.class).setup();
        // With the server silent, the category load keeps its progress dialog up while the screen
        // is recreated; unanswered() then waits out the call left open.
        unanswered(() -> turnWhileWaiting(form, R.id.etCategory));
    }

    // ---------- rules ----------

    @Test
    public void theRequestAndExpenseFormsRefuseMissingFields() throws Exception {
        // Server-side counts taken first, so the test can show that no refused submit reached the
        // backend.
        int requests = json(REQUESTS).getAsJsonArray("data").size(), expenses = json(EXPENSES).getAsJsonArray("data").size();
        RequestMoney request = start(RequestMoney.class);
        type(request, R.id.etDescription, "Fuel");
        // The amount is empty here, so the form refuses.
        assertEquals("Please fill all fields", submit(request, R.id.submit_button));
        type(request, R.id.etAmount, "300");
        // A reason of only spaces counts as missing.
        type(request, R.id.etDescription, "   ");
        assertEquals("Please fill all fields", submit(request, R.id.submit_button));
        assertFalse(request.isFinishing());

        SpendMoney spend = start(SpendMoney.class);
        // The expense form gets a date, amount and reason but no category, and the missing
        // category alone gets it refused.
        pickDate(spend, R.id.etDate, "2026-12-01");
        type(spend, R.id.etAmount, "300");
        type(spend, R.id.etDescription, "Fuel");
        assertEquals("Please fill all fields", submit(spend, R.id.llSubmit));
        assertFalse(spend.isFinishing());
        // Both lists on the server are unchanged, so neither form sent anything.
        assertEquals(requests, json(REQUESTS).getAsJsonArray("data").size());
        assertEquals(expenses, json(EXPENSES).getAsJsonArray("data").size());
    }

    /** The open wallet asks for the balance again every five seconds, so a new expense shows without reopening it. */
    @Test
    public void theWalletRefreshesItsBalanceEveryFiveSecondsWhileShown() throws Exception {
        Expense wallet = start(Expense.class);
        String[] before = balance();
        waitFor(() -> text(wallet, R.id.available_balance_text).equals(before[0]));
        // The expense is recorded through the other screen while the wallet is still started; no
        // receipt is needed.
        recordExpense("Travel", "250", "Auto fare", null);
        String[] after = balance();
        // Guards that the expense moved the balance; otherwise the refresh check would pass
        // without a refresh.
        assertNotEquals(before[0], after[0]);
        // Advancing the main looper's clock by five seconds runs the wallet's scheduled refresh,
        // and waitFor then lets its network answer arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> text(wallet, R.id.available_balance_text).equals(after[0]));
        assertEquals(after[1], text(wallet, R.id.unbilled_balance_text));
    }

    // ---------- driving the screens ----------

    private static void requestMoney(String amount, String reason) {
        RequestMoney screen = start(RequestMoney.class);
        type(screen, R.id.etAmount, amount);
        type(screen, R.id.etDescription, reason);
        // The success toast comes first, then the form closes itself.
        assertEquals("Request submitted successfully", submit(screen, R.id.submit_button));
        assertTrue(screen.isFinishing());
    }

    private static void recordExpense(String category, String amount, String reason, byte[] receipt) throws Exception {
        SpendMoney screen = start(SpendMoney.class);
        pickDate(screen, R.id.etDate, "2026-12-02");
        screen.findViewById(R.id.etCategory).performClick();
        // The categories come from the network, so the test waits for the appcompat dialog that
        // lists them.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        choose(category);
        assertEquals(category, text(screen, R.id.etCategory));
        type(screen, R.id.etAmount, amount);
        type(screen, R.id.etDescription, reason);
        if (receipt != null) {
            screen.findViewById(R.id.etImage).performClick();
            // The image field starts a pick intent whose data is the external images collection.
            Intent pick = shadowOf(screen).getNextStartedActivity();
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
            // The result carries the Uri that picked() returns for this name and these bytes, and
            // the form must then show the name.
            shadowOf(screen).receiveResult(pick, SpendMoney.RESULT_OK, new Intent().setData(picked("bill.png", receipt)));
            assertEquals("bill.png", text(screen, R.id.etImage));
        }
        assertEquals("Expense submitted", submit(screen, R.id.llSubmit));
        assertTrue(screen.isFinishing());
    }

    /**
     * Waits until the history lists the server's rows of that month, each as "₹ amount|reason|Status|date|"
     * and, for an expense, "receipt" when its image shows; returns them.
     */
    private static List<String> shownFor(Activity history, String path, YearMonth month) throws Exception {
        List<String> expected = new ArrayList<>();
        for (JsonElement e : json(path).getAsJsonArray("data")) {
            JsonObject o = e.getAsJsonObject();
            // YearMonth.toString gives yyyy-MM, so only rows created in that month are kept.
            if (!o.get("created_at").getAsString().startsWith(month.toString())) continue;
            String s = o.get("status").getAsString();
            // The status is capitalised as the card shows it, so "accept" becomes "Accept".
            expected.add("₹ " + o.get("amount").getAsString() + "|" + o.get("description").getAsString() + "|"
                    + s.substring(0, 1).toUpperCase() + s.substring(1) + "|" + o.get("created_at").getAsString() + "|"
                    + (o.has("upload_image") ? "receipt" : ""));
        }
        RecyclerView list = history.findViewById(R.id.recyclerView);
        List<String> shown = new ArrayList<>();
        try {
            // Rows are rebuilt on each poll because the adapter can change when the filtered
            // answer arrives.
            waitFor(() -> {
                shown.clear();
                // rows() binds every adapter position, so rows off screen are compared too.
                for (View card : rows(list)) {
                    View image = card.findViewById(R.id.ivImage);
                    // ivImage may be missing from a card layout, and a missing image counts as no
                    // receipt.
                    shown.add(text(card, R.id.tvAmount) + "|" + text(card, R.id.tvDescription) + "|" + text(card, R.id.tvStatus)
                            + "|" + text(card, R.id.tvDate) + "|" + (image != null && image.getVisibility() == View.VISIBLE ? "receipt" : ""));
                }
                // The order matters: the shown rows must follow the server's order once filtered
                // to the month.
                return shown.equals(expected);
            });
        } catch (AssertionError e) {
            // On timeout, this assertion replaces waitFor's bare failure with a diff of the
            // expected and shown rows.
            assertEquals(expected, shown);
        }
        return shown;
    }

    /** The available and unbilled balances as the server gives them, written as the wallet shows them. */
    private static String[] balance() throws Exception {
        JsonObject b = json("balance/1").getAsJsonObject("data");
        // getAsLong gives a whole number, so 1250.0 reads as 1250 and the text is "₹ 1250", the
        // same way the wallet writes it.
        return new String[] {"₹ " + b.get("available_balance").getAsLong(), "₹ " + b.get("unbilled_balance").getAsLong()};
    }
}
