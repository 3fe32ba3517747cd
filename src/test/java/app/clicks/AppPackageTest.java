/*
 * Robolectric tests for small helpers in the app.clicks and app.tasks packages. One wires four
 * click listeners to a screen and checks what was recorded. One runs a task that must send
 * HMAC-signed JWS request data and throw for a short key. One runs a session-clearing task with
 * and without a listener. Each test builds its objects directly and checks counters or captured
 * output.
 */
package app.clicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;

import app.requests.RequestData;
import app.tasks.ActionTask;
import app.tasks.ClearTask;
import app.tasks.DefaultChannel;
import app.tasks.RequestController;
import app.tasks.SessionController;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.MACVerifier;
import com.stripe.android.stripe3ds2.exceptions.SDKRuntimeException;
import com.stripe.android.stripe3ds2.views.ThreeDS2Button;

import com.talnovik.introze.AppTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppPackageTest extends AppTestBase {
    /**
     * 32 bytes, the 256-bit minimum HS256 signing needs; the second test's 5-byte "short" key is
     * expected to be refused.
     */
    private static final byte[] KEY = "a-32-byte-secret-for-hmac-sha256".getBytes();

    @Test
    public void clicksReachTheChallengeScreen() {
        // A one-element array acts as a counter the lambda can change, since captured locals must
        // be effectively final.
        int[] proceeded = {0};
        ChallengeScreen screen = new ChallengeScreen(() -> proceeded[0]++);
        ThreeDS2Button button = new ThreeDS2Button(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                com.google.android.material.R.style.Theme_MaterialComponents_Light));
        button.setOnClickListener(new ThreeDs2ClickListener(screen, button));
        button.performClick();
        new CancelClickListener(screen).onClick(null);
        new ResendClickListener(screen).onClick(null);
        new ContinueClickListener(screen).onClick(null);
        assertSame(button, screen.pressedButton);
        assertEquals(2, screen.clickCount);
        assertEquals(1, proceeded[0]);
    }

    @Test
    public void actionTaskSendsSignedRequestsAndWrapsFailures() throws Exception {
        List<String> sent = new ArrayList<>();
        // sent::add captures each outgoing string. The first must parse as a JWS, verify with the
        // same key and carry transactionId "tx-1".
        new ActionTask(new RequestController(new DefaultChannel(KEY), sent::add), new RequestData("tx-1", "1234")).run();
        JWSObject jws = JWSObject.parse(sent.get(0));
        assertTrue(jws.verify(new MACVerifier(KEY)));
        assertEquals("tx-1", jws.getPayload().toJSONObject().get("transactionId"));
        try {
            // With the 5-byte key the run must throw SDKRuntimeException before anything is sent,
            // so sent still holds exactly one item.
            new ActionTask(new RequestController(new DefaultChannel("short".getBytes()), sent::add), new RequestData("tx-2", "1")).run();
            throw new AssertionError("a key too short for HS256 must fail");
        } catch (SDKRuntimeException expected) {
            assertEquals(1, sent.size());
        }
    }

    @Test
    public void clearTaskTellsTheListenerOnlyWhenThereIsOne() {
        int[] cleared = {0};
        new ClearTask(new SessionController(() -> cleared[0]++)).run();
        // A null listener must not throw, and only the first run counts, so the total is 1.
        new ClearTask(new SessionController(null)).run();
        assertEquals(1, cleared[0]);
    }
}
