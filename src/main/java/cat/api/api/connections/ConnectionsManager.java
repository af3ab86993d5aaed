package cat.api.api.connections;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * The one door to the API: every call is a GET of BASE_URL followed by the endpoint, for example
 * "getzones&operation=1&type=1&location=4". The answer goes to the handler on the main thread.
 */
public class ConnectionsManager {

    /**
     * Where the API answers: this machine, where the stand-in in stubs/api runs (see README).
     */
    public static String BASE_URL = "http://localhost:8080/?";

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String endpoint, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(BASE_URL + endpoint, params, responseHandler);
    }
}
