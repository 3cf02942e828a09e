/*
 * A LinearLayout panel that reads a duration attribute from XML, defaulting to 300, and loads the
 * fade animation resource. It also keeps a listener that sets the panel to GONE when an animation
 * ends. SavedState carries one visibility int through a Parcel, after the superclass state.
 */
package com.obberia.gudanglaguqosidah;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Starting value only; the constructor always replaces it with the XML attribute, or with 300
     * when the attribute is absent.
     */
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The TypedArray is pooled, so it is recycled as soon as the one value has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * GONE removes the panel from layout entirely, so it takes no space, rather than only becoming
     * invisible.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
    };

    static class SavedState extends View.BaseSavedState {

        int visibility;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // Reads must mirror writeToParcel exactly: superclass state first, then the visibility
            // int, or the fields would be misaligned.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * The framework uses this Parcelable creator to rebuild SavedState from a Parcel when the
         * view's state is restored.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
