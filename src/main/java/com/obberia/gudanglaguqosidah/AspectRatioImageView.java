package com.obberia.gudanglaguqosidah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio, with the maximum size optionally
 * capped by a scaled ancestor.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Get the styled attributes. Be sure to reference this particular class instead
        // of the base one, or none of this will work.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit flag: bit 1 adjusts the width, bit 2 adjusts the height, and a
        // value of 3 adjusts both.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // -1 means no reference view; the ratios then have no effect.
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // These are the space left for the image once padding is taken off, and they may be
        // reduced by the reference ancestor.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // See if we need to use a reference view. Not only do we need to have a valid
        // reference view id, but at least one of the scaling factors has to not be 1.0
        if (referenceViewId != -1) {
            // With both ratios at 1.0 the ancestor walk is skipped entirely.
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                View parent = (View)(getParent());
                // Only ancestors are searched, and the search stops at the first match; an id that
                // is not found leaves the limits unchanged.
                while (parent != null) {
                    if (parent.getId() == referenceViewId) {
                        // Found the reference ancestor. Limit the maximum size to its scaled size.
                        ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                        if (layoutParams != null) {
                            // A fixed layout width takes priority over the measured width. For
                            // example, with width 400, ratio 0.5 and padding 20, the cap is 180.
                            double parentMaxWidth = (layoutParams.width > 0 ?
                                    (layoutParams.width * widthRatio) - horizontalPadding :
                                    (parent.getMeasuredWidth() * widthRatio) - horizontalPadding);
                            double parentMaxHeight = (layoutParams.height > 0 ?
                                    (layoutParams.height * heightRatio) - verticalPadding :
                                    (parent.getMeasuredHeight() * heightRatio) - verticalPadding);
                            // The cap only ever shrinks the size, and a non-positive cap is
                            // ignored.
                            maxHeight = ((parentMaxHeight > 0) && (maxHeight > parentMaxHeight) ?
                                    parentMaxHeight : maxHeight);
                            maxWidth = ((parentMaxWidth > 0) && (maxWidth > parentMaxWidth) ?
                                    parentMaxWidth : maxWidth);
                        }
                        break;
                    }
                    parent = (parent.getParent() instanceof View) ? (View)(parent.getParent()) : null;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double originalWidth = drawable.getIntrinsicWidth();
                double originalHeight = drawable.getIntrinsicHeight();
                if ((originalWidth > 0) && (originalHeight > 0)) {
                    // Fits inside both limits while keeping the aspect ratio. For example, a
                    // 200x100 drawable with limits of 300x300 gives a scale of 1.5, so the result
                    // is 300x150.
                    double scale = Math.min(Math.abs(maxWidth / originalWidth), Math.abs(maxHeight / originalHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    double w = (scale * originalWidth) + 0.5;
                    double h = (scale * originalHeight) + 0.5;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) w + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) h + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without an intrinsic size, such as a color, reports -1, so normal
                    // measuring is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double originalWidth = drawable.getIntrinsicWidth();
                if (originalWidth > 0) {
                    double originalHeight = drawable.getIntrinsicHeight();
                    // The width spec is kept and the height is derived from it. For example, a
                    // maxWidth of 300 with a 200x100 drawable gives a height of 150.
                    double h = (((maxWidth * originalHeight) / originalWidth) + 0.5);
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) h + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double originalHeight = drawable.getIntrinsicHeight();
                if (originalHeight > 0) {
                    double originalWidth = drawable.getIntrinsicWidth();
                    // The height spec is kept and the width is derived from it.
                    double w = (((maxHeight * originalWidth) / originalHeight) + 0.5);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) w + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // No drawable at this point in time. We have nothing to give to the system to handle
            // so whatever we do will likely result in a bogus size. Just let it take what it
            // thinks it should.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
