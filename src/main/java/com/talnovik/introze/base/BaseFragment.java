package com.talnovik.introze.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talnovik.introze.R;

/**
 * Base for the chat fragments: a blocking progress dialog with a message, an error message with an
 * optional retry, and onResumeFinished, which runs at the end of every onResume.
 */
public abstract class BaseFragment extends Fragment {

    private ProgressDialog progressDialog;

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume, so subclasses refresh only when the fragment is fully
        // resumed.
        onResumeFinished();
    }

    /**
     * Called once onResume has finished; subclasses refresh what they show here.
     */
    public void onResumeFinished() {
    }

    protected void showProgressDialog(@StringRes int messageId) {
        // A detached fragment has no activity, and getString would throw, so nothing is shown.
        if (!isAdded()) {
            return;
        }
        // One dialog is reused, so repeated calls only change its message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            // It cannot be cancelled, so Back cannot dismiss it. Only hideProgressDialog does.
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(getString(messageId));
        progressDialog.show();
    }

    protected void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the message with the error's text. With a click listener the dialog offers a retry
     * button that calls it.
     */
    protected void showErrorSnackbar(@StringRes int messageId, Exception e, final View.OnClickListener clickListener) {
        if (!isAdded()) {
            return;
        }
        String message = getString(messageId);
        // The error text follows a colon, e.g. "Load failed: timeout". A null exception or message
        // leaves the text plain.
        if (e != null && e.getMessage() != null) {
            message = message + ": " + e.getMessage();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(message);
        if (clickListener != null) {
            builder.setPositiveButton(R.string.dlg_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The retry listener receives the fragment's root view, which is null once the
                    // view is gone.
                    clickListener.onClick(getView());
                }
            });
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        builder.show();
    }
}
