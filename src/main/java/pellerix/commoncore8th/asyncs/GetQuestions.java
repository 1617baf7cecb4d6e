/*
 * Counts the premium questions of one part, whose token comes under the key getPartPremiumCount,
 * and hands the delegate that count as an Integer.
 */
package pellerix.commoncore8th.asyncs;

import android.content.Context;

import org.json.JSONObject;

import pellerix.commoncore8th.interfaces.AsyncResponse;

public class GetQuestions extends AppAsync {

    public GetQuestions(Context context, AsyncResponse delegate, JSONObject requests, boolean showLoading) {
        super(context, delegate, requests);
    }

    @Override
    protected Object doInBackground(Void... voids) {
        // COUNT(*) returns one row even when nothing matches, so get(0) always finds a count, 0 in
        // that case.
        return read("SELECT COUNT(*) FROM questions WHERE part_token = ? AND premium = 1",
                c -> c.getInt(0), requests.optString("getPartPremiumCount")).get(0);
    }
}
