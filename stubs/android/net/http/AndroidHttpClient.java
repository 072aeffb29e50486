/*
 * Stand-in for Android's legacy AndroidHttpClient (the org.apache.http.legacy library), which
 * Robolectric's SDK 35 lacks. It holds only the members that the plug-in calls and hands the work
 * on to httpclient's DefaultHttpClient.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }

    public void close() {
        getConnectionManager().shutdown();
    }
}
