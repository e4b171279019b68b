/*
 * Sizes an image view so its box keeps the drawable's aspect ratio. The constructor reads an
 * adjust bitmask, an optional ancestor id and two ratios from XML attributes. onMeasure subtracts
 * padding from the incoming specs and may shrink that space to a fraction of the named ancestor's
 * size. It then picks a branch by drawable and flags and passes EXACTLY specs for the derived
 * sides to ImageView's own measuring.
 */
package net.mivorio.dev24266.app186185;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height used as caps; when both stay 1.0 the ancestor
     * lookup is skipped even if an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // Bit 1 of ariv_adjust; a value of 3 sets this and the next flag, which selects the
        // fit-inside branch in onMeasure.
        useWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_ariv_adjust, 0) & 1) == 1;
        useHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_ariv_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor cap.
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ariv_parentId, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_ariv_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_ariv_heightRatio, 1.0f);
        // Recycled only after every attribute has been read, since a recycled TypedArray must not
        // be used again.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int measureSpecWidth, int measureSpecHeight) {
        int horizontalPadding;
        int verticalPadding;
        double maxParentWidth;
        double maxParentHeight;
        horizontalPadding = getPaddingLeft() + getPaddingRight();
        verticalPadding = getPaddingTop() + getPaddingBottom();

        // The spec's size is used whatever its mode (EXACTLY, AT_MOST or UNSPECIFIED).
        double widthAfterPadding = MeasureSpec.getSize(measureSpecWidth) - horizontalPadding;
        double heightAfterPadding = MeasureSpec.getSize(measureSpecHeight) - verticalPadding;

        // Limit the available size by a ratio of the given ancestor's size
        if (!(parentId == View.NO_ID || (widthRatio == 1.0d && heightRatio == 1.0d)) ) {
            ViewParent p = getParent();
            // Climbs the parent chain until a View with parentId is found; reaching a non-View
            // parent ends the search with the sizes unchanged.
            while (true) {
                if (!(p instanceof View)) {
                    break;
                }
                View view = (View) p;
                if (view.getId() == parentId) {
                    // A positive explicit layout size wins over the measured size; MATCH_PARENT
                    // and WRAP_CONTENT are negative, so they fall back to getMeasuredWidth/Height.
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams == null) {
                        // With no layout params both caps are 0, which the checks below treat as
                        // no cap.
                        maxParentWidth = 0.0d;
                        maxParentHeight = 0.0d;
                    } else {
                        if (layoutParams.width > 0) {
                            maxParentWidth = layoutParams.width;
                        } else {
                            maxParentWidth = view.getMeasuredWidth();
                        }
                        // Example: an ancestor 1000 px wide, widthRatio 0.5 and 20 px of padding
                        // give a cap of 480.
                        maxParentWidth = (maxParentWidth * widthRatio) - horizontalPadding;
                        if (layoutParams.height > 0) {
                            maxParentHeight = layoutParams.height * heightRatio;
                        } else {
                            maxParentHeight = view.getMeasuredHeight() * heightRatio;
                        }
                        maxParentHeight -= verticalPadding;
                    }
                    // A cap only shrinks the space and only when positive, so a cap at or below
                    // zero is ignored.
                    if (maxParentWidth > 0.0d && widthAfterPadding > maxParentWidth) {
                        widthAfterPadding = maxParentWidth;
                    }
                    if (maxParentHeight > 0.0d && heightAfterPadding > maxParentHeight) {
                        heightAfterPadding = maxParentHeight;
                    }
                    break;
                } else {
                    p = view.getParent();
                }
            }
        }
        // With no drawable there is no ratio to keep, so ImageView measures with the original
        // specs and the caps have no effect.
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(measureSpecWidth, measureSpecHeight);
        } else if (useWidthRatio && useHeightRatio) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, and then the ratio math is skipped.
            if (!(intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d)) {
                double widthScale = Math.abs(widthAfterPadding / intrinsicWidth);
                double heightScale = Math.abs(heightAfterPadding / intrinsicHeight);
                // Fits inside both limits. A 200x100 drawable in 400x400 gives scales 2 and 4, so
                // the smaller scale of 2 makes the view 400x200 plus padding. Adding 0.5 rounds to
                // the nearest pixel.
                double scale = Math.min(widthScale, heightScale);
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * scale) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * scale) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(measureSpecWidth, measureSpecHeight);
            }
        } else if (useWidthRatio) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth <= 0.0d) {
                super.onMeasure(measureSpecWidth, measureSpecHeight);
                return;
            }
            double intrinsicHeight = drawable.getIntrinsicHeight();
            // The original width spec passes through, so only the derived height sees any cap.
            // Example: a 300x150 drawable with 600 px of width gets 300 px plus vertical padding.
            super.onMeasure(measureSpecWidth, MeasureSpec.makeMeasureSpec(((int) (((intrinsicHeight * widthAfterPadding) / intrinsicWidth) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
        } else if (useHeightRatio) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight <= 0.0d) {
                super.onMeasure(measureSpecWidth, measureSpecHeight);
                return;
            }
            double intrinsicWidth = drawable.getIntrinsicWidth();
            // Mirror of the width case. A 300x150 drawable at 300 px of height gets 600 px plus
            // horizontal padding, and the original height spec is kept.
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((intrinsicWidth * heightAfterPadding) / intrinsicHeight) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), measureSpecHeight);
        } else {
            super.onMeasure(measureSpecWidth, measureSpecHeight);
        }
    }
}
