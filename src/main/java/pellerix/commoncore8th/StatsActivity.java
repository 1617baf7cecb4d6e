/*
 * Shows the results screen after a quiz and then offers follow-up actions. onCreate reads the
 * score map and quiz id from the launching Intent, and loadQuizModel fetches the Quiz
 * asynchronously. updatePageInfo then loads the Test or Part the quiz came from, or neither, and
 * only after that load does initiateViews build the score circles, stars, premium offers and
 * navigation buttons. Premium users on a test can rank their score through server requests that
 * first register the device user if needed and upload the score once. Unlocking premium goes
 * through a BillingProcessor, and a completed purchase recreates the activity so the premium flag
 * is read again.
 */
package pellerix.commoncore8th;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.airbnb.lottie.LottieAnimationView;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.navigation.NavigationView;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import pellerix.commoncore8th.adapters.ProgressCircleAdapter;
import pellerix.commoncore8th.asyncs.GetParts;
import pellerix.commoncore8th.asyncs.GetPractices;
import pellerix.commoncore8th.asyncs.GetQuestions;
import pellerix.commoncore8th.asyncs.GetQuizzes;
import pellerix.commoncore8th.asyncs.GetTests;
import pellerix.commoncore8th.asyncs.PremiumAppUserRequests;
import pellerix.commoncore8th.asyncs.UpdateQuiz;
import pellerix.commoncore8th.configs.Config;
import pellerix.commoncore8th.helpers.Internet;
import pellerix.commoncore8th.helpers.NavigationDrawerHelper;
import pellerix.commoncore8th.helpers.OurPreferences;
import pellerix.commoncore8th.helpers.Purchases;
import pellerix.commoncore8th.interfaces.AsyncResponse;
import pellerix.commoncore8th.models.Part;
import pellerix.commoncore8th.models.Practice;
import pellerix.commoncore8th.models.Quiz;
import pellerix.commoncore8th.models.Test;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the drawer's item listener, passing clicks to NavigationDrawerHelper, and as the billing
 * handler for the purchase flow started through Purchases.
 */
public class StatsActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, BillingProcessor.IBillingHandler {

    TextView scoreTv;
    CircularProgressIndicator correctAnsweredCountCircle;
    CircularProgressIndicator wrongAnsweredCountCircle;
    CircularProgressIndicator notAnsweredCountCircle;
    LinearLayout animatedStarsContainer;
    LottieAnimationView trophyAnimation;
    LovelyStandardDialog backDialog;
    Purchases purchases;
    BillingProcessor bp;
    /**
     * Read from OurPreferences once in onCreate. After a purchase the activity is recreated so
     * this flag is re-read rather than updated in place.
     */
    Boolean premium = false;

    TextView buyPremiumTestTitleTv;
    TextView buyPremiumTestBuilderTitleTv;
    TextView buyPremiumPartTitleTv;
    Button buyPremiumBtn;
    LinearLayout buyPremiumTextContainer;
    LinearLayout buyPremiumTestTextContainer;
    LinearLayout buyPremiumTestBuilderTextContainer;
    LinearLayout buyPremiumPartTextContainer;
    LinearLayout buyPremiumAnimationContainer;
    LinearLayout buyPremiumAds;

    Button goToNextPartBtn;
    Button retryTestBtn;
    TextView reviewTestTv;

    /**
     * Score map from the Intent extra "stats". initiateViews reads the keys score,
     * allQuestionsCount, countCorrectAnswered, countWrongAnswered and countNotAnswered, and
     * unboxes each one, so all of them must be present.
     */
    private HashMap<String, Integer> stats;
    /**
     * Set only when GetQuizzes returns at least one row. Its origin decides which of test or part
     * gets loaded, and the retry and review buttons read it later.
     */
    private Quiz quiz;
    /**
     * At most one of test and part is set, because updatePageInfo takes exactly one branch. That
     * choice selects the compare box, the points panel, the premium text and the back-navigation
     * target.
     */
    private Test test;
    private Part part;
    /**
     * Stored as a Long from getLongExtra, which defaults to 0. The back dialog passes it back to
     * QuizActivity so the answers can be reviewed.
     */
    private Long quizId;
    LinearLayout pointLl;
    TextView currentPoint;
    TextView allPoints;
    TextView pointAbility;
    TextView pointAbilityDescription;
    TextView pointPercentileTv;
    TextView pointQuantileTv;

    LinearLayout compareLl;
    LinearLayout compareAnimationContainer;
    Button compareMyScoreBtn;

