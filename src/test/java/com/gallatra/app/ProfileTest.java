/*
 * Signs in as a seeded employee, opens Profile and checks that its six text fields show that
 * user's stored details once they have loaded. It then clicks the change-photo button and checks
 * that a gallery pick intent was started. It answers that intent with an encoded PNG, then checks
 * that the stored user's image address changes and that the bytes behind it equal the picked
 * image.
 */
package com.gallatra.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.gallatra.app.room.UserEntity;
import com.gallatra.app.ui.Profile;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import static com.gallatra.app.MediaProvider.picked;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The profile shows the stored user, and a new photo reaches the stored user. */
public class ProfileTest extends AppTest {

    @Test
    public void profileShowsTheStoredUserAndChangesThePhoto() throws Exception {
        login("ravi@example.com", "ravi123");
        Profile profile = start(Profile.class);
        // The name field is read as the sign that loading has finished, so the six fields are
        // compared only after it is non-empty.
        waitFor(() -> text(profile, R.id.tvName).length() > 0);
        assertEquals("Ravi Kumar|Employee|EMP002|ravi@example.com|9000000002|Operations",
                String.join("|", text(profile, R.id.tvName), text(profile, R.id.tvRole), text(profile, R.id.tvEmployeeCode),
                        text(profile, R.id.tvEmail), text(profile, R.id.tvNumber), text(profile, R.id.tvDepartment)));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 ARGB image compressed as PNG at quality 100 gives a small, lossless file, so
        // the stored copy can be compared byte for byte.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        profile.findViewById(R.id.changePhotoButton).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(profile).receiveResult(pick, Profile.RESULT_OK, new Intent().setData(picked("face.png", png.toByteArray())));
        // The seeded image address ends in /user-2.png, so waiting until it no longer does means
        // the new photo has been saved.
        waitFor(() -> !user().getImageUrl().endsWith("/user-2.png"));
        assertEquals("Profile photo updated", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(png.toByteArray(), bytes(user().getImageUrl()));
    }

    private static UserEntity user() {
        return db(() -> database().userDao().getUser());
    }
}
