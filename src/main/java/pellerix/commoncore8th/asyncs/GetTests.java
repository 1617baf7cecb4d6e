/*
 * Loads the tokens of the tests whose id or token matches the request, as Test objects. An id of 3
 * gives WHERE id = ? bound to "3".
 */
package pellerix.commoncore8th.asyncs;

import android.content.Context;

import org.json.JSONObject;

import pellerix.commoncore8th.interfaces.AsyncResponse;
import pellerix.commoncore8th.models.Test;

public class GetTests extends AppAsync {

    public GetTests(Context context, AsyncResponse delegate, JSONObject requests, boolean showLoading) {
        super(context, delegate, requests);
    }

    @Override
    protected Object doInBackground(Void... voids) {
        String column = requestedColumn();
        return read("SELECT token FROM tests WHERE " + column + " = ?",
                c -> new Test(c.getString(0)), requests.optString(column));
    }
}
