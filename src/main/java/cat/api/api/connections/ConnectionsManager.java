package cat.api.api.connections;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * The one door to the API: every call is a GET of BASE_URL followed by the endpoint, for example
 * "getzones&operation=1&type=1&location=4". The answer goes to the handler on the main thread.
 */
public class ConnectionsManager {

    /**
     * Where the API answers: this machine, where the stand-in in stubs/api runs (see README).
     */
    public static String BASE_URL = "http://localhost:8080/?";

    /**
     * One client for every call, but each call gets its own context over the client's shared one:
     * the client keeps a call's connection in its context, so calls running at once must not share
     * that, or one can find the other's connection already closed.
     */
    private static AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                                       String contentType, ResponseHandlerInterface responseHandler, Context context) {
            // The new context looks up what it lacks in the shared one, while what a call stores
            // stays in its own.
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };

    public static void get(String endpoint, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // The endpoint must already be encoded; a null params adds nothing to the query.
        client.get(BASE_URL + endpoint, params, responseHandler);
    }
}
