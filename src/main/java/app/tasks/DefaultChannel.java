package app.tasks;

import app.requests.RequestData;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;

import org.json.JSONException;

/**
 * Signs each request as a JWS (HMAC SHA-256 with the channel's key) and hands it to the callback.
 */
public final class DefaultChannel {
    private final byte[] key;

    public DefaultChannel(byte[] key) {
        this.key = key;
    }

    public void send(RequestData request, RequestController.Callback callback) throws JSONException, JOSEException {
        // The payload is the request's JSON text, with an HS256 header.
        JWSObject jws = new JWSObject(new JWSHeader(JWSAlgorithm.HS256), new Payload(request.toJson().toString()));
        // MACSigner throws a JOSEException when the key is shorter than the 256 bits HS256 needs.
        jws.sign(new MACSigner(key));
        // The callback gets the compact form: header.payload.signature, each part base64url.
        callback.onSent(jws.serialize());
    }
}
