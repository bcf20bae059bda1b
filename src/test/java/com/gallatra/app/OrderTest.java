/*
 * Tests the sales screens against the test server and the Room cart. It covers the dashboard
 * counts and buttons, product search and the add-to-cart dialog, and placing an order for a chosen
 * counter. It also covers the order history and its PDF invoice saved to MediaStore Downloads and
 * shared, plus edge rules such as an unknown user, a bad price and a recycled card. Cart state
 * lives in the database, so tests seed lines through db(() -> cart().insertOrUpdate(line(...)))
 * before opening a screen. salesCounts, search, addDialog, addText, names, line and product are
 * the shared steps.
 */
package com.gallatra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.adapter.ProductAdapter;
import com.gallatra.app.model.ProductModel;
import com.gallatra.app.room.CartDao;
import com.gallatra.app.room.CartEntity;
import com.gallatra.app.room.CustomerEntity;
import com.gallatra.app.ui.Cart;
import com.gallatra.app.ui.MyCounter;
import com.gallatra.app.ui.OrderHistory;
import com.gallatra.app.ui.Product;
import com.gallatra.app.ui.Sales;
import com.gallatra.app.utils.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sales dashboard, products and the cart, placing an order, the order history and its invoice. */
public class OrderTest extends AppTest {

    /**
     * Product names double as the text by which cards are found in the grids.
     */
    private static final String TEA = "Green Tea 100g", CHAI = "Masala Chai 250g";

