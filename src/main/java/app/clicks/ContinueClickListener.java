/*
 * Forwards any view click to the proceed method of the ChallengeScreen's flow field; the clicked
 * view is not used.
 */
package app.clicks;

import android.view.View;

public final class ContinueClickListener implements View.OnClickListener {
    public final ChallengeScreen presenter;

    public ContinueClickListener(ChallengeScreen presenter){
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View view) {
        this.presenter.flow.proceed();
    }
}
