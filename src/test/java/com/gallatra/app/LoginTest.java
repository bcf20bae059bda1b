package com.gallatra.app;

import android.content.Intent;

import com.gallatra.app.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LoginTest extends AppTest {

    @Test
    public void loginOpensTheDashboard() {
        Intent next = login("asha@example.com", "asha123");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
