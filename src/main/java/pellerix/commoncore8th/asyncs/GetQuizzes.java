/*
 * Looks up one quiz row by the request's id and builds a Quiz from it, with synced true only for
 * 1. The delegate gets a list, which is empty when no row has that id.
 */
package pellerix.commoncore8th.asyncs;

import android.content.Context;

import org.json.JSONObject;

import pellerix.commoncore8th.interfaces.AsyncResponse;
import pellerix.commoncore8th.models.Quiz;

public class GetQuizzes extends AppAsync {

    public GetQuizzes(Context context, AsyncResponse delegate, JSONObject requests, boolean showLoading) {
        super(context, delegate, requests);
    }

    @Override
    protected Object doInBackground(Void... voids) {
        return read("SELECT id, origin, origin_token, synced FROM quizzes WHERE id = ?",
                c -> new Quiz(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3) == 1),
                requests.optString("id"));
    }
}
