/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. Layout attributes are
 * read once in the constructor. They choose whether height follows width, width follows height, or
 * both fit inside the available box, and they may name an ancestor whose size, scaled by the
 * ratios, caps that box before the drawable ratio is applied. onMeasure then turns the result into
 * EXACTLY specs and hands them to ImageView.
 */
package com.galbetra.FelizCumpleHermana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspect_fit is a bit set: 1 derives height from width, 2 derives width from height, 3 fits
        // both.
        this.heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspect_fit, 0) & 1) == 1;
        this.widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspect_fit, 0) & 2) == 2;
        // NO_ID means no ancestor cap; both ratios default to 1.0.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspect_parent, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspect_width_ratio, 1.0F);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspect_height_ratio, 1.0F);
        // Recycled here because every attribute has already been copied into final fields.
        a.recycle();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
        // Sizes are doubles so the ratio math keeps fractions until the final +0.5 rounding.
        double calcWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double calcHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        double adjWidth;
        double adjHeight;
        // The ancestor cap applies only when a parent id is set and at least one ratio differs
        // from 1.0.
        if (this.parentId != View.NO_ID && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {
            for(View parent = (View)this.getParent(); parent != null; parent = parent.getParent() instanceof View ? (View)parent.getParent() : null) {
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
                    if (parentParams != null) {
                        // A fixed positive layout width wins, while MATCH_PARENT and WRAP_CONTENT
                        // are negative and fall back to the measured width. Example: measured 400,
                        // widthRatio 0.5 and padding 20 give 180.
                        if (parentParams.width > 0) {
                            adjWidth = parentParams.width;
                        } else {
                            adjWidth = parent.getMeasuredWidth();
                        }

                        adjWidth = adjWidth * this.widthRatio - paddingWidth;
                        if (parentParams.height > 0) {
                            adjHeight = parentParams.height * this.heightRatio - paddingHeight;
                        } else {
                            adjHeight = parent.getMeasuredHeight() * this.heightRatio - paddingHeight;
                        }

                        // The cap only shrinks: calcWidth 300 against a cap of 180 becomes 180,
                        // and a non-positive cap is ignored.
                        if (adjWidth > 0.0D && calcWidth > adjWidth) {
                            calcWidth = adjWidth;
                        }

                        if (adjHeight > 0.0D && calcHeight > adjHeight) {
                            calcHeight = adjHeight;
                        }
                    }
                    // Stops at the first ancestor with the matching id, even when that ancestor
                    // has no layout params.
                    break;
                }
            }
        }

        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (this.heightFromWidth && this.widthFromHeight) {
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();
                if (width > 0 && height > 0) {
                    adjWidth = calcWidth / width;
                    adjHeight = calcHeight / height;
                    // Takes the smaller scale so both sides fit. Example: a 200x100 drawable in a
                    // 300x300 box gives scales 1.5 and 3, so 1.5 is used and the view measures
                    // 300x150 plus padding.
                    double ratio = Math.min(Math.abs(adjWidth), Math.abs(adjHeight));
                    adjWidth = width * ratio;
                    adjHeight = height * ratio;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(adjWidth + 0.5D) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(adjHeight + 0.5D) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }

                // Drawables with no intrinsic size, such as colors that report -1, fall back to
                // the normal measure.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            if (this.heightFromWidth) {
                width = drawable.getIntrinsicWidth();
                if (width > 0) {
                    height = drawable.getIntrinsicHeight();
                    // Example: a 200x100 drawable with calcWidth 300 gives a height of 150, and
                    // the width spec passes through unchanged.
                    adjHeight = height * calcWidth / width;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(adjHeight + 0.5D) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            if (this.widthFromHeight) {
                height = drawable.getIntrinsicHeight();
                if (height > 0) {
                    width = drawable.getIntrinsicWidth();
                    // Mirror case: a 200x100 drawable with calcHeight 50 gives a width of 100.
                    adjWidth = width * calcHeight / height;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(adjWidth + 0.5D) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
