/*
 * Measures an AspectRatioImageView built from attributes inside a fixed layout: a 400x300
 * FrameLayout with id text1 wraps another FrameLayout, which holds the view showing a 200x100
 * drawable. Each case passes an exact width and an at-most height, then checks the measured size.
 */
package com.syrilor.myapp;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * keep and widthRatio are attribute strings such as "width|height" and "0.5"; ancestor is an
     * id reference that the view looks for among its parents.
     */
    private AspectRatioImageView measure(String keep, String widthRatio, String ancestor, int specWidth, int specHeight) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectKeep, keep)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentViewId, ancestor)
                .build();
        FrameLayout limit = new FrameLayout(activity);
        limit.setId(android.R.id.text1);
        // These layout params fix the ancestor at 400 px wide, which is the width the ratio is
        // taken of.
        activity.setContentView(limit, new FrameLayout.LayoutParams(400, 300));
        FrameLayout inner = new FrameLayout(activity);
        limit.addView(inner);
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        inner.addView(view);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(specWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(specHeight, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void keptWidthGivesTheHeightOfTheDrawablesRatio() {
        AspectRatioImageView view = measure("width", "1.0", "@android:id/text1", 300, 1000);
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void theAncestorLimitsTheSpace() {
        // Half of the ancestor's 400 px leaves 200 px: a 200x100 drawable fits at 200x100.
        AspectRatioImageView view = measure("width|height", "0.5", "@android:id/text1", 1000, 1000);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // No ancestor has the id: the search ends at the window's root and the space is not limited.
        view = measure("width|height", "0.5", "@android:id/text2", 1000, 1000);
        assertEquals(1000, view.getMeasuredWidth());
    }
}
