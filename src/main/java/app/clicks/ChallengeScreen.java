/*
 * Records what a challenge screen's buttons report: handleClick counts clicks, onButtonClicked
 * keeps the last button pressed, and the Flow given at construction is kept beside them.
 */
package app.clicks;

import com.stripe.android.stripe3ds2.views.ThreeDS2Button;

/**
 * A challenge screen: its buttons' click listeners report here.
 */
public class ChallengeScreen {
    public interface Flow {
        void proceed();
    }

    final Flow flow;
    int clickCount;
    ThreeDS2Button pressedButton;

    public ChallengeScreen(Flow flow) {
        this.flow = flow;
    }

    public void handleClick() {
        clickCount++;
    }

    public void onButtonClicked(ThreeDS2Button button) {
        pressedButton = button;
    }
}
