package cws;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One answer of the CWS stand-in: an HTTP status and the envelope's data and errors.
 */
public class Reply {

    final int status;
    final JSONObject data;
    final JSONArray errors = new JSONArray();

    private Reply(int status, JSONObject data) {
        this.status = status;
        this.data = data;
    }

    /** A 200 answer carrying this data object (an empty one when null). */
    public static Reply ok(JSONObject data) {
        return new Reply(200, null == data ? new JSONObject() : data);
    }

    /** A 200 answer whose data is {"results": [...]} plus any other key/value pairs given. */
    public static Reply results(JSONArray results, Object... more) throws Exception {
        JSONObject data = new JSONObject().put("results", results);
        for (int i = 0; i + 1 < more.length; i += 2) {
            data.put((String) more[i], more[i + 1]);
        }
        return ok(data);
    }

    /**
     * The 401 that asks the app to sign in with LinkedIn again: the app opens this path (relative
     * to the API base) in a pop-over and retries the call once signed in.
     */
    public static Reply signInAgain(String path) throws Exception {
        Reply reply = new Reply(401, new JSONObject().put("oauth_redirect_url", path));
        reply.errors.put("oauth_error");
        return reply;
    }

    /** An answer with this status and these error strings, and no data. */
    public static Reply error(int status, String... errors) {
        Reply reply = new Reply(status, null);
        for (String error : errors) {
            reply.errors.put(error);
        }
        return reply;
    }
}
