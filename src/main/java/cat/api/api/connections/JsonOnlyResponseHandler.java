package cat.api.api.connections;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * A JsonHttpResponseHandler for which an answer that is not JSON, such as a server's error page,
 * ends in onFailure(int, Header[], Throwable, JSONObject), as a failed request does.
 */
public class JsonOnlyResponseHandler extends JsonHttpResponseHandler {

    /**
     * The library calls this when the body parses to no JSON object or array.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // The casts pick the JSONObject overload; onFailure is overloaded, so bare nulls would not
        // compile.
        onFailure(statusCode, headers, (Throwable) null, (JSONObject) null);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // The String body is dropped, so errorResponse is always null here.
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }
}
