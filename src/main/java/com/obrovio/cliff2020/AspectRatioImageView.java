/*
 * ImageView that sizes itself from its drawable's aspect ratio. XML attributes choose whether
 * height follows width, width follows height, or both fit within the available space, and can name
 * an ancestor whose size, scaled by ratios, caps that space. onMeasure takes the spec sizes minus
 * padding, applies the optional cap, then hands EXACTLY specs built from the drawable's intrinsic
 * size to ImageView's own measurement. With no drawable, no adjust flag or a non-positive
 * intrinsic size, the original specs are passed on.
 */
package com.obrovio.cliff2020;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Fraction of the reference ancestor's height used as a cap; defaults to 1.
     */
    private final double heightRatio;
    /**
     * Fraction of the reference ancestor's width used as a cap; defaults to 1.
     */
    private final double widthRatio;
    private final boolean heightFollowsWidth;
    private final boolean widthFollowsHeight;
    /**
     * -1 means no reference ancestor is used.
     */
    private final int referenceViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The aspectAdjust value is a bit mask: bit 1 makes height follow width, bit 2 makes width
        // follow height, and 3 sets both, which fits the image inside the space.
        heightFollowsWidth = ((array.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1);
        widthFollowsHeight = ((array.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2);

        referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_aspectReferenceView, -1);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);

        // The TypedArray must not be used after recycle, so all attributes are read first.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // The spec size is used whatever its mode, so an UNSPECIFIED spec with size 0 gives a 0 or
        // negative maximum.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // Limit the available space to a fraction of the referenced ancestor's size
        if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            // Walks up until a View with the id is found or the parent is no longer a View, such
            // as the root of the window.
            while (parent instanceof View) {
                View ancestor = (View) parent;
                if (ancestor.getId() == referenceViewId) {
                    final ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
                    if (layoutParams != null) {
                        // Width
                        final int referenceWidth;
                        // A fixed positive layout width is preferred; MATCH_PARENT, WRAP_CONTENT
                        // or 0 fall back to the measured width, which may be 0 if the ancestor has
                        // not been measured yet.
                        if (layoutParams.width > 0) {
                            referenceWidth = layoutParams.width;
                        } else {
                            referenceWidth = ancestor.getMeasuredWidth();
                        }
                        
                        double cappedWidth = referenceWidth * widthRatio - padding;
                        // Height
                        final int referenceHeight;
                        if (layoutParams.height > 0) {
                            referenceHeight = layoutParams.height;
                        } else {
                            referenceHeight = ancestor.getMeasuredHeight();
                        }
                        
                        // The height cap is computed even when only the width ratio differs; with
                        // a ratio of 1 it is the full reference height minus padding, which still
                        // shrinks a larger spec.
                        double cappedHeight = referenceHeight * heightRatio - vPadding;

                        // The cap can only shrink the space, and a result of 0 or less is ignored.
                        // Example: a reference width of 1000, ratio 0.5 and padding 20 gives
                        // cappedWidth = 480.
                        if (cappedWidth > 0 && maxWidth > cappedWidth) {
                            maxWidth = cappedWidth;
                        }
                        if (cappedHeight > 0 && maxHeight > cappedHeight) {
                            maxHeight = cappedHeight;
                        }
                    }
                    // Stops at the first matching ancestor even when it has no layout params.
                    break;
                }
                parent = parent.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (heightFollowsWidth && widthFollowsHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Math.abs keeps the scale non-negative when the padding exceeds the spec
                    // size.
                    double widthScale = Math.abs(maxWidth / intrinsicWidth);
                    double heightScale = Math.abs(maxHeight / intrinsicHeight);
                    // The smaller scale keeps the image inside both limits, for example 300 by 300
                    // space and a 150 by 100 drawable give scales 2 and 3, so ratio 2 and a 300 by
                    // 200 size plus padding.
                    double ratio = Math.min(widthScale, heightScale);

                    // Adding 0.5 before the int cast rounds a positive size to the nearest pixel.
                    int width = (int) ((intrinsicWidth * ratio) + 0.5) + padding;
                    int height = (int) ((intrinsicHeight * ratio) + 0.5) + vPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFollowsWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                // A drawable with no intrinsic size reports -1, so this falls back to the original
                // specs.
                if (intrinsicWidth > 0) {
                    // Example: maxWidth 300 and a 150x100 drawable give height = 200 + vPadding.
                    // The width spec is passed on unchanged.
                    int height = (int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + vPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFollowsHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Example: maxHeight 200 and a 150x100 drawable give width = 300 + padding,
                    // and the height spec is passed on unchanged.
                    int width = (int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + padding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With no adjust flag set the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there is no ratio to follow, so the original specs are used.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
