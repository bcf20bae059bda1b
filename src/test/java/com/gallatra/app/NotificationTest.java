/*
 * Tests the notifications screen: once three cards are listed it checks each heading and date in
 * newest-first order and the first card's content, then checks that the three notices were kept in
 * the Room database.
 */
package com.gallatra.app;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.app.ui.Notification;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The notifications list. */
public class NotificationTest extends AppTest {

    @Test
    public void notificationsListShowsTheServersNoticesNewestFirst() {
        Notification screen = start(Notification.class);
        RecyclerView list = screen.findViewById(R.id.notificationRecycler);
        // The adapter may be unset until the load answers, so its null check comes before the
        // count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        List<String> shown = new ArrayList<>();
        for (View card : rows(list)) {
            shown.add(text(card, R.id.notificationHeading) + "|" + text(card, R.id.notificationDate));
        }
        // The dates fall in descending order, so the newest notice is the first card.
        assertEquals(Arrays.asList("Expense policy|2025-02-01 12:00:00", "Holiday list|2025-01-05 10:30:00",
                "Welcome|2025-01-02 09:00:00"), shown);
        assertEquals("Attach a receipt photo to every expense above 500.", text(rows(list).get(0), R.id.notificationContent));
        // Kept for the next opening.
        assertEquals(3, (int) db(() -> database().notificationDao().getAllNotifications().size()));
    }
}
