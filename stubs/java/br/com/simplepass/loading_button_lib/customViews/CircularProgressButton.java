/*
 * Stand-in for CircularProgressButton of the library br.com.simplepass:loading-button-android,
 * which no registry serves here. It replaces the morphing spinner with a plain busy state: while
 * "animating" the button is disabled and shows "…" in the spinning bar color; revertAnimation()
 * gives back the text, color and enabled state. Only the calls the app makes exist.
 */
package br.com.simplepass.loading_button_lib.customViews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.Button;

public class CircularProgressButton extends Button {

    private int mSpinningBarColor;
    private CharSequence mSavedText;
    private ColorStateList mSavedTextColors;

    public CircularProgressButton(Context context) {
        super(context);
        mSpinningBarColor = getCurrentTextColor();
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpinningBarColor = getCurrentTextColor();
    }

    public void startAnimation() {
        if (mSavedText == null) {
            mSavedText = getText();
            mSavedTextColors = getTextColors();
        }
        // The library morphs the button into a spinning circle instead; this stub disables it and
        // shows an ellipsis.
        setEnabled(false);
        setText("\u2026");
        setTextColor(mSpinningBarColor);
    }

    public void revertAnimation() {
        if (mSavedText != null) {
            setText(mSavedText);
            setTextColor(mSavedTextColors);
            mSavedText = null;
        }
        setEnabled(true);
    }

    public void setSpinningBarColor(int color) {
        mSpinningBarColor = color;
    }
}
