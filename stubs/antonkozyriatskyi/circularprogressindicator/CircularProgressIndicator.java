/*
 * Stand-in for antonkozyriatskyi's CircularProgressIndicator, which no registry here serves: a view that
 * draws the progress out of its maximum as an arc, with the text that its ProgressTextAdapter makes
 * (also its content description). Only the members that the app calls.
 */
package antonkozyriatskyi.circularprogressindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

public class CircularProgressIndicator extends View {

    public interface ProgressTextAdapter {
        @NonNull
        String formatText(double currentProgress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double maxProgress = 100;
    private double progress;
    /**
     * The default text is the double as it is, so 42 reads "42.0", unlike the library's default
     * adapter, which shows the whole number.
     */
    private ProgressTextAdapter textAdapter = String::valueOf;

    /**
     * Custom XML attributes in attrs are ignored here, unlike the library, which reads its colours
     * and sizes from them.
     */
    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxProgress(double maxProgress) {
        setProgress(progress, maxProgress);
    }

    public void setCurrentProgress(double progress) {
        setProgress(progress, maxProgress);
    }

    public void setProgress(double progress, double maxProgress) {
        this.progress = progress;
        this.maxProgress = maxProgress;
        update();
    }

    public void setProgressTextAdapter(ProgressTextAdapter textAdapter) {
        this.textAdapter = textAdapter;
        update();
    }

    private void update() {
        setContentDescription(textAdapter.formatText(progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getHeight() / 12f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        RectF circle = new RectF(x - radius, y - radius, x + radius, y + radius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(circle, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x30, 0x3F, 0x9F));
        canvas.drawArc(circle, -90, maxProgress > 0 ? (float) (360 * progress / maxProgress) : 0, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius / 3);
        String[] lines = textAdapter.formatText(progress).split("\n");
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x, y + paint.getTextSize() * (i + 1 - lines.length / 2f), paint);
        }
    }
}
