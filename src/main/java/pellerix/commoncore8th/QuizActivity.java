package pellerix.commoncore8th;

import androidx.appcompat.app.AppCompatActivity;

// A screen that StatsActivity opens; its own content is not part of this code.
public class QuizActivity extends AppCompatActivity {
}
