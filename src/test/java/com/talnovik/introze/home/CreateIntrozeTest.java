package com.talnovik.introze.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import backend.Backend;

import com.talnovik.introze.CreateIntrozeActivity;
import com.talnovik.introze.R;
import com.talnovik.introze.createintroze.NotificationMethodActivity;
import com.talnovik.introze.selectcontact.SelectContactNewActivity;

import org.json.JSONObject;
import org.junit.Test;

public class CreateIntrozeTest extends HomeTestBase {
    @Test
    public void introducesAnAppUserToAContact() throws Exception {
        Backend.Account ann = loggedIn("Ann", "ann@x.example", "5550000001");
        Backend.Account bob = backend.registerUser("Bob", "Stone", "bob@x.example", "secret1", "5550000002");
        contact(ann, 11, "Bob", "Stone", "5550000002", null, bob);
        contact(ann, 12, "Carol", "Reed", "5550000003", "carol@x.example", null);
        HomeActivity home = home(ann);

        home.findViewById(R.id.rlFirst).performClick();
        SelectContactNewActivity picker = open(home, SelectContactNewActivity.class);
        row(picker.findViewById(R.id.rv), 0).performClick();
        CreateIntrozeActivity create = open(picker, CreateIntrozeActivity.class);
        assertEquals("Bob Stone", text(create, R.id.tvIntrozeFirst));
        create.findViewById(R.id.rlSecond).performClick();
        picker = open(create, SelectContactNewActivity.class);
        row(picker.findViewById(R.id.rv), 1).performClick();
        result(create, picker);
        assertEquals("Carol Reed", text(create, R.id.tvIntrozeSecond));
        create.findViewById(R.id.llD).performClick();
        ((EditText) create.findViewById(R.id.etMessage)).setText("You both love hiking");
        create.findViewById(R.id.btnCreateIntroze).performClick();

        NotificationMethodActivity method = open(create, NotificationMethodActivity.class);
        View carol = method.findViewById(R.id.llUser2Container);
        RadioGroup emails = carol.findViewById(R.id.radioGender);
        ((RadioButton) emails.getChildAt(0)).performClick();
        method.findViewById(R.id.btnDone).performClick();
        waitFor(() -> dialogText() != null);
        assertEquals("We will let Bob Stone and Carol Reed know about your introduction.", dialogText());
        tapDialog();
        result(create, method);
        assertTrue(create.isFinishing());
        assertNull(HomeActivity.intent1);

        JSONObject made = new JSONObject(backend.call(ann.id, "GET", "by_you", "")).getJSONArray("invitations").getJSONObject(0);
        assertEquals("Bob Carol 3 You both love hiking", made.getString("user1_first_name") + " "
                + made.getString("user2_first_name") + " " + made.getInt("relation_type") + " " + made.getString("reason"));
        JSONObject seen = new JSONObject(backend.call(bob.id, "GET", "for_you", "")).getJSONArray("invitations").getJSONObject(0);
        assertEquals("Carol Ann", seen.getString("rel_user_first_name") + " " + seen.getString("userBy_first_name"));
    }
}
