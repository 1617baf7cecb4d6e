/*
 * Fetches a URL with a plain GET off the main thread and hands the delegate the whole body as one
 * string. This task keeps no request JSON.
 */
package pellerix.commoncore8th.asyncs;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import pellerix.commoncore8th.interfaces.AsyncResponse;

// A GET request to the score server: its answer's body, or "" when the request fails.
public class PremiumAppUserRequests extends AppAsync {
    private final String url;

    public PremiumAppUserRequests(Context context, AsyncResponse delegate, String url, boolean showLoading) {
        super(context, delegate, null);
        this.url = url;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        try (InputStream body = new URL(url).openStream()) {
            // The \A delimiter matches only at the start of the input, so next() returns the
            // entire body as one token. An empty body has no token and yields the empty answer.
            Scanner scanner = new Scanner(body, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            return "";
        }
    }
}
