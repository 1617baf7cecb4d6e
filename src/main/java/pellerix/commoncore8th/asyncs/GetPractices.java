/*
 * Reads every practice token as a Practice, in id order. The query takes no arguments, and no rows
 * give an empty list.
 */
package pellerix.commoncore8th.asyncs;

import android.content.Context;

import org.json.JSONObject;

import pellerix.commoncore8th.interfaces.AsyncResponse;
import pellerix.commoncore8th.models.Practice;

public class GetPractices extends AppAsync {

    public GetPractices(Context context, AsyncResponse delegate, JSONObject requests, boolean showLoading) {
        super(context, delegate, requests);
    }

    @Override
    protected Object doInBackground(Void... voids) {
        return read("SELECT token FROM practices ORDER BY id", c -> new Practice(c.getString(0)));
    }
}
