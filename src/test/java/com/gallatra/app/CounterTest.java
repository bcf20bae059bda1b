/*
 * Covers the counter screens. It checks the MyCounter card's call, map and visit actions and the
 * intents they start. It checks that CreateCounter's pincode lookup fills the address, that the
 * counter saves, and that it is then listed. It also checks the validation order when fields or
 * the logged-in user are missing. The first two tests log in so the screens find a stored user;
 * the last one does not.
 */
package com.gallatra.app;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.gallatra.app.ui.CreateCounter;
import com.gallatra.app.ui.MyCounter;
import com.gallatra.app.ui.Visit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My counters, and creating one with the pincode lookup. */
public class CounterTest extends AppTest {

    @Test
    public void myCountersListsCallsMapsAndStartsAVisit() {
        // Logging in stores the user whose counters MyCounter loads.
        loginAsha();
        MyCounter screen = start(MyCounter.class);
        View card = row(screen.findViewById(R.id.recyclerView), "Sharma General Store");
        assertTrue(texts(card).containsAll(Arrays.asList("Vijay Sharma", "Connaught Place")));

        card.findViewById(R.id.callText).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:9811111111", call.getDataString());

        card.findViewById(R.id.locationText).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        // The query is the area with its space URL-encoded, after the counter's coordinates.
        assertEquals("geo:28.6315,77.2167?q=Connaught%20Place", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());

        card.findViewById(R.id.visitText).performClick();
        Intent visit = shadowOf(screen).getNextStartedActivity();
        assertEquals(Visit.class.getName(), visit.getComponent().getClassName());
        // The visit screen opens with the counter's name as its title.
        Visit v = start(Visit.class, visit);
        assertEquals("Sharma General Store", text(v, R.id.etTitle));
    }

    @Test
    public void createCounterFillsTheAddressFromAKnownPincodeAndSaves() {
        login("ravi@example.com", "ravi123");
        CreateCounter form = start(CreateCounter.class);
        // The nanoTime suffix keeps the name unique, so row() cannot match a counter saved earlier
        // against the same backend.
        String shop = "Ravi Stores " + System.nanoTime();
        type(form, R.id.shopNameEt, shop);
        type(form, R.id.ownerNameEt, "Ravi Kumar");
        type(form, R.id.phoneEt, "9833333333");
        type(form, R.id.cityEt, "Pune");
        type(form, R.id.areaEt, "Camp");

        // An unknown pincode leaves what was typed.
        type(form, R.id.pincodeEt, "999999");
        // Typing the pincode starts the lookup with a wait dialog; the fields are checked only
        // after it closes.
        Dialog wait = ShadowDialog.getLatestDialog();
        waitFor(() -> !wait.isShowing());
        assertEquals("Pune", text(form, R.id.cityEt));
        assertEquals("Camp", text(form, R.id.areaEt));

        type(form, R.id.pincodeEt, "110001");
        // A known pincode overwrites the city and area typed before.
        waitFor(() -> text(form, R.id.cityEt).equals("Central Delhi"));
        assertEquals("Delhi", text(form, R.id.stateEt));
        assertEquals("India", text(form, R.id.countryEt));
        assertEquals("Connaught Place", text(form, R.id.areaEt));

        form.findViewById(R.id.submitBtn).performClick();
        // On success the form finishes itself.
        waitFor(form::isFinishing);
        assertEquals("Customer created successfully", ShadowToast.getTextOfLatestToast());

        // A fresh MyCounter lists the new counter with the looked-up area.
        View card = row(start(MyCounter.class).findViewById(R.id.recyclerView), shop);
        assertTrue(texts(card).containsAll(Arrays.asList("Ravi Kumar", "Connaught Place")));
    }

    @Test
    public void createCounterNeedsShopOwnerPhoneAndAUser() {
        // With no login here, no user is stored.
        CreateCounter form = start(CreateCounter.class);
        type(form, R.id.shopNameEt, "No Phone Store");
        type(form, R.id.ownerNameEt, "Someone");
        form.findViewById(R.id.submitBtn).performClick();
        // Phone is missing, so the required-field check fails before the user check is reached.
        assertEquals("Please fill required fields", ShadowToast.getTextOfLatestToast());

        type(form, R.id.phoneEt, "9800000000");
        form.findViewById(R.id.submitBtn).performClick();
        // With shop, owner and phone filled, the missing user is what stops the save.
        assertEquals("User ID not found. Please login again.", ShadowToast.getTextOfLatestToast());
        settle();
        // settle() lets any pending work run before asserting that the form stays open.
        assertFalse(form.isFinishing());
    }
}
