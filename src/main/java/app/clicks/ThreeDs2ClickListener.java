/*
 * Binds one ThreeDS2Button to a ChallengeScreen, so a click passes that stored button to
 * onButtonClicked rather than the view the click came from.
 */
package app.clicks;

import android.view.View;

import com.stripe.android.stripe3ds2.views.ThreeDS2Button;

public final class ThreeDs2ClickListener implements View.OnClickListener {
    public final ChallengeScreen presenter;
    public final ThreeDS2Button button;

    public ThreeDs2ClickListener(ChallengeScreen presenter, ThreeDS2Button button){
        this.presenter = presenter;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        presenter.onButtonClicked(button);
    }
}
