/*
 * Connection listener that logs each event and remembers when the connection closed. The next
 * connected call after a close counts as a reconnection. A close on error also shows a toast.
 */
package com.quickblox.sample.utils.qb;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.quickblox.sample.App;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/** Logs the chat connection's events; a connection made again after it closed counts as a reconnection. */
public class VerboseQbChatConnectionListener implements ConnectionListener {
    private static final String TAG = VerboseQbChatConnectionListener.class.getSimpleName();
    private final View rootView;
    /**
     * Set by either close callback and cleared on the next connect; it starts false, so the first
     * connect is not a reconnection.
     */
    private boolean closed;

    public VerboseQbChatConnectionListener(View rootView) {
        this.rootView = rootView;
    }

    @Override
    public void connected(XMPPConnection connection) {
        Log.i(TAG, "connected()");
        // A close followed by connected calls reconnectionSuccessful once; a later connected
        // without a close between does not.
        if (closed) {
            closed = false;
            reconnectionSuccessful();
        }
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        Log.i(TAG, "authenticated()");
    }

    @Override
    public void connectionClosed() {
        Log.i(TAG, "connectionClosed()");
        closed = true;
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        Log.i(TAG, "connectionClosedOnError(): " + e.getLocalizedMessage());
        closed = true;
        // Uses the view's context when one was given, otherwise the application context.
        Toast.makeText(rootView != null ? rootView.getContext() : App.getInstance(),
                "Chat connection lost", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only logs here; a subclass can override it to react to a reconnection.
     */
    public void reconnectionSuccessful() {
        Log.i(TAG, "reconnectionSuccessful()");
    }
}
