package cws;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One request to the CWS stand-in, as a route sees it.
 */
public class Call {

    public final String method;
    /** The path below the API base, without a trailing slash, e.g. "/user/12/messages". */
    public final String path;
    /** Query and form parameters together (a form value wins over a query value). */
    public final Map<String, String> params;
    /** The raw request body (form text or JSON). */
    public final String body;
    /** Values of the {name} parts of the matched route pattern. */
    public final Map<String, String> pathParams = new HashMap<String, String>();
    /** The signed-in member, or null on an open route without a session. */
    public final JSONObject member;
    public final Store store;

    Call(String method, String path, Map<String, String> params, String body, JSONObject member,
            Store store) {
        this.method = method;
        this.path = path;
        this.params = params;
        this.body = body;
        this.member = member;
        this.store = store;
    }

    public long memberId() {
        return member.optLong("id");
    }

    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String fallback) {
        String value = params.get(name);
        return null == value ? fallback : value;
    }

    public long longParam(String name, long fallback) {
        String value = params.get(name);
        return null == value || value.isEmpty() ? fallback : Long.parseLong(value);
    }

    public int intParam(String name, int fallback) {
        String value = params.get(name);
        return null == value || value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    public double doubleParam(String name, double fallback) {
        String value = params.get(name);
        return null == value || value.isEmpty() ? fallback : Double.parseDouble(value);
    }

    public long pathLong(String name) {
        return Long.parseLong(pathParams.get(name));
    }
}
