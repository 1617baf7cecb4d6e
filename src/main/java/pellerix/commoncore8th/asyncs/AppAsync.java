/*
 * Base of the database and network tasks. A subclass does its work in doInBackground, off the main
 * thread, and onPostExecute hands whatever it returned to the AsyncResponse delegate on the main
 * thread. Database subclasses describe a row with a Row lambda, and read runs the query and
 * collects the rows.
 */
package pellerix.commoncore8th.asyncs;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.util.ArrayList;

import pellerix.commoncore8th.helpers.DatabaseHelper;
import pellerix.commoncore8th.interfaces.AsyncResponse;

// What the app's asyncs share: the work runs off the main thread, its result goes to the delegate on it.
abstract class AppAsync extends AsyncTask<Void, Void, Object> {
    interface Row<T> {
        T from(Cursor cursor);
    }

    final Context context;
    final JSONObject requests;
    private final AsyncResponse delegate;

    AppAsync(Context context, AsyncResponse delegate, JSONObject requests) {
        // Holding the application context keeps a running task from keeping an activity alive.
        this.context = context.getApplicationContext();
        this.delegate = delegate;
        this.requests = requests;
    }

    // The column that a request names: "id" when it has one, else "token"
    String requestedColumn() {
        return requests.has("id") ? "id" : "token";
    }

    <T> ArrayList<T> read(String sql, Row<T> row, String... args) {
        // Each call opens its own helper and closes the cursor and helper before returning. The
        // args bind to the ? marks in order, and a query with no rows gives an empty list.
        ArrayList<T> rows = new ArrayList<>();
        DatabaseHelper helper = new DatabaseHelper(context);
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            rows.add(row.from(cursor));
        }
        cursor.close();
        helper.close();
        return rows;
    }

    @Override
    protected void onPostExecute(Object output) {
        delegate.processFinish(output);
    }
}
