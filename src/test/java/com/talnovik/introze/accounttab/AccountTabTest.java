package com.talnovik.introze.accounttab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import backend.Backend;

import com.google.gson.Gson;
import com.talnovik.introze.EScreens;
import com.talnovik.introze.R;
import com.talnovik.introze.SplashActivity;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AccountTabTest extends EScreens {

    private HomeActivity accountTab() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.llAccount).performClick();
        return home;
    }

    @Test
    public void accountTabShowsTheServerDataAndANewPicture() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        grantPermissions();
        Backend.Account bob = backend.registerUser("Bob", "Smith", "bob@mail.example", "secret1", null);
        Backend.Account carl = backend.registerUser("Carl", "Jones", "carl@mail.example", "secret1", null);
        Backend.Account ann = user("Ann", "ann@mail.example");
        backend.call(ann.id, "POST", "add_feed", "feed_type=1&feed_status=Startups");
        backend.call(ann.id, "POST", "create_introze", "user_id_1=" + bob.id + "&user_id_2=" + carl.id + "&relation_type=1&reason=Meet");
        backend.setPaymentsPay(true);
        backend.call(bob.id, "POST", "add_cc", "card_number=4242424242424242&month=5&year=2031&name=Bob");
        backend.call(bob.id, "POST", "send_thank_you", "to_user_id=" + ann.id + "&amount=5&message=Thanks");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(Duration.ofSeconds(1));
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        HomeActivity home = open(splash, HomeActivity.class);
        waitFor(() -> context().getSharedPreferences("user", 0).getString(User.class.getName(), null) != null);
        home.findViewById(R.id.llAccount).performClick();
        waitFor(() -> "10 points".equals(text(home, R.id.tvPoints)));
        assertEquals("Ann Tester", text(home, R.id.tvName));
        assertEquals("5", text(home, R.id.tvBalance));
        assertEquals("Startups", text(home, R.id.tvBusiness));

        // a photo picked in the gallery is cropped and uploaded as the new picture
        ContentValues inGallery = new ContentValues();
        inGallery.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg");
        Uri picked = home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inGallery);
        File photo;
        try (Cursor row = home.getContentResolver().query(picked, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            photo = new File(row.getString(0));
        }
        System.out.println("PICKED " + picked + " " + photo);
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        home.findViewById(R.id.ivProfile).performClick();
        tapDialog(R.id.llGallery);
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent cropRequest = shadowOf(home).getNextStartedActivity();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        returnResult(home, cropRequest, cropper);
        waitFor(() -> backend.call(ann.id, "GET", "profile_tab", "").contains("profile_image"));
        User profile = new Gson().fromJson(backend.call(ann.id, "GET", "profile_tab", ""), User.class);
        String key = profile.userDetails.userImage.replaceAll(".*/introze-media/", "");
        waitFor(() -> backend.object(Uri.decode(key)) != null);
        waitFor(() -> context().getSharedPreferences("user", 0).getString(User.class.getName(), "").contains(profile.userDetails.userImage));
    }
}