    // Navigation Drawer
    NavigationView navigationView=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);

        OurPreferences preferences = new OurPreferences(this);
        // Fixes the premium state for this instance. initiateViews, the compare button and
        // adsSellPremium all branch on it.
        if (preferences.checkIfPremium()) {this.premium = true;}

        // Created before Purchases because Purchases receives this processor. The activity itself
        // is passed as handler, so purchase results arrive in onProductPurchased and
        // onBillingError.
        bp = new BillingProcessor(this, new Config().getGoogleSecret(), this);
        bp.initialize();
        purchases = new Purchases(this, bp);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.bringToFront();

        // Add custom navigation drawer clicker
        Button navButton = findViewById(R.id.navigationDrawerBtn);
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This toolbar button toggles the drawer: if it is open it closes, otherwise it
                // opens.
                if ( drawer.isDrawerOpen(GravityCompat.START) ) {drawer.closeDrawer(GravityCompat.START);}
                else {drawer.openDrawer(GravityCompat.START);}

            }
        });
        // Set navigation button icon
        navButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                AppCompatResources.getDrawable(this, R.drawable.ic_menu),
                null,
                null
        );
        // bringToFront keeps the custom button above the other views so it can still take touches.
        navButton.bringToFront();

        // Getting the stats passed in the intent
        if (getIntent().hasExtra("stats")) {
            // Unchecked cast of the Serializable extra. If the extra is absent, stats stays null
            // and any later initiateViews call would fail on its first stats lookup.
            stats = (HashMap<String,Integer>) getIntent().getSerializableExtra("stats");
        }
        if (getIntent().hasExtra("quizId")) {
            // Without a quizId extra, loadQuizModel is never called, so initiateViews never runs
            // and the screen keeps only the bare layout and drawer.
            quizId = getIntent().getLongExtra("quizId", 0);
            loadQuizModel();

        }

    }

    /**
     * Runs once, at the end of the async chain, after test or part has been assigned. The sections
     * below test those fields to decide what to show, so calling it earlier would always produce
     * the test-builder variant.
     */
    private void initiateViews(){
        scoreTv = findViewById(R.id.reviewScoreTv);
        correctAnsweredCountCircle = findViewById(R.id.reviewCorrectAnsweredCountCircle);
        wrongAnsweredCountCircle = findViewById(R.id.reviewWrongAnsweredCountCircle);
        notAnsweredCountCircle= findViewById(R.id.reviewNotAnsweredCountCircle);

        // String concatenation prints the boxed score directly, e.g. 75 gives "Your score: 75%".
        scoreTv.setText("Your score: " + String.valueOf(stats.get("score")) + "%");

        // Each circle uses the total question count as its maximum, so the three circles together
        // split the whole quiz. For example, 20 questions with 12 correct, 5 wrong and 3
        // unanswered fill 12/20, 5/20 and 3/20.
        correctAnsweredCountCircle.setMaxProgress(stats.get("allQuestionsCount"));
        correctAnsweredCountCircle.setCurrentProgress(stats.get("countCorrectAnswered"));
        correctAnsweredCountCircle.setProgress(stats.get("countCorrectAnswered"), stats.get("allQuestionsCount"));
        // The adapter gets a mode string and the total, so the circle text can be built from the
        // total rather than shown as a bare number.
        correctAnsweredCountCircle.setProgressTextAdapter(new ProgressCircleAdapter("answeredStat", stats.get("allQuestionsCount")));

        wrongAnsweredCountCircle.setMaxProgress(stats.get("allQuestionsCount"));
        wrongAnsweredCountCircle.setCurrentProgress(stats.get("countWrongAnswered"));
        wrongAnsweredCountCircle.setProgress(stats.get("countWrongAnswered"), stats.get("allQuestionsCount"));
        wrongAnsweredCountCircle.setProgressTextAdapter(new ProgressCircleAdapter("wrongAnsweredStat", stats.get("allQuestionsCount")));

        notAnsweredCountCircle.setMaxProgress(stats.get("allQuestionsCount"));
        notAnsweredCountCircle.setCurrentProgress(stats.get("countNotAnswered"));
        notAnsweredCountCircle.setProgress(stats.get("countNotAnswered"), stats.get("allQuestionsCount"));
        notAnsweredCountCircle.setProgressTextAdapter(new ProgressCircleAdapter("notAnsweredStat", stats.get("allQuestionsCount")));

        animatedStarsContainer = findViewById(R.id.animatedStarsContainer);
        // The container must be looked up before this call, because showScoreAsAnimatedStar adds
        // its views to it.
        showScoreAsAnimatedStar(stats.get("score"));

        // Point
        pointLl = findViewById(R.id.pointLl);
        currentPoint = findViewById(R.id.currentPoint);
        allPoints = findViewById(R.id.allPoints);
        pointAbility = findViewById(R.id.pointAbility);
        pointAbilityDescription = findViewById(R.id.pointAbilityDescription);
        pointPercentileTv = findViewById(R.id.pointPercentileTv);
        pointQuantileTv = findViewById(R.id.pointQuantileTv);


        // Show Compare Container
        if (test != null){
            showTestCompareContainer();
        }

        // The scale-score panel is shown only to premium users on a test. For everyone else
        // pointLl keeps its layout visibility.
        if (premium) {
            if (test != null) {
                showTestPoints(pointLl, currentPoint, allPoints,  pointAbility);
            }
        }

        // Must run after test and part are known, because the premium pitch text depends on which
        // one is set.
        adsSellPremium();

        goToNextPartBtn = findViewById(R.id.goToNextPartBtn);
        retryTestBtn = findViewById(R.id.retryTestBtn);
        reviewTestTv = findViewById(R.id.reviewTestTv);

        TextView goToDashboard = findViewById(R.id.goToDashboard);
        // The Integer is unboxed for the comparison. Only a perfect score on a part swaps the
        // retry button for a next-topic button, whose label and target arrive later from
        // getNextUndonePartAndUpdateNextPartBtn.
        if (stats.get("score") == 100 && part != null) {
            retryTestBtn.setVisibility(View.GONE);
            goToNextPartBtn.setVisibility(View.VISIBLE);
            getNextUndonePartAndUpdateNextPartBtn(part, goToNextPartBtn);
        }

        retryTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StatsActivity.this, QuizActivity.class);
                // Each origin relaunches QuizActivity with a different extra: a part or test
                // token, or the quiz id for a built test. Any other origin starts QuizActivity
                // with no extra at all.
                if (quiz.getOrigin().equals("part")) {
                    intent.putExtra("partToken", quiz.getOrigin_token());
                } else if (quiz.getOrigin().equals("test")) {
                    intent.putExtra("testToken", quiz.getOrigin_token());
                } else if (quiz.getOrigin().equals("test_builder")) {
                    intent.putExtra("testBuilderId", quiz.getId());
                }
                startActivity(intent);
            }
        });
        reviewTestTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StatsActivity.this, QuizActivity.class);
                intent.putExtra("quizId", quiz.getId());
                startActivity(intent);
            }
        });

        // A part result leads back to its chapter, scrolled to that part. Tests and built tests
        // return to MainActivity.
        if (part != null) {
            goToDashboard.setText(R.string.go_to_chapter_back);
        }
        goToDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (part != null) {
                    Intent intent = new Intent(StatsActivity.this, ChapterActivity.class);
                    intent.putExtra("token", part.getChapter_token());
                    intent.putExtra("scrollTo", part.getToken());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(StatsActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    // Compare Stats for premium users
    private void checkPrivilegesAndShowCompare() {
        // Reached only from compareMyScoreBtn for premium users. It picks one of three request
        // chains: if no register token is stored, register the device first; if the quiz was never
        // uploaded, upload the score; otherwise only fetch the comparison.
        Boolean isNetworkConnected = new Internet(this).isNetworkConnected();
        if (isNetworkConnected) {
            // The trophy view switches to a loading animation here. hideCompareLoading swaps it
            // back once a server reply has been handled.
            showCompareLoading();
            OurPreferences preferences = new OurPreferences(this);
            if (!preferences.getRegisterToken().equals("")) {
                // The synced flag stops the same quiz score from being uploaded twice. Only
                // AddScoreAndShowCompare sets it, through updateQuizAndSetSynced.
                if (quiz.getSynced()) {
                    showCompare();
                } else {
                    AddScoreAndShowCompare();
                }
            } else{
                addNewPremiumAppUserAndShowCompare();
            }
        } else {
            new Internet(this).showNoInternetDialog();
        }
    }
    private void showCompareLoading() {
        trophyAnimation.setAnimation("compare_loading_animation.json");
        trophyAnimation.playAnimation();
    }
    private void hideCompareLoading() {
        trophyAnimation.setAnimation("trophy_animation.json");
        trophyAnimation.playAnimation();
    }
    private void addNewPremiumAppUserAndShowCompare() {
        Config config = new Config();
        // Builds the registration URL from Config values. The replace calls strip any CR or LF
        // characters those values might contain.
        String url = config.getUrl() + "/api/public/add-app-user/" + config.getAppToken() + ":" + config.getRegisterToken() + "/" + config.getAppToken();
        url = url.replace("\n", "").replace("\r", "");
        PremiumAppUserRequests premiumAppUserRequests = new PremiumAppUserRequests(this, new AsyncResponse() {
            @Override
            public void processFinish(Object output) {
                String response = (String) output;
                // An empty response is ignored entirely, so no dialog appears and the loading
                // animation keeps playing.
                if (!response.equals("")) {
                    try {
                        JSONObject result = new JSONObject(response);
                        if (result.getString("result").equals("success")) {
                            OurPreferences preferences = new OurPreferences(StatsActivity.this);
                            preferences.setRegisterToken(result.getString("userToken"));
                            // The new token is saved before the score upload because
                            // AddScoreAndShowCompare reads it back from OurPreferences.
                            AddScoreAndShowCompare();
                        } else {
                            new Internet(StatsActivity.this).showConnectionProblemDialog();
                        }
                    } catch (JSONException e) {
                        new Internet(StatsActivity.this).showConnectionProblemDialog();
                        hideCompareLoading();
                    }
                }
            }
        }, url, false);
        premiumAppUserRequests.execute();
    }

    private void AddScoreAndShowCompare() {
        Config config = new Config();
        try {
            // Both tokens are Base64-encoded with NO_WRAP so no line breaks appear, then
            // URL-encoded because Base64 output can contain characters that are not allowed in a
            // URL path segment.
            String testToken = URLEncoder.encode(Base64.encodeToString(test.getToken().getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
            String userToken = URLEncoder.encode(Base64.encodeToString(new OurPreferences(this).getRegisterToken().getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");

            // The score travels as the last path segment, so the server receives the same
            // percentage shown in scoreTv.
            String url = config.getUrl() + "/api/public/add-user-score/" + userToken + "/" + testToken + "/" + String.valueOf(stats.get("score"));
            url = url.replace("\n", "").replace("\r", "");

            PremiumAppUserRequests premiumAppUserRequests = new PremiumAppUserRequests(this, new AsyncResponse() {
                @Override
                public void processFinish(Object output) {
                    String response = (String) output;
                    if (!response.equals("")) {
                        try {
                            JSONObject result = new JSONObject(response);
                            if (result.getString("result").equals("success")) {
                                // The quiz is marked synced only after the server reports success.
                                // A later compare for this quiz then uses showCompare and does not
                                // upload again.
                                updateQuizAndSetSynced();
                                showCompareStats(result.getInt("allTriesCount"), result.getInt("rank"));
                            } else {
                                new Internet(StatsActivity.this).showConnectionProblemDialog();
                            }
                            hideCompareLoading();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            new Internet(StatsActivity.this).showConnectionProblemDialog();
                            hideCompareLoading();
                        }
                    }
                }
            }, url, false);
            premiumAppUserRequests.execute();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * Updates the in-memory flag immediately and persists it through UpdateQuiz. The callback is
     * empty because nothing waits for the write to finish.
     */
    private void updateQuizAndSetSynced() {
        quiz.setSynced(true);
        new UpdateQuiz(this, quiz, new AsyncResponse() {
            @Override
            public void processFinish(Object output) {
            }
        }, false).execute();
    }
    private void showCompare() {
        Config config = new Config();
        try {
            String testToken = URLEncoder.encode(Base64.encodeToString(test.getToken().getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
            String userToken = URLEncoder.encode(Base64.encodeToString(new OurPreferences(this).getRegisterToken().getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");

            // Same token encoding as the upload, but this endpoint only reads the user's rank for
            // this test and score.
            String url = config.getUrl() + "/api/public/compare-user-score/" + userToken + "/" + testToken + "/" + String.valueOf(stats.get("score"));
            url = url.replace("\n", "").replace("\r", "");

            PremiumAppUserRequests premiumAppUserRequests = new PremiumAppUserRequests(this, new AsyncResponse() {
                @Override
                public void processFinish(Object output) {
                    String response = (String) output;
                    if (!response.equals("")) {
                        try {
                            JSONObject result = new JSONObject(response);
                            if (result.getString("result").equals("success")) {
                                showCompareStats(result.getInt("allTriesCount"), result.getInt("rank"));
                            } else {
                                new Internet(StatsActivity.this).showConnectionProblemDialog();
                            }
                            hideCompareLoading();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            new Internet(StatsActivity.this).showConnectionProblemDialog();
                            hideCompareLoading();
                        }
                    }
                }
            }, url, false);
            premiumAppUserRequests.execute();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * Turns a rank into the share of test takers beaten. Rank 1 always gives 100, and a rank equal
     * to the total gives 0.
     */
    private void showCompareStats(int allTriesCount, int rank) {
        int betterThan = 0;
        if (rank == 1) {
            betterThan = 100;
        } else if (allTriesCount == rank || rank == 1) {
            betterThan = 0;
        } else{
            // The float cast avoids integer division, and the int cast truncates. For example, 50
            // takers at rank 11 gives (50 − 11) / 50 × 100 = 78.
            betterThan = (int) ((float) (allTriesCount - rank) / allTriesCount * 100);
        }
        // Hiding the button ensures only one result view is appended per activity instance.
        compareMyScoreBtn.setVisibility(View.GONE);
        Spanned compareText = Html.fromHtml("Your ranking is <font color=\"blue\" size =\"30\"><B>" + rank + "</B></font> from <font><B>" + allTriesCount + "</B></font> test takers." +
        "<br /><br />You are better than <font color=\"blue\" size =\"30\"><B>" + betterThan + "%</B></font> of test takers.");
        TextView resultView = new TextView(this);
        resultView.setGravity(Gravity.CENTER);
        resultView.setTextSize(15);
        resultView.setPadding(5, 40, 5, 40);
        resultView.setText(compareText);

        // Appended programmatically to compareLl, below whatever the layout already holds.
        compareLl.addView(resultView);
    }
    private void adsSellPremium() {
        buyPremiumAds = findViewById(R.id.buyPremiumAds);
        buyPremiumAnimationContainer = findViewById(R.id.buyPremiumAnimationContainer);
        buyPremiumTextContainer = findViewById(R.id.buyPremiumTextContainer);
        buyPremiumTestTextContainer = findViewById(R.id.buyPremiumTestTextContainer);
        buyPremiumTestBuilderTextContainer = findViewById(R.id.buyPremiumTestBuilderTextContainer);
        buyPremiumPartTextContainer = findViewById(R.id.buyPremiumPartTextContainer);
        buyPremiumTestTitleTv = findViewById(R.id.buyPremiumTestTitleTv);
        buyPremiumTestBuilderTitleTv = findViewById(R.id.buyPremiumTestBuilderTitleTv);
        buyPremiumPartTitleTv = findViewById(R.id.buyPremiumPartTitleTv);
        buyPremiumBtn = findViewById(R.id.buyPremiumBtn);

        // The buy button is wired for every user. For non-premium users the section below also
        // makes the pitch visible.
        buyPremiumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchases.purchasePremiumProcess();
            }
        });

        // Only non-premium users see the pitch. The button wobbles for 1500 ms, repeated 10 times,
        // and a gift animation is added to the container.
        if (!premium) {
            YoYo.with(Techniques.Wobble)
                    .duration(1500)
                    .repeat(10)
                    .playOn(buyPremiumBtn);

            LottieAnimationView animationView = new LottieAnimationView(this);
            animationView.setAnimation("gift_animation.json");
            animationView.playAnimation();
            buyPremiumAnimationContainer.addView(animationView);

            buyPremiumAds.setVisibility(View.VISIBLE);
            // Priority is test, then part, then test builder, matching the single branch
            // updatePageInfo took.
            if (test != null) {
                buyPremiumTestTextContainer.setVisibility(View.VISIBLE);
            } else if (part != null) {
                buyPremiumPartTextContainer.setVisibility(View.VISIBLE);
                updatePartPremiumQuestionsCount();
            } else {
                buyPremiumTestBuilderTextContainer.setVisibility(View.VISIBLE);
                // The test-builder text takes its number directly from Config.premiumQuestionCount
                // rather than from a request.
                buyPremiumTestBuilderTitleTv.setText("Get +" + new Config().premiumQuestionCount + " more questions in your selection for next building");
            }
        }
    }
    /**
     * Asks GetQuestions for the premium question count of this part. The label is filled in when
     * the async result arrives, and the callback casts that result to Integer.
     */
    private void updatePartPremiumQuestionsCount() {
        JSONObject requestsJson = new JSONObject();
        try {
            requestsJson.put("getPartPremiumCount", part.getToken());
        } catch (JSONException e) {}
        GetQuestions getQuestions = new GetQuestions(this, new AsyncResponse() {
            @Override
            public void processFinish(Object output) {
                int count = (Integer) output;
                buyPremiumPartTitleTv.setText("Get " + count + " more questions about " + part.getName());
            }
        }, requestsJson, false);
        getQuestions.execute();
    }

    // Handle navigation item click
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // All drawer navigation goes through the shared helper. Returning true marks the item as
        // selected.
        NavigationDrawerHelper navigationDrawerHelper = new NavigationDrawerHelper();
        navigationDrawerHelper.onNavigationItemSelected(this, this, item);

        return true;
    }

    private void showTestPoints(LinearLayout pointLl, TextView currentPoint, TextView allPoints, TextView pointAbility) {
        pointLl.setVisibility(View.VISIBLE);
        // calculateStats returns the same map held in the stats field, so this local copy sees the
        // same counts.
        HashMap<String, Integer> stats = calculateStats();

        int correctAnswered = stats.get("countCorrectAnswered");

        // Raw score to scale score, quantile and percentile
        int rawToScale = 0;
        String quantile = "";
        int percentile = 0;
        // Maps the number of correct answers through a fixed table to a scale score, a quantile
        // string and a percentile. Counts outside 0 to 42 match no case and keep 0, "" and 0. For
        // example, 24 correct gives 1650, "850Q" and 45.
        switch (correctAnswered) {
            case 0: rawToScale = 1065; quantile = "EM"; percentile = 0; break;
            case 1: rawToScale = 1198; quantile = "145Q"; percentile = 0; break;
            case 2: rawToScale = 1276; quantile = "265Q"; percentile = 0; break;
            case 3: rawToScale = 1324; quantile = "340Q"; percentile = 0; break;
            case 4: rawToScale = 1358; quantile = "390Q"; percentile = 0; break;
            case 5: rawToScale = 1386; quantile = "435Q"; percentile = 1; break;
            case 6: rawToScale = 1410; quantile = "475Q"; percentile = 1; break;
            case 7: rawToScale = 1431; quantile = "505Q"; percentile = 2; break;
            case 8: rawToScale = 1449; quantile = "535Q"; percentile = 3; break;
            case 9: rawToScale = 1466; quantile = "560Q"; percentile = 5; break;
            case 10: rawToScale = 1482; quantile = "585Q"; percentile = 7; break;
            case 11: rawToScale = 1496; quantile = "610Q"; percentile = 9; break;
            case 12: rawToScale = 1510; quantile = "630Q"; percentile = 11; break;
            case 13: rawToScale = 1523; quantile = "650Q"; percentile = 13; break;
            case 14: rawToScale = 1536; quantile = "670Q"; percentile = 16; break;
            case 15: rawToScale = 1548; quantile = "690Q"; percentile = 18; break;
            case 16: rawToScale = 1560; quantile = "710Q"; percentile = 20; break;
            case 17: rawToScale = 1572; quantile = "725Q"; percentile = 23; break;
            case 18: rawToScale = 1583; quantile = "745Q"; percentile = 26; break;
            case 19: rawToScale = 1595; quantile = "760Q"; percentile = 29; break;
            case 20: rawToScale = 1606; quantile = "780Q"; percentile = 32; break;
            case 21: rawToScale = 1617; quantile = "795Q"; percentile = 35; break;
            case 22: rawToScale = 1628; quantile = "815Q"; percentile = 38; break;
            case 23: rawToScale = 1639; quantile = "830Q"; percentile = 41; break;
            case 24: rawToScale = 1650; quantile = "850Q"; percentile = 45; break;
            case 25: rawToScale = 1662; quantile = "865Q"; percentile = 48; break;
            case 26: rawToScale = 1673; quantile = "885Q"; percentile = 52; break;
            case 27: rawToScale = 1685; quantile = "900Q"; percentile = 55; break;
            case 28: rawToScale = 1700; quantile = "925Q"; percentile = 61; break;
            case 29: rawToScale = 1710; quantile = "940Q"; percentile = 63; break;
            case 30: rawToScale = 1723; quantile = "960Q"; percentile = 66; break;
            case 31: rawToScale = 1737; quantile = "985Q"; percentile = 70; break;
            case 32: rawToScale = 1751; quantile = "1005Q"; percentile = 74; break;
            case 33: rawToScale = 1767; quantile = "1030Q"; percentile = 78; break;
            case 34: rawToScale = 1784; quantile = "1055Q"; percentile = 81; break;
            case 35: rawToScale = 1802; quantile = "1085Q"; percentile = 84; break;
            case 36: rawToScale = 1822; quantile = "1115Q"; percentile = 88; break;
            case 37: rawToScale = 1854; quantile = "1165Q"; percentile = 91; break;
            case 38: rawToScale = 1874; quantile = "1195Q"; percentile = 93; break;
            case 39: rawToScale = 1908; quantile = "1250Q"; percentile = 96; break;
            case 40: rawToScale = 1956; quantile = "1325Q"; percentile = 98; break;
            case 41: rawToScale = 2034; quantile = "1445Q"; percentile = 99; break;
            case 42: rawToScale = 2166; quantile = "1450Q"; percentile = 100; break;

        }
        // Shown against a fixed maximum of 2166, the value of the top table row.
        currentPoint.setText(rawToScale + "");
        allPoints.setText("/2166");
        // Appends ": value" to the label text the view already holds. It runs once per activity
        // instance, so the suffix is not repeated.
        this.pointPercentileTv.setText(this.pointPercentileTv.getText() + ": " + percentile);
        this.pointQuantileTv.setText(this.pointQuantileTv.getText() + ": " + quantile);

        // The ability band depends on the raw correct count, not the scale score: up to 18, 19 to
        // 27, 28 to 36, and 37 or more. For example, 24 correct falls in the second band.
        if (correctAnswered <= 18) {
            pointAbility.setText( "Did Not Meet Grade Level");
            pointAbility.setTextColor( Color.parseColor("#c00000"));
            pointAbilityDescription.setText(Html.fromHtml( "<b>Ooops! Unfortunately, you did not meet standard scale score. It means that you</b> " +
                    "are unlikely to succeed in the next grade or course without significant, ongoing academic intervention." +
                    "<br />To prepare for your next Common Core Math test, you can go to Practice section and study more."));
        } else if (correctAnswered <= 27) {
            pointAbility.setText( "Approaches Grade Level");
            pointAbility.setTextColor( Color.parseColor("#9b3568"));
            pointAbilityDescription.setText(Html.fromHtml( "<b>Nice! You</b> met the minimum standard scale score. <b>Congratulation!</b>" +
                    "<br /><b>Your score means that</b> you are likely to succeed in the next grade or course with targeted academic intervention." +
                    "<br /><b>But you can do better!</b> To prepare for your next Common Core Math test, you can go to Practice section and study more. "));
        } else if (correctAnswered <= 36) {
            pointAbility.setText( "Meets Grade Level");
            pointAbility.setTextColor( Color.parseColor("#2f5496"));
            pointAbilityDescription.setText(Html.fromHtml(
                    "<b>Awesome! You met postsecondary readiness standard scale score.</b>" +
                    "<br />Your score demonstrates that you have a high likelihood of success in the next grade or course but may still need some short\u2010term, targeted academic intervention." +
                    "<br /><b>You can do better!</b> To prepare for your next Common Core Math test, you can go to Practice section and study more."));
        } else {
            pointAbility.setText( "Masters Grade Level");
            pointAbility.setTextColor( Color.parseColor("#007000"));
            pointAbilityDescription.setText(Html.fromHtml(
                    "<b>Amazing! You did a GREAT Job!</b>" +
                    "<br />Your score shows that You are expected to succeed in the next grade or course with little or no academic intervention."));
        }

    }
    /**
     * Called only when a test is loaded. It reveals the compare box, creates the trophyAnimation
     * that the loading helpers later swap, and routes the button to either the comparison or a
     * premium purchase.
     */
    private void showTestCompareContainer() {
        compareLl = findViewById(R.id.compareLl);
        compareLl.setVisibility(View.VISIBLE);
        compareAnimationContainer = findViewById(R.id.compareAnimationContainer);
        compareMyScoreBtn = findViewById(R.id.compareMyScoreBtn);
        compareMyScoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (premium) {
                    checkPrivilegesAndShowCompare();
                } else {
                    purchases.purchasePremiumProcess();
                }
            }
        });

        trophyAnimation = new LottieAnimationView(this);
        trophyAnimation.setAnimation("trophy_animation.json");
        trophyAnimation.playAnimation();
        compareAnimationContainer.addView(trophyAnimation);
    }

    // Calculate Stats
    private HashMap<String, Integer> calculateStats() {
        // Returns the Intent-supplied map unchanged. No recomputation happens here.
        return this.stats;
    }

    /**
     * Looks for the next part to offer after a perfect part score, sending the current part id and
     * its chapter token to GetParts. If none comes back, it falls back to the first practice.
     * Until a callback arrives, the button keeps its layout text and has no listener set here.
     */
    private void getNextUndonePartAndUpdateNextPartBtn(Part part, Button btn) {
        JSONObject requestsJson = new JSONObject();
        try {
            requestsJson.put("nextPart", part.getId());
            requestsJson.put("chapterToCheck", part.getChapter_token());
        } catch (JSONException e) {}

        GetParts getParts = new GetParts(this, new AsyncResponse(){
            @Override
            public void processFinish(Object output){
                final ArrayList<Part> fetchedParts = (ArrayList<Part>) output;

                // Only the first returned part is used, both for the label and as the QuizActivity
                // target.
                if (fetchedParts.size() > 0) {
                    btn.setText("Next Topic: " + fetchedParts.get(0).getName());
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(StatsActivity.this, QuizActivity.class);
                            intent.putExtra("partToken", fetchedParts.get(0).getToken());
                            startActivity(intent);
                        }
                    });
                } else {
                    // The practice lookup sends an empty request. If it returns anything, the
                    // first practice opens PracticeActivity; if it returns nothing, the button is
                    // hidden.
                    JSONObject requestsJson = new JSONObject();
                    GetPractices getPractices = new GetPractices(StatsActivity.this, new AsyncResponse(){
                        @Override
                        public void processFinish(Object output){
                            final ArrayList<Practice> practices = (ArrayList<Practice>) output;
                            if (practices.size() > 0) {
                                btn.setText(R.string.show_chapters_list);
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(StatsActivity.this, PracticeActivity.class);
                                        intent.putExtra("token", practices.get(0).getToken());
                                        startActivity(intent);
                                    }
                                });
                            } else {
                                btn.setVisibility(View.GONE);
                            }
                        }
                    }, requestsJson,  false);
                    getPractices.execute();
                }
            }
        }, requestsJson,  false);
        getParts.execute();
    }
    // Load Quiz Model
    public void loadQuizModel() {
        // Starts the whole page-building chain. Nothing is shown until this fetch and the
        // follow-up part or test fetch have both completed.
        JSONObject requestsJson = new JSONObject();
        try {
            requestsJson.put("id", quizId);
        } catch (JSONException e) {}

        GetQuizzes getQuizzes = new GetQuizzes(this, new AsyncResponse(){
            @Override
            public void processFinish(Object output){
                final ArrayList<Quiz> fetchedQuizzes = (ArrayList<Quiz>) output;

                // If no quiz is found, updatePageInfo is never called and initiateViews never
                // runs.
                if (fetchedQuizzes.size() > 0) {
                    quiz = fetchedQuizzes.get(0);
                    // The quiz origin token is passed as either the part token or the test token.
                    // Any other origin, such as a built test, passes no token and ends in
                    // updateTestBuilderInfo.
                    if (quiz.getOrigin().equals("test")) {
                        updatePageInfo(null, 0, quiz.getOrigin_token(), 0);
                    } else if (quiz.getOrigin().equals("part")) {
                        updatePageInfo(quiz.getOrigin_token(), 0, null, 0);
                    } else {
                        updatePageInfo(null, 0, null, 0);
                    }
                }
            }
        }, requestsJson,  false);
        getQuizzes.execute();
    }
    // If the test or part exist, we get the relevant info
    public void updatePageInfo(@Nullable String partToken, int partId, @Nullable String testToken, int testId) {
        // Part data wins over test data. Intent extras are checked first, and the method argument
        // is used only when no part extra exists.
        if (getIntent().hasExtra("partToken") || getIntent().hasExtra("partId") || partToken != null || partToken != null) {
            // The part exists
            JSONObject requestsJson = new JSONObject();
            try {
                // Precedence for the part request is the Intent id, then the Intent token, then
                // the partId argument, then the partToken argument.
                if (getIntent().hasExtra("partId")) {
                    requestsJson.put("id", getIntent().getIntExtra("partId", 0));
                } else if (getIntent().hasExtra("partToken")){
                    requestsJson.put("token", getIntent().getStringExtra("partToken"));
                } else if (partId > 0){
                    requestsJson.put("id", partId);
                } else if (partToken != null) {
                    requestsJson.put("token", partToken);
                }
            } catch (JSONException e) {}

            GetParts getParts = new GetParts(this, new AsyncResponse(){
                @Override
                public void processFinish(Object output){
                    ArrayList<Part> fetchedParts = (ArrayList<Part>) output;
                    // Takes the first fetched part, which assumes the lookup returns at least one
                    // row.
                    updatePartInfo(fetchedParts.get(0));
                }
            }, requestsJson, false);
            getParts.execute();
        } else  if (getIntent().hasExtra("testToken") || getIntent().hasExtra("testId") || testToken != null || testId > 0) {
            JSONObject requestsJson = new JSONObject();
            try {
                if (getIntent().hasExtra("testId")) {
                    requestsJson.put("id", getIntent().getIntExtra("testId", 0));
                } else if (getIntent().hasExtra("testToken")){
                    requestsJson.put("token", getIntent().getStringExtra("testToken"));
                }
                // Runs after the Intent extras are read, so a testId or testToken argument
                // replaces an Intent value stored under the same key.
                if (testId > 0) {
                    requestsJson.put("id", testId);
                } else if (testToken != null){
                    requestsJson.put("token", testToken);
                }
            } catch (JSONException e) {}

            GetTests getTests = new GetTests(this, new AsyncResponse(){
                @Override
                public void processFinish(Object output){
                    ArrayList<Test> fetchedTests = (ArrayList<Test>) output;
                    updateTestInfo(fetchedTests.get(0));
                }
            }, requestsJson, false);
            getTests.execute();
        } else {
            // Neither a part nor a test applies, so the page is built with both fields null, which
            // gives the test-builder variant.
            updateTestBuilderInfo();
        }
    }
    /**
     * These three entry points end the async chain. Each sets at most one context field and then
     * builds the views exactly once.
     */
    public void updateTestInfo(Test fetchedTest) {
        this.test = fetchedTest;
        initiateViews();
    }
    public void updateTestBuilderInfo() {
        initiateViews();
    }
    public void updatePartInfo(Part fetchedPart) {
        this.part = fetchedPart;
        initiateViews();
    }

    // Get Score Title and Image
    private String getScoreTitle(int score) {

        // Integer division buckets the score into fifths. For example, 85 gives 4 and 100 gives 5.
        // Values 0 to 1, meaning scores below 40, keep the default title.
        int stars = score / 20;

        String title = getString(R.string.not_good);
        if (stars == 2) {
            title = getString(R.string.you_can_do_better);
        } else if (stars == 3) {
            title = getString(R.string.not_that_bad);
        } else if (stars == 4) {
            title = getString(R.string.good_but_not_enough);
        } else if (stars == 5) {
            title = getString(R.string.wow_greate);
        }

        return title;
    }
    private int getScoreImage(int score) {
        // Uses the same bucketing as getScoreTitle. Any score below 40 falls back to the one-star
        // image.
        int stars = score / 20;
        int imageId = R.drawable.icon_one_start_yellow;
        if (stars == 2) {
            imageId = R.drawable.icon_two_start_yellow;
        } else if (stars == 3) {
            imageId = R.drawable.icon_three_start_yellow;
        } else if (stars == 4) {
            imageId = R.drawable.icon_four_start_yellow;
        } else if (stars == 5) {
            imageId = R.drawable.icon_five_start_yellow;
        }
        return imageId;
    }

    // Show Score as Animated Star
    private void showScoreAsAnimatedStar(int score) {
        // One star per full 20 points, with a minimum of one. For example, 59 gives 2 stars and 10
        // is raised to 1.
        int stars = score / 20;
        if (stars < 1) {stars = 1;}

        ArrayList<LottieAnimationView> starArray = new ArrayList<>();

        for (int i = 1; i <= stars; i++) {
            LottieAnimationView animationView = new LottieAnimationView(this);
            animationView.setAnimation("star_animation.json");

            int width = (int) getResources().getDimension(R.dimen.statStarWidth);
            int height = (int) getResources().getDimension(R.dimen.statStarHeight);
            animationView.setLayoutParams(new LinearLayout.LayoutParams(width, height));

            animatedStarsContainer.addView(animationView);
            starArray.add(animationView);
        }

        for (final LottieAnimationView animation: starArray) {
            // Every star is posted with the same 1000 ms delay, so all of them start playing
            // together about a second after the views are added.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    animation.playAnimation();
                }
            }, 1000);
        }

    }

    // Back Dialog
    @Override
    public void onBackPressed() {
        // An open drawer consumes the back press. Otherwise a dialog offers a review of the
        // answers or a return to the dashboard, instead of simply finishing the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else{
            backDialog = new LovelyStandardDialog(this, LovelyStandardDialog.ButtonLayout.VERTICAL)
                    .setTopColorRes(R.color.colorPrimaryDark)
                    .setButtonsColorRes(R.color.colorPrimaryDark)
                    .setTitle(R.string.do_you_want_to_review_your_answers)
                    .setMessage(R.string.if_you_want_to_review_say_yes)
                    .setPositiveButton(R.string.yes_show_my_answers, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(StatsActivity.this, QuizActivity.class);
                            // Passes the boxed quizId read in onCreate. QuizActivity is expected
                            // to open that quiz for review.
                            intent.putExtra("quizId", quizId);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.go_to_dashboard, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(StatsActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                    });
            backDialog.show();
        }
    }
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Any billing error, including a cancelled purchase, shows the same purchase-failed toast.
        Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_LONG).show();
    }
    @Override
    public void onBillingInitialized() {}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the result first. Only results it does not handle reach the
        // default implementation.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onPurchaseHistoryRestored() {}
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Toast.makeText(this, R.string.this_is_a_premium_account_now, Toast.LENGTH_LONG).show();
        // Premium is persisted before recreate, because the new instance reads it again in
        // onCreate.
        new OurPreferences(this).makeUserPremium();
        recreate();
    }
    @Override
    protected void onPause() {
        // Dismissing the dialog here keeps it from outliving the activity's window.
        if(backDialog!=null){backDialog.dismiss();}
        super.onPause();
    }
    @Override
    public void onDestroy() {
        if(backDialog!=null){backDialog.dismiss();}
        // Releases the billing processor created in onCreate, and is skipped if onCreate never
        // reached that point.
        if (bp!=null){bp.release();}
        super.onDestroy();
    }

}
