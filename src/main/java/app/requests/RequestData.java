package app.requests;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One challenge request: the transaction it belongs to and the user's answer.
 */
public final class RequestData {
    public final String transactionId;
    public final String answer;

    public RequestData(String transactionId, String answer) {
        this.transactionId = transactionId;
        this.answer = answer;
    }

    /**
     * Both fields go in as given. JSONObject.put drops the key when its value is null.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("transactionId", transactionId).put("answer", answer);
    }
}
