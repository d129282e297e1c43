/*
 * Measures an image view so that the drawable's intrinsic aspect ratio decides one or both of its
 * dimensions. The constructor reads the styled attributes once into final fields. onMeasure takes
 * the space offered by the incoming specs, minus padding, and can shrink it to a fraction of a
 * matching ancestor's size. It then passes EXACTLY specs for the derived dimensions to ImageView's
 * own measuring. With no drawable, no keep flag, or a non-positive intrinsic size, the incoming
 * specs are used unchanged.
 */
package com.syrilor.myapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} that keeps the aspect ratio of its drawable.
 * <p>
 * Width and/or height can be kept; the other dimension then follows the intrinsic ratio of the drawable.
 * <p>
 * The available space can additionally be limited to the size of an ancestor view (given by its id), scaled by a
 * width ratio and a height ratio.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * When only this flag is set, the width spec is kept and the height is derived from it. When
     * both flags are set, the image is fitted inside the available box.
     */
    private final boolean keepWidth;
    private final boolean keepHeight;

    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The keep flags: 1 = width, 2 = height
        this.keepWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectKeep, 0) & 1) == 1;
        // Both flags come from the same bitmask, so a value of 3 sets both and selects fit-inside
        // scaling.
        this.keepHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectKeep, 0) & 2) == 2;
        // With the defaults (-1, 1.0, 1.0) the ancestor limit is off.
        this.parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycled right after reading because every value is already copied into the final
        // fields.
        typedArray.recycle();
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int pW = getPaddingLeft() + getPaddingRight();
        final int pH = getPaddingTop() + getPaddingBottom();

        // Only the size of each spec is used and its mode is ignored. If the padding exceeds the
        // spec size, the remaining value goes negative.
        double remainWidth = MeasureSpec.getSize(widthMeasureSpec) - pW;
        double remainHeight = MeasureSpec.getSize(heightMeasureSpec) - pH;

        // respect the parent view's layout size
        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The window's root has a parent that is not a View; the search ends there.
            View v = getParent() instanceof View ? (View) getParent() : null;
            while (v != null) {
                if (v.getId() == parentViewId) {

                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {

                        final double scaleWidth;
                        // A fixed layout size takes priority. MATCH_PARENT and WRAP_CONTENT are
                        // negative constants, so they fall back to the ancestor's measured size,
                        // which comes from its latest measure pass.
                        if (params.width > 0) {
                            scaleWidth = (params.width * widthRatio) - pW;
                        } else {
                            scaleWidth = (v.getMeasuredWidth() * widthRatio) - pW;
                        }

                        final double scaleHeight;
                        if (params.height > 0) {
                            scaleHeight = (params.height * heightRatio) - pH;
                        } else {
                            scaleHeight = (v.getMeasuredHeight() * heightRatio) - pH;
                        }

                        // A limit only applies when it is positive, and it can only shrink the
                        // space. For example, an ancestor 1000 wide with widthRatio 0.5 and 20
                        // padding gives 480, so a remaining width of 700 becomes 480.
                        if (scaleWidth > 0) {
                            remainWidth = (remainWidth > scaleWidth) ? scaleWidth : remainWidth;
                        }
                        if (scaleHeight > 0) {
                            remainHeight = (remainHeight > scaleHeight) ? scaleHeight : remainHeight;
                        }
                    }
                    // The search stops at the first ancestor with the id, even when that ancestor
                    // has no layout params.
                    break;
                }
                v = v.getParent() instanceof View ? (View) v.getParent() : null; // climb up the view hierarchy
            }
        }

        final Drawable image = getDrawable();


        if (image != null) {
            if (keepWidth && keepHeight) {

                final double scaledWidth;
                final double scaledHeight;

                final double intrinsicWidth = image.getIntrinsicWidth();
                final double intrinsicHeight = image.getIntrinsicHeight();

                // This guards the divisions below. Drawables without a natural size report -1
                // here.
                if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller of the two scale factors makes the image fit both ways. For a
                // 400x300 box and a 200x100 image, the factors are 2 and 3, so the result is
                // 400x200. The abs keeps the scale positive when padding made a remaining size
                // negative.
                final double scale = Math.min(Math.abs(remainWidth / intrinsicWidth),
                        Math.abs(remainHeight / intrinsicHeight));

                scaledWidth = intrinsicWidth * scale;
                scaledHeight = intrinsicHeight * scale;

                // Adding 0.5 before the int cast rounds to the nearest pixel, and then the padding
                // is added back.
                final int calcWidth = (int) (scaledWidth + 0.5) + pW;
                final int calcHeight = (int) (scaledHeight + 0.5) + pH;

                super.onMeasure(MeasureSpec.makeMeasureSpec(calcWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(calcHeight, MeasureSpec.EXACTLY));

            } else if (keepWidth) {
                final double intrinsicWidth = image.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Height follows the width by the image ratio. For example, a remaining width
                    // of 300 and a 200x100 image give 150.
                    final double maxSize = remainWidth * image.getIntrinsicHeight() / intrinsicWidth;

                    final int calcHeight = (int) (maxSize + 0.5) + pH;


                    // The width spec is passed through unchanged, so ImageView still resolves the
                    // width from its own mode.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(calcHeight, MeasureSpec.EXACTLY));

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepHeight) {
                final double intrinsicHeight = image.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // This mirrors the keep-width case: with a remaining height of 150 and a
                    // 200x100 image, the width becomes 300.
                    final double maxSize = remainHeight * image.getIntrinsicWidth() / intrinsicHeight;

                    final int calcWidth = (int) (maxSize + 0.5) + pW;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(calcWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
