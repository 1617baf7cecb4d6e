/*
 * Drives the stats screen under Robolectric against a local score server. Each test writes the
 * database rows the screen reads, starts the screen with a stats map and a quiz id, and flushes
 * the main looper. It then checks the views, the stored flags and preferences, and the screens
 * opened next. setUp has to run before any start, because the server's port reaches Config.getUrl
 * only through the system property it sets.
 */
package pellerix.commoncore8th;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

import pellerix.commoncore8th.helpers.DatabaseHelper;
import pellerix.commoncore8th.helpers.OurPreferences;
import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {
    private Application app;
    private ScoreServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The asyncs run their work at once; their results wait for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The server is built with port 0 and asked for getPort afterwards. The URL built from
        // that port is what Config.getUrl returns while the test runs.
        server = new ScoreServer(0);
        System.setProperty("scoreServerUrl", "http://localhost:" + server.getPort());
    }

    @After
    public void tearDown() {
        // Stopped after every test, so the next setUp starts its own server.
        server.stop();
    }

    // A row of the app's database, as the app's other screens write it
    private long insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // The arguments come in column, value pairs, and an odd count runs past the array's end.
        // Every value goes in as text, and SQLite's INTEGER affinity turns "1" back into 1 in done
        // and premium, so the app's = 0 and = 1 filters still match.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        DatabaseHelper helper = new DatabaseHelper(app);
        // The returned row id is what the tests pass on as quizId.
        long id = helper.getWritableDatabase().insert(table, null, values);
        helper.close();
        return id;
    }

    private long quiz(String origin, String originToken) {
        return insert("quizzes", "origin", origin, "origin_token", originToken);
    }

    private long testQuiz() {
        // Each call adds another tests row with token test1, and a quiz whose origin points at it.
        insert("tests", "token", "test1");
        return quiz("test", "test1");
    }

    private long partQuiz() {
        // part1 sits in chapter1 with done left at 0, which the next-part tests build on.
        insert("parts", "name", "Fractions", "token", "part1", "chapter_token", "chapter1");
        return quiz("part", "part1");
    }

    private ActivityController<StatsActivity> controller;

    // The app opens the screen after a quiz with its stats and the quiz's row
    private StatsActivity start(long quizId, int score, int correct, int wrong, int notAnswered) {
        HashMap<String, Integer> stats = new HashMap<>();
        stats.put("score", score);
        // The total is derived rather than passed in: correct 6, wrong 3 and not answered 1 give
        // 10, the denominator in every circle's text.
        stats.put("allQuestionsCount", correct + wrong + notAnswered);
        stats.put("countCorrectAnswered", correct);
        stats.put("countWrongAnswered", wrong);
        stats.put("countNotAnswered", notAnswered);
        Intent intent = new Intent(app, StatsActivity.class).putExtra("stats", stats).putExtra("quizId", quizId);
        // setup takes the screen through create, start, resume and visible. controller is replaced
        // on each call, so controller.get() always refers to the latest screen.
        controller = Robolectric.buildActivity(StatsActivity.class, intent).setup();
        // This flushes the delegate calls that the asyncs posted while the screen started. Checks
        // made before it would see the views before those results.
        idle();
        return controller.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(StatsActivity activity, int id) {
        // The cast fails the test if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(StatsActivity activity, int id) {
        // performClick runs the listener at once. The idle after it lets any async result started
        // by the click reach the screen before the test checks it.
        activity.findViewById(id).performClick();
        idle();
    }

    // The screen that the screen opened last
    private Intent opened(Class<?> screen) {
        // getNextStartedActivity removes the intent it returns from Robolectric's queue. It
        // returns null when nothing was started, and getComponent then throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void showsScoreCirclesAndStarsOfABuiltTest() {
        // A test_builder quiz with 6 + 3 + 1 = 10 questions, so each circle counts out of 10.
        StatsActivity activity = start(quiz("test_builder", null), 60, 6, 3, 1);

        assertEquals("Your score: 60%", text(activity, R.id.reviewScoreTv));
        // The expected texts have formatText's shape: count, slash, total, newline, word.
        assertEquals("6/10\nCorrect", activity.findViewById(R.id.reviewCorrectAnsweredCountCircle).getContentDescription());
        assertEquals("3/10\nWrong", activity.findViewById(R.id.reviewWrongAnsweredCountCircle).getContentDescription());
        assertEquals("1/10\nNot answered", activity.findViewById(R.id.reviewNotAnsweredCountCircle).getContentDescription());
        // A score of 60 expects three stars. abilityLevelsAndStarsFollowTheirBounds expects one
        // star for 10.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.animatedStarsContainer)).getChildCount());
        // The 500 is the value of Config.premiumQuestionCount.
        assertEquals("Get +500 more questions in your selection for next building", text(activity, R.id.buyPremiumTestBuilderTitleTv));
        assertEquals(View.GONE, activity.findViewById(R.id.compareLl).getVisibility());
    }

    @Test
    public void premiumTestShowsScaleScorePercentileQuantileAndAbility() {
        new OurPreferences(app).makeUserPremium();
        // 26 + 10 + 6 = 42 questions, the same total the ability test uses. 26 correct is expected
        // to show 1673 of 2166 with the percentile, quantile and level below.
        StatsActivity activity = start(testQuiz(), 61, 26, 10, 6);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.pointLl).getVisibility());
        assertEquals("1673", text(activity, R.id.currentPoint));
        assertEquals("/2166", text(activity, R.id.allPoints));
        assertEquals("Percentile: 52", text(activity, R.id.pointPercentileTv));
        assertEquals("Quantile: 885Q", text(activity, R.id.pointQuantileTv));
        assertEquals("Approaches Grade Level", text(activity, R.id.pointAbility));
        assertEquals(Color.parseColor("#9b3568"), ((TextView) activity.findViewById(R.id.pointAbility)).getCurrentTextColor());
        // A premium user sees no premium offer.
        assertEquals(View.GONE, activity.findViewById(R.id.buyPremiumAds).getVisibility());
    }

    @Test
    public void abilityLevelsAndStarsFollowTheirBounds() {
        new OurPreferences(app).makeUserPremium();
        String[] levels = {"Did Not Meet Grade Level", "Approaches Grade Level", "Meets Grade Level", "Masters Grade Level"};
        // The highest correct count the test expects at each level out of 42. With i = 1 the quiz
        // has 27 correct and 15 wrong and must read Approaches Grade Level, the same level 26
        // correct gives in the premium test.
        int[] lastCorrectOfLevel = {18, 27, 36, 42};
        for (int i = 0; i < levels.length; i++) {
            // Each round inserts its own test row and quiz, so every screen starts from a new quiz
            // id.
            StatsActivity activity = start(testQuiz(), 50, lastCorrectOfLevel[i], 42 - lastCorrectOfLevel[i], 0);
            assertEquals(levels[i], text(activity, R.id.pointAbility));
        }
        // A score of 10 must drop to one star, against three for 60.
        StatsActivity lowScore = start(testQuiz(), 10, 1, 9, 0);
        assertEquals(1, ((LinearLayout) lowScore.findViewById(R.id.animatedStarsContainer)).getChildCount());
    }

    private String ranking(StatsActivity activity) {
        LinearLayout compare = activity.findViewById(R.id.compareLl);
        // The ranking is read as compareLl's last child, so any view placed after it in that
        // layout would be read instead.
        return ((TextView) compare.getChildAt(compare.getChildCount() - 1)).getText().toString();
    }

    private boolean synced(long quizId) {
        DatabaseHelper helper = new DatabaseHelper(app);
        // This reads the column straight from the database, so the check sees what was stored, not
        // any Quiz the screen holds.
        android.database.Cursor cursor = helper.getReadableDatabase()
                .rawQuery("SELECT synced FROM quizzes WHERE id = ?", new String[]{String.valueOf(quizId)});
        // The result of moveToFirst is not checked: a quiz id with no row makes getInt throw and
        // fails the test.
        cursor.moveToFirst();
        boolean synced = cursor.getInt(0) == 1;
        cursor.close();
        helper.close();
        return synced;
    }

    // Another test taker's score, through the server's own endpoints
    private void otherTakerScored(int score) {
        // Splitting the reply on double quotes puts the quoted strings at odd indexes, so [7] is
        // the fourth quoted string, taken as the new user's token.
        String user = server.answer("/api/public/add-app-user/app:register/app").split("\"")[7];
        // The user token and the test token go into the path Base64-encoded, followed by the
        // score. test1 is the token testQuiz uses, so these scores land on the same test.
        server.answer("/api/public/add-user-score/" + java.util.Base64.getEncoder().encodeToString(user.getBytes())
                + "/" + java.util.Base64.getEncoder().encodeToString("test1".getBytes()) + "/" + score);
    }

    @Test
    public void compareRegistersAddsTheScoreMarksTheQuizSyncedAndShowsTheRanking() {
        // The other takers' 40 and 90 bracket our 60. That makes us second of three and better
        // than one of three, shown as 33%.
        otherTakerScored(40);
        otherTakerScored(90);
        new OurPreferences(app).makeUserPremium();
        long quizId = testQuiz();
        // 25 + 10 + 7 = 42 questions.
        StatsActivity activity = start(quizId, 60, 25, 10, 7);

        click(activity, R.id.compareMyScoreBtn);

        // The click registered this device, so the stored token no longer has the empty default.
        assertFalse(new OurPreferences(app).getRegisterToken().isEmpty());
        assertTrue(synced(quizId));
        assertEquals("Your ranking is 2 from 3 test takers.\n\nYou are better than 33% of test takers.", ranking(activity));
        // Once the ranking is shown, the compare button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.compareMyScoreBtn).getVisibility());

        // The quiz is synced now: the next look only compares, and stores nothing more
        StatsActivity again = start(quizId, 60, 25, 10, 7);
        click(again, R.id.compareMyScoreBtn);
        // Still 2 of 3, so the second look added no taker.
        assertTrue(ranking(again).startsWith("Your ranking is 2 from 3 test takers."));

        // A test token whose Base64 form holds a slash stays one part of the request's path
        insert("tests", "token", "???");
        StatsActivity slashed = start(quiz("test", "???"), 60, 25, 10, 7);
        click(slashed, R.id.compareMyScoreBtn);
        // No other taker scored the test "???", so this user is ranked alone, 1 of 1.
        assertTrue(ranking(slashed).startsWith("Your ranking is 1 from 1 test takers."));
    }

    @Test
    public void compareWithoutNetworkOrWithAFailingServerShowsItsDialog() {
        new OurPreferences(app).makeUserPremium();
        StatsActivity activity = start(testQuiz(), 60, 25, 10, 7);

        // A user token that the server does not know: its answer is not a success
        new OurPreferences(app).setRegisterToken("stranger");
        // The network is still up here, so the server's failing answer shows connection_problem,
        // not no_internet.
        click(activity, R.id.compareMyScoreBtn);
        assertEquals(app.getString(R.string.connection_problem), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // With no active network, Internet.isNetworkConnected returns false. no_internet is the
        // message that showNoInternetDialog uses.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(activity, R.id.compareMyScoreBtn);
        assertEquals(app.getString(R.string.no_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void sellsThePremiumQuestionsOfThePart() {
        long quizId = partQuiz();
        // Of these four rows, only the two premium rows of part1 pass the filter GetQuestions
        // applies. The non-premium part1 row and the premium part2 row fall outside it, so the
        // offer reads 2.
        insert("questions", "part_token", "part1", "premium", 1);
        insert("questions", "part_token", "part1", "premium", 1);
        insert("questions", "part_token", "part1", "premium", 0);
        insert("questions", "part_token", "part2", "premium", 1);
        StatsActivity activity = start(quizId, 50, 5, 5, 0);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.buyPremiumAds).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buyPremiumPartTextContainer).getVisibility());
        // The part offer holds one animation child.
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.buyPremiumAnimationContainer)).getChildCount());
        assertEquals("Get 2 more questions about Fractions", text(activity, R.id.buyPremiumPartTitleTv));
    }

    @Test
    public void purchaseStaysUnpaidUntilTheStoreReportsIt() {
        StatsActivity activity = start(testQuiz(), 61, 26, 10, 6);
        // Without premium, the test offer is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buyPremiumTestTextContainer).getVisibility());

        click(activity, R.id.buyPremiumBtn);
        click(activity, R.id.compareMyScoreBtn);
        assertFalse(new OurPreferences(app).checkIfPremium());
        assertNull(ShadowDialog.getLatestDialog());
        // Until the store reports a purchase, the buy click stores nothing. Comparing as a
        // non-premium user neither opens a dialog nor registers.
        assertTrue(new OurPreferences(app).getRegisterToken().isEmpty());

        // A store error only shows purchase_failed and leaves the premium flag unset.
        activity.onBillingError(1, null);
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());

        // premium is Purchases.PREMIUM_PRODUCT_ID. The idle lets the screen finish what the
        // purchase set off.
        activity.onProductPurchased("premium", null);
        idle();
        assertEquals(app.getString(R.string.this_is_a_premium_account_now), ShadowToast.getTextOfLatestToast());
        assertTrue(new OurPreferences(app).checkIfPremium());
        // The controller now holds a different instance, so the screen was rebuilt, and the
        // rebuilt screen shows the premium points.
        assertTrue(controller.get() != activity);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pointLl).getVisibility());
    }

    private Intent retry(long quizId) {
        // Each retry starts a new screen for the quiz, clicks retry, and takes the QuizActivity
        // intent off the queue.
        click(start(quizId, 50, 5, 5, 0), R.id.retryTestBtn);
        return opened(QuizActivity.class);
    }

    @Test
    public void retryOpensTheQuizScreenForTheQuizOrigin() {
        // The built quiz is inserted first and checked last, so its id differs from the part and
        // test quizzes made in between. Row ids start at 1, so the default 0 never matches a real
        // id.
        long builtQuiz = quiz("test_builder", null);
        // Part and test quizzes pass their origin token under a key named for the origin. A built
        // quiz passes its own id instead.
        assertEquals("part1", retry(partQuiz()).getStringExtra("partToken"));
        assertEquals("test1", retry(testQuiz()).getStringExtra("testToken"));
        assertEquals(builtQuiz, retry(builtQuiz).getLongExtra("testBuilderId", 0));
    }

    @Test
    public void reviewOpensTheQuizScreenWithTheQuiz() {
        long quizId = testQuiz();
        click(start(quizId, 50, 5, 5, 0), R.id.reviewTestTv);
        // Review passes the quiz's own id, not its origin token.
        assertEquals(quizId, opened(QuizActivity.class).getLongExtra("quizId", 0));
    }

    @Test
    public void aFullScoreOffersTheNextUndonePartOfTheChapter() {
        long quizId = partQuiz();
        // Of the three parts added here, only Percents is in chapter1, after part1's id, and not
        // done. Decimals is done and Angles is in chapter2.
        insert("parts", "name", "Decimals", "token", "part2", "chapter_token", "chapter1", "done", 1);
        insert("parts", "name", "Percents", "token", "part3", "chapter_token", "chapter1");
        insert("parts", "name", "Angles", "token", "part4", "chapter_token", "chapter2");
        StatsActivity activity = start(quizId, 100, 10, 0, 0);

        // A full score hides retry and offers the next part instead.
        assertEquals(View.GONE, activity.findViewById(R.id.retryTestBtn).getVisibility());
        assertEquals("Next Topic: Percents", text(activity, R.id.goToNextPartBtn));
        click(activity, R.id.goToNextPartBtn);
        assertEquals("part3", opened(QuizActivity.class).getStringExtra("partToken"));
    }

    @Test
    public void aFullScoreOnTheLastPartOffersThePracticesOrNothing() {
        long quizId = partQuiz();
        StatsActivity withoutPractices = start(quizId, 100, 10, 0, 0);
        // With no practices, a full score on the chapter's last part hides the next button.
        assertEquals(View.GONE, withoutPractices.findViewById(R.id.goToNextPartBtn).getVisibility());

        insert("practices", "token", "practice1");
        insert("practices", "token", "practice2");
        StatsActivity activity = start(quizId, 100, 10, 0, 0);
        assertEquals(app.getString(R.string.show_chapters_list), text(activity, R.id.goToNextPartBtn));
        click(activity, R.id.goToNextPartBtn);
        // The practice with the lower id, practice1, is the one opened, in line with GetPractices'
        // ORDER BY id.
        assertEquals("practice1", opened(PracticeActivity.class).getStringExtra("token"));
    }

    @Test
    public void aPartGoesBackToItsChapterAndOthersToTheDashboard() {
        StatsActivity activity = start(partQuiz(), 50, 5, 5, 0);
        assertEquals(app.getString(R.string.go_to_chapter_back), text(activity, R.id.goToDashboard));
        click(activity, R.id.goToDashboard);
        // A part quiz goes back to its chapter, passing the chapter token and the part to scroll
        // to.
        Intent intent = opened(ChapterActivity.class);
        assertEquals("chapter1", intent.getStringExtra("token"));
        assertEquals("part1", intent.getStringExtra("scrollTo"));

        click(start(testQuiz(), 50, 5, 5, 0), R.id.goToDashboard);
        // A test quiz goes to the dashboard instead.
        opened(MainActivity.class);
    }

    // Robolectric draws no frames: the drawer's slide goes on where a frame would ask it to
    private void settle(DrawerLayout drawer) {
        // Fifty steps of 20 ms give the slide a second of looper time, and computeScroll moves the
        // drawer's scroller on at each step.
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void theRoundButtonOpensAndClosesTheDrawerAndItsMenuOpensTheDashboard() {
        StatsActivity activity = start(testQuiz(), 50, 5, 5, 0);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        click(activity, R.id.navigationDrawerBtn);
        // Both open and close go through settle, because the slide ends only once computeScroll
        // has caught up.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        click(activity, R.id.navigationDrawerBtn);
        settle(drawer);
        // A drawer still sliding shut counts as visible, so this checks that closing finished.
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));

        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // Running the dashboard menu action must open MainActivity, the one case
        // NavigationDrawerHelper handles.
        navigationView.getMenu().performIdentifierAction(R.id.nav_dashboard, 0);
        opened(MainActivity.class);
    }

    @Test
    public void backClosesTheDrawerElseAsksToReviewTheAnswers() {
        long quizId = testQuiz();
        StatsActivity activity = start(quizId, 50, 5, 5, 0);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so it is open at once, before back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer open, back only closed it and raised no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        activity.onBackPressed();
        // button1 is the dialog's positive button, which leads to the review. button2 below is the
        // negative one, which leads to the dashboard.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(quizId, opened(QuizActivity.class).getLongExtra("quizId", 0));

        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        opened(MainActivity.class);

        // Back before the quiz has loaded still opens the review of that quiz
        ShadowPausedAsyncTask.overrideExecutor(task -> {});
        StatsActivity loading = start(quizId, 50, 5, 5, 0);
        loading.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(quizId, opened(QuizActivity.class).getLongExtra("quizId", 0));
    }
}