    @Test
    public void dashboardShowsOrderCountsAndOpensTheSalesScreens() {
        loginAsha();
        // Index 0 is today, 1 this month and 2 the total, as read by salesCounts.
        int[] counts = salesCounts();
        // The seeded order of two days ago counts in the total but not today.
        assertTrue(counts[0] < counts[2]);
        assertTrue(counts[0] <= counts[1] && counts[1] <= counts[2]);

        Sales sales = start(Sales.class);
        int[] buttons = {R.id.counter_button, R.id.history_button, R.id.product_button, R.id.btnCreateOrder, R.id.cart_button};
        // Buttons and screens pair by index; both the product button and create-order open
        // Product.
        Class<?>[] screens = {MyCounter.class, OrderHistory.class, Product.class, Product.class, Cart.class};
        for (int i = 0; i < buttons.length; i++) {
            sales.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(sales).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void productsListSearchAddToCartAndRemoveAll() {
        Product screen = start(Product.class);
        ViewGroup grid = screen.findViewById(R.id.recyclerView);
        // A stored price of 120 is shown with two decimals, "DP Price = ₹120.00".
        assertTrue(texts(row(grid, TEA)).contains("DP Price = ₹120.00"));

        // The upper-case query still finds the product, so the search ignores case.
        search(screen, "CHAI").findViewById(R.id.btnSearch).performClick();
        View card = row(grid, CHAI);
        assertEquals(Arrays.asList(CHAI), names(grid));

        Dialog add = addDialog(card);
        // One plus click from the dialog's starting quantity gives the stored quantity 2 checked
        // below, so the dialog starts at 1 for a product not in the cart.
        add.findViewById(R.id.dialogPlus).performClick();
        ((EditText) add.findViewById(R.id.dialogProductPrice)).setText("200");
        add.findViewById(R.id.dialogAddBtn).performClick();
        waitFor(() -> "Cart updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Added", addText(card));
        // The chai is product id 2, as the later seeds also use.
        CartEntity line = db(() -> cart().getByProductId(2));
        assertEquals(2, line.quantity);
        assertEquals(200.0, line.price, 0);

        screen.findViewById(R.id.removeAllBtn).performClick();
        waitFor(() -> "All cart items removed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(db(() -> cart().getAll()).isEmpty());
        waitFor(() -> "Add To Cart".equals(addText(card)));
    }

    @Test
    public void cartPlacesTheOrderForTheChosenCounter() {
        loginAsha();
        int[] before = salesCounts();
        db(() -> {
            // 2 × 120 = 240 plus 1 × 145 gives the 385 total checked below.
            cart().insertOrUpdate(line(1, TEA, 120, 2));
            cart().insertOrUpdate(line(3, "Basmati Rice 1kg", 145, 1));
        });
        Cart screen = start(Cart.class);
        assertTrue(texts(row(screen.findViewById(R.id.cartRecyclerView), TEA)).containsAll(Arrays.asList("Qty: 2", "₹240.0")));
        waitFor(() -> "Total Price: ₹385.0".equals(text(screen, R.id.totalCartPriceTextView)));

        // A fresh app has no counters stored: the first tap fetches them, the next one lists them.
        screen.findViewById(R.id.selectCustomerEditText).performClick();
        waitFor(() -> !db(() -> database().customerDao().getAllCustomers()).isEmpty());
        screen.findViewById(R.id.selectCustomerEditText).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // Every listed counter is checked, and the one whose shopName matches is clicked.
        for (int i = 0; i < pick.getListView().getAdapter().getCount(); i++) {
            if ("Sharma General Store".equals(((CustomerEntity) pick.getListView().getAdapter().getItem(i)).shopName)) {
                shadowOf(pick).clickOnItem(i);
            }
        }
        assertEquals("Sharma General Store", text(screen, R.id.selectCustomerEditText));

        screen.findViewById(R.id.submitOrderBtn).performClick();
        // A placed order returns to Sales.
        assertEquals(Sales.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertEquals("Order submitted successfully!", ShadowToast.getTextOfLatestToast());
        waitFor(() -> db(() -> cart().getAll()).isEmpty());
        int[] after = salesCounts();
        // The new order is dated today, so each of the three counts rises by exactly one.
        assertArrayEquals(new int[]{before[0] + 1, before[1] + 1, before[2] + 1}, after);
        // The new order heads the history, at the cart's total.
        RecyclerView orders = start(OrderHistory.class).findViewById(R.id.orderRecyclerView);
        // The count must equal the new total and at least one card must be laid out before child 0
        // is read.
        waitFor(() -> orders.getAdapter().getItemCount() == after[2] && orders.getChildCount() > 0);
        assertTrue(texts(orders.getChildAt(0)).containsAll(Arrays.asList("₹385.0", "Sharma General Store")));
    }

    @Test
    public void orderHistoryListsOrdersAndSharesTheInvoicePdf() throws Exception {
        loginAsha();
        OrderHistory screen = start(OrderHistory.class);
        View card = row(screen.findViewById(R.id.orderRecyclerView), "ORD00001");
        assertTrue(texts(card).containsAll(Arrays.asList("₹661.0", "Sharma General Store")));

        // MediaStore's Downloads is a system store: the test keeps what the app writes there.
        Uri saved = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(screen.getContentResolver()).setNextDatabaseIdForInserts(1);
        shadowOf(screen.getContentResolver()).registerOutputStream(saved, file);

        card.findViewById(R.id.downloadIcon).performClick();
        assertEquals("PDF saved in Downloads", ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(saved, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // ISO-8859-1 maps each byte to one char, so the PDF's text strings can be searched as
        // written.
        String pdf = file.toString("ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("(Order ID: ORD00001)") && pdf.contains("(Shop: Sharma General Store)"));
        // In the PDF text the amount follows a "?" where the screen shows the rupee sign.
        assertTrue(pdf.contains("(Created By: Asha Verma)") && pdf.contains("(Grand Total: ?661.0)"));
    }

    // ---------- rules ----------

    @Test
    public void countsNeedAKnownUser() {
        // With nobody logged in, a toast is shown and the total stays "0".
        Sales sales = start(Sales.class);
        settle();
        assertEquals("User not logged in", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(sales, R.id.tvTotalCount));

        // User id 999 is unknown to the server, so the count request fails.
        PreferenceManager.saveLoginData("token", 999, "employee", "E999");
        start(Sales.class);
        waitFor(() -> "Failed to fetch order counts".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cartShowsWhatAddMoreAddedBeforeOrdering() {
        db(() -> cart().insertOrUpdate(line(1, TEA, 120, 1)));
        ActivityController<Cart> controller = Robolectric.buildActivity(Cart.class).setup();
        Cart screen = controller.get();
        row(screen.findViewById(R.id.cartRecyclerView), TEA);
        screen.findViewById(R.id.addMoreItemBtn).performClick();
        assertEquals(Product.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Product's dialog stores the new line; then the user comes back to the cart.
        db(() -> cart().insertOrUpdate(line(2, CHAI, 210.5, 2)));
        // The stop-restart-resume round trip stands for returning from Product, and it is what
        // makes the cart show the new line.
        controller.pause().stop().restart().start().resume();
        row(screen.findViewById(R.id.cartRecyclerView), CHAI);
        waitFor(() -> "Total Price: ₹541.0".equals(text(screen, R.id.totalCartPriceTextView)));
    }

    @Test
    public void addToCartDialogCountsDownToRemovalAndRefusesABadPrice() {
        // Quantity 2 at price 100 is stored before the screen opens, so the card starts as Added.
        db(() -> cart().insertOrUpdate(line(1, TEA, 100, 2)));
        Product screen = start(Product.class);
        View card = row(screen.findViewById(R.id.recyclerView), TEA);
        waitFor(() -> "Added".equals(addText(card)));

        Dialog add = addDialog(card);
        EditText price = add.findViewById(R.id.dialogProductPrice);
        // "12abc" is not a number, so the save is refused and the dialog stays open.
        price.setText("12abc");
        add.findViewById(R.id.dialogAddBtn).performClick();
        assertEquals("Invalid price", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());

        // The dialog starts at the stored quantity, stops at zero, and saving zero takes the
        // product out of the cart.
        TextView quantity = add.findViewById(R.id.dialogQuantity);
        assertEquals("2", quantity.getText().toString());
        // Three minus clicks from 2 stop at 0 rather than going negative.
        for (int i = 0; i < 3; i++) add.findViewById(R.id.dialogMinus).performClick();
        assertEquals("0", quantity.getText().toString());
        // A valid price lets the zero quantity be saved, which removes the line.
        price.setText("120");
        add.findViewById(R.id.dialogAddBtn).performClick();
        waitFor(() -> "Removed from cart".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(db(() -> cart().getByProductId(1)));
        assertEquals("Add To Cart", addText(card));
    }

    @Test
    public void aCardRecycledForAnotherProductShowsThatProductsCartState() throws Exception {
        db(() -> cart().insertOrUpdate(line(1, TEA, 120, 1)));
        // A plain screen hosts the cards, so the main looper holds only their lookups' answers.
        Activity screen = start(Activity.class);
        settle();
        // The adapter is built directly, so the test controls exactly when each bind happens.
        ProductAdapter adapter = new ProductAdapter(screen, Arrays.asList(product(1, TEA), product(2, CHAI)));
        // Any parent serves for createViewHolder; view type 0 is used.
        ProductAdapter.ViewHolder card = adapter.createViewHolder(new LinearLayout(screen), 0);
        adapter.bindViewHolder(card, 0);
        // The tea's cart lookup answers only after the card has been bound to the chai.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(50);
        // The same holder is rebound to the chai before the tea's answer runs.
        adapter.bindViewHolder(card, 1);
        // Only the tea's late answer runs here; the card, now showing the chai, must still read
        // Add To Cart.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Add To Cart", addText(card.itemView));
        settle();
        assertEquals("Add To Cart", addText(card.itemView));
    }

    @Test
    public void productSearchRefusesABlankQueryTellsWhenNothingMatchesAndClears() {
        Product screen = start(Product.class);
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        row(grid, TEA);
        int all = grid.getAdapter().getItemCount();

        // A blank query of spaces is refused and keeps the dialog open.
        Dialog dialog = search(screen, "  ");
        dialog.findViewById(R.id.btnSearch).performClick();
        assertEquals("Enter search text", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        search(screen, "coffee").findViewById(R.id.btnSearch).performClick();
        assertEquals("No product found", ShadowToast.getTextOfLatestToast());
        // A query that matches nothing empties the grid.
        waitFor(() -> grid.getChildCount() == 0);

        // Clear restores the full list, whatever the query field holds.
        search(screen, "").findViewById(R.id.btnClear).performClick();
        assertEquals("Search cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(all, grid.getAdapter().getItemCount());
    }

    private static Dialog search(Product screen, String query) {
        screen.findViewById(R.id.searchIcon).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.searchInput)).setText(query);
        return dialog;
    }

    /** Opens the card's add-to-cart dialog once it shows the stored quantity. */
    private static Dialog addDialog(View card) {
        card.findViewById(R.id.add_item_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        settle();
        return dialog;
    }

    private static String addText(View card) {
        return ((TextView) card.findViewById(R.id.add_item_text)).getText().toString();
    }

    private static List<String> names(ViewGroup grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only laid-out children are read, so names lists the visible cards, not every adapter
            // item.
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.productName)).getText().toString());
        }
        return names;
    }

    private static CartEntity line(int productId, String name, double price, int quantity) {
        CartEntity c = new CartEntity();
        c.productId = productId;
        c.name = name;
        c.price = price;
        c.quantity = quantity;
        return c;
    }

    private static ProductModel product(int id, String name) {
        ProductModel p = new ProductModel();
        p.id = id;
        p.name = name;
        return p;
    }

    private static CartDao cart() {
        return database().cartDao();
    }

    /** Today's, this month's and total order counts as the Sales screen shows them once loaded. */
    private static int[] salesCounts() {
        Sales sales = start(Sales.class);
        // The seeded orders make the total non-zero, so a "0" here means the counts have not
        // loaded yet.
        waitFor(() -> !"0".equals(text(sales, R.id.tvTotalCount)));
        return new int[]{number(sales, R.id.tvTodayCount), number(sales, R.id.tvThisMonthCount),
                number(sales, R.id.tvTotalCount)};
    }
}
