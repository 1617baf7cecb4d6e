/*
 * Turns a circle's progress into its label: the whole count, a slash, the total passed in, a
 * newline, and a word picked by kind.
 */
package pellerix.commoncore8th.adapters;

import androidx.annotation.NonNull;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

// The text of a stats circle: the count out of all questions and the kind of answers counted
public class ProgressCircleAdapter implements CircularProgressIndicator.ProgressTextAdapter {
    private final String kind;
    private final int all;

    public ProgressCircleAdapter(String kind, int all) {
        this.kind = kind;
        this.all = all;
    }

    @NonNull
    @Override
    public String formatText(double currentProgress) {
        String word = "Not answered";
        if (kind.equals("answeredStat")) {
            word = "Correct";
        } else if (kind.equals("wrongAnsweredStat")) {
            word = "Wrong";
        }
        // The cast truncates, so 6.9 shows as 6. With all 10 and kind answeredStat, 6.0 gives
        // "6/10\nCorrect", and any kind other than the two named ones reads Not answered.
        return (int) currentProgress + "/" + all + "\n" + word;
    }
}
