/*
 * Loads parts rows as Part objects. It finds them either by one id or token, or as the undone
 * parts that follow a given part in its chapter.
 */
package pellerix.commoncore8th.asyncs;

import android.content.Context;

import org.json.JSONObject;

import pellerix.commoncore8th.interfaces.AsyncResponse;
import pellerix.commoncore8th.models.Part;

public class GetParts extends AppAsync {

    public GetParts(Context context, AsyncResponse delegate, JSONObject requests, boolean showLoading) {
        super(context, delegate, requests);
    }

    @Override
    protected Object doInBackground(Void... voids) {
        Row<Part> part = c -> new Part(c.getInt(0), c.getString(1), c.getString(2), c.getString(3));
        String columns = "SELECT id, name, token, chapter_token FROM parts WHERE ";
        // nextPart holds a part id and chapterToCheck a chapter token. With nextPart 1 and
        // chapter1, the parts of chapter1 with id 2 and up and done 0 come back in id order.
        if (requests.has("nextPart")) {
            // The parts of the chapter after the given one that are not done yet
            return read(columns + "chapter_token = ? AND id > ? AND done = 0 ORDER BY id", part,
                    requests.optString("chapterToCheck"), requests.optString("nextPart"));
        }
        // Otherwise id wins over token when the request has both, as requestedColumn decides.
        String column = requestedColumn();
        return read(columns + column + " = ?", part, requests.optString(column));
    }
}
