/*
 * Forwards any view click to the stored ChallengeScreen's handleClick method; the clicked view
 * itself is not used.
 */
package app.clicks;

import android.view.View;

public final class ResendClickListener implements View.OnClickListener {
    public final ChallengeScreen presenter;
    public ResendClickListener(ChallengeScreen presenter) {
        this.presenter = presenter;
    }
    @Override
    public final void onClick(View view) {
        this.presenter.handleClick();
    }
}
