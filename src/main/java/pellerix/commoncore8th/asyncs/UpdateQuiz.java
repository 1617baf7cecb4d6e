/*
 * Writes a Quiz's origin, origin token and synced flag back into its quizzes row off the main
 * thread. The delegate gets the number of rows changed.
 */
package pellerix.commoncore8th.asyncs;

import android.content.ContentValues;
import android.content.Context;

import pellerix.commoncore8th.helpers.DatabaseHelper;
import pellerix.commoncore8th.interfaces.AsyncResponse;
import pellerix.commoncore8th.models.Quiz;

public class UpdateQuiz extends AppAsync {
    private final Quiz quiz;

    public UpdateQuiz(Context context, Quiz quiz, AsyncResponse delegate, boolean showLoading) {
        super(context, delegate, null);
        this.quiz = quiz;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        ContentValues values = new ContentValues();
        values.put("origin", quiz.getOrigin());
        values.put("origin_token", quiz.getOrigin_token());
        // Synced is stored as 1 or 0, the same form GetQuizzes reads back as true only for 1.
        values.put("synced", quiz.getSynced() ? 1 : 0);
        DatabaseHelper helper = new DatabaseHelper(context);
        // id is the primary key, so the count is 1 when the row exists and 0 when it does not.
        // Nothing is inserted.
        int updated = helper.getWritableDatabase().update("quizzes", values, "id = ?",
                new String[]{String.valueOf(quiz.getId())});
        helper.close();
        return updated;
    }
}
