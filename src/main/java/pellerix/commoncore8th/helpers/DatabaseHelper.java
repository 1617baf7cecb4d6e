/*
 * Defines the five tables at version 1. SQLiteOpenHelper runs onCreate the first time the database
 * is opened, and the asyncs and tests each open their own helper and close it after use.
 */
package pellerix.commoncore8th.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The app's database: the quiz screen writes the quizzes, the app's content fills the rest.
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "commoncore8th.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // origin and origin_token tie a quiz to where it came from, such as a part or test token.
        // synced starts at 0.
        db.execSQL("CREATE TABLE quizzes (id INTEGER PRIMARY KEY, origin TEXT, origin_token TEXT, synced INTEGER DEFAULT 0)");
        // done defaults to 0, which GetParts reads as not yet done. chapter_token and
        // questions.part_token link rows by token, not by id.
        db.execSQL("CREATE TABLE parts (id INTEGER PRIMARY KEY, name TEXT, token TEXT, chapter_token TEXT, done INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE tests (id INTEGER PRIMARY KEY, token TEXT)");
        db.execSQL("CREATE TABLE practices (id INTEGER PRIMARY KEY, token TEXT)");
        db.execSQL("CREATE TABLE questions (id INTEGER PRIMARY KEY, part_token TEXT, premium INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
