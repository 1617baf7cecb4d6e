/*
 * Stand-in for yarolegovich's LovelyStandardDialog, which no registry here serves: a dialog with a
 * coloured top, a title, a message and two stacked buttons (android.R.id.button1 and button2) that run
 * their listeners and close it. Only the members that the app calls.
 */
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class LovelyStandardDialog {

    public enum ButtonLayout { VERTICAL }

    private final Context context;
    private final Dialog dialog;
    private final View top;
    private final TextView title;
    private final TextView message;
    private final Button positiveButton;
    private final Button negativeButton;

    /**
     * buttonLayout is ignored and the buttons are always stacked, while the library also offers
     * HORIZONTAL, which puts them side by side.
     */
    public LovelyStandardDialog(Context context, ButtonLayout buttonLayout) {
        this.context = context;
        dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        top = new View(context);
        layout.addView(top, ViewGroup.LayoutParams.MATCH_PARENT, 48);
        title = new TextView(context);
        title.setTextSize(20);
        layout.addView(title);
        message = new TextView(context);
        layout.addView(message);
        positiveButton = new Button(context);
        positiveButton.setId(android.R.id.button1);
        layout.addView(positiveButton);
        negativeButton = new Button(context);
        negativeButton.setId(android.R.id.button2);
        layout.addView(negativeButton);
        dialog.setContentView(layout);
    }

    public LovelyStandardDialog setTopColorRes(int colorRes) {
        top.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        return this;
    }

    public LovelyStandardDialog setButtonsColorRes(int colorRes) {
        positiveButton.setTextColor(ContextCompat.getColor(context, colorRes));
        negativeButton.setTextColor(ContextCompat.getColor(context, colorRes));
        return this;
    }

    public LovelyStandardDialog setTitle(int text) {
        title.setText(text);
        return this;
    }

    public LovelyStandardDialog setMessage(int text) {
        message.setText(text);
        return this;
    }

    public LovelyStandardDialog setPositiveButton(int text, View.OnClickListener listener) {
        return setButton(positiveButton, text, listener);
    }

    public LovelyStandardDialog setNegativeButton(int text, View.OnClickListener listener) {
        return setButton(negativeButton, text, listener);
    }

    private LovelyStandardDialog setButton(Button button, int text, View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(v -> {
            listener.onClick(v);
            dialog.dismiss();
        });
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
