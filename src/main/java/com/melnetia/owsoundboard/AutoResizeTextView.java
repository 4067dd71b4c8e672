/*
 * Runs on every layout pass. It starts from the size the view was inflated with and measures the
 * text on the view's own paint. It then steps down one pixel at a time until the text fits the
 * content width or no longer exceeds the 10sp floor.
 */
package com.melnetia.owsoundboard;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * TextView that shrinks its text, down to a minimum size, until one line fits its width.
 */
public class AutoResizeTextView extends AppCompatTextView {

    private static final float MIN_TEXT_SIZE_SP = 10;

    private float mMaxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured once here, because fitText later calls setTextSize; reading getTextSize afresh
        // would lose the original upper limit.
        mMaxTextSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The space left for text is the view width minus compound padding, which includes any
        // drawables beside the text.
        fitText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight());
    }

    void fitText(int width) {
        if (width <= 0) {
            return;
        }

        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        float size = mMaxTextSize;
        getPaint().setTextSize(size);
        // The loop stops once size is not above the floor, so with a fractional floor, such as
        // 27.5px, the last size can land up to 1px below it, here 27px.
        while (size > minSize && getPaint().measureText(getText().toString()) > width) {
            size -= 1;
            getPaint().setTextSize(size);
        }

        // setTextSize requests a new layout, so it is skipped when nothing changed.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
