package com.gallatra.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatra.app.ui.Cart;
import com.gallatra.app.ui.MyCounter;
import com.gallatra.app.ui.OrderHistory;
import com.gallatra.app.ui.Product;
import com.gallatra.app.ui.Sales;
import com.gallatra.app.utils.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19, the sales dashboard, and the helpers the other sales tests share. */
public class SalesTest extends AppTest {

    static void loginAsha() {
        login("asha@example.com", "asha123");
    }

    /** Today's, this month's and total order counts as the Sales screen shows them once loaded. */
    static int[] salesCounts() {
        Sales sales = start(Sales.class);
        TextView total = sales.findViewById(R.id.tvTotalCount);
        waitFor(() -> !"0".equals(total.getText().toString()));
        return new int[]{number(sales, R.id.tvTodayCount), number(sales, R.id.tvThisMonthCount),
                number(sales, R.id.tvTotalCount)};
    }

    static int number(Activity a, int id) {
        return Integer.parseInt(((TextView) a.findViewById(id)).getText().toString());
    }

    /** Every text shown under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The shown row (a direct child of the list) that has the text, waiting for it. */
    static View row(ViewGroup list, String text) {
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void dashboardShowsOrderCountsAndOpensTheSalesScreens() {
        loginAsha();
        int[] counts = salesCounts();
        // The seeded order of two days ago counts in the total but not today.
        assertTrue(counts[0] < counts[2]);
        assertTrue(counts[0] <= counts[1] && counts[1] <= counts[2]);

        Sales sales = start(Sales.class);
        int[] buttons = {R.id.counter_button, R.id.history_button, R.id.product_button, R.id.btnCreateOrder, R.id.cart_button};
        Class<?>[] screens = {MyCounter.class, OrderHistory.class, Product.class, Product.class, Cart.class};
        for (int i = 0; i < buttons.length; i++) {
            sales.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(sales).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void countsNeedAKnownUser() {
        Sales sales = start(Sales.class);
        settle();
        assertEquals("User not logged in", ShadowToast.getTextOfLatestToast());
        assertEquals("0", ((TextView) sales.findViewById(R.id.tvTotalCount)).getText().toString());

        PreferenceManager.saveLoginData("token", 999, "employee", "E999");
        start(Sales.class);
        waitFor(() -> "Failed to fetch order counts".equals(ShadowToast.getTextOfLatestToast()));
    }
}
