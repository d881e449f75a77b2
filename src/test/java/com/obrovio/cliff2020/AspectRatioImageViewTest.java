/*
 * Measures AspectRatioImageView holding a drawable of known intrinsic size, and checks the size it
 * settles on for its aspectAdjust flags.
 */
package com.obrovio.cliff2020;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static AspectRatioImageView view(String adjust, int drawableWidth, int drawableHeight) {
        // aspectAdjust is given by its flag names, as a layout file would write them.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, adjust).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void heightFollowsTheWidthByTheDrawablesRatio() {
        AspectRatioImageView view = view("height", 150, 100);
        // Width is fixed at 300, so height is 300 × 100 / 150 = 200, well under the 1000 limit.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitTheDrawableInsideTheBox() {
        AspectRatioImageView view = view("height|width", 200, 100);
        // Scaling 200×100 to the 400 width gives 400×200, which fits under 300. Scaling to the 300
        // height would give 600 wide, which is too wide, so the width sets the size.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
