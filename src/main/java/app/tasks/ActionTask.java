/*
 * Runnable that sends one RequestData through the source RequestController's channel, together
 * with that controller's callback. The JSON and JOSE exceptions that send can throw are wrapped in
 * SDKRuntimeException, because run cannot throw checked exceptions.
 */
package app.tasks;

import app.requests.RequestData;

import com.nimbusds.jose.JOSEException;
import com.stripe.android.stripe3ds2.exceptions.SDKRuntimeException;

import org.json.JSONException;

public final class ActionTask implements Runnable {
    public final RequestController source;
    public final RequestData request;

    @Override
    public final void run() {
        try {
            ((DefaultChannel) this.source.channel).send(this.request, this.source.callback);
        } catch (JSONException e) {
            throw new SDKRuntimeException(new RuntimeException(e));
        } catch (JOSEException e) {
            throw new SDKRuntimeException(new RuntimeException(e));
        }
    }

    public ActionTask(RequestController source, RequestData request) {
        this.source = source;
        this.request = request;
    }
}
