/*
 * An ImageView that reads a tint from its styleable attribute and applies it as a SRC_IN color
 * filter. Both attribute constructors call initTint. A resource reference is resolved through
 * AppCompatResources; otherwise the attribute is read directly as a color state list.
 * drawableStateChanged reapplies the filter only for stateful lists, so states such as pressed
 * select their own color. An unresolvable resource leaves the view untinted.
 */
package com.obberia.gudanglaguqosidah;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose color filter follows a tint color or color state list
 * given as a styleable attribute.
 */
public class TintableImageView extends ImageView {
    /**
     * Stays null when there is no tint attribute or the one-argument constructor is used; both
     * applyTint and drawableStateChanged then do nothing.
     */
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTint(context, attrs, defStyle);
    }

    private void initTint(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                        R.styleable.TintableImageView, defStyle, 0);

                // An id of 0 means the attribute is not a resource reference, for example a
                // literal color, which getColorStateList then reads instead.
                int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintResId != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    this.tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }

                // The array is recycled before applyTint, since only the resolved tintList is
                // needed from here on.
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // The tint resource could not be resolved; the view stays untinted.
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            // The color matching the current drawable state is chosen, or 0 (transparent) when no
            // entry matches. SRC_IN keeps the drawable's alpha and replaces its color.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }
}
