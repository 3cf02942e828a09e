/*
 * Robolectric tests for the app's custom views and its Glide setup. They cover
 * AspectRatioImageView measuring a drawable within the measure limits, its padding and a reference
 * view's width. They also check TintableImageView's colour filter from a plain colour and from a
 * state list, and the fields SlidingPanel sets from its attributes. MaxTextureSizeLinearLayout
 * must update the static TextureLimits only when drawn on a hardware canvas. The last test reads
 * Glide's decode format after Glide.get.
 */
package com.obberia.gudanglaguqosidah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageViewFitsDrawableIntoLimitsAndReferenceRatio() {
        // Both dimensions may adjust; the width is capped at half the width of the ancestor whose
        // id is android:id/content.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.referenceViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        // A 200 by 100 drawable, so the image keeps a 2:1 ratio.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.setPadding(10, 10, 10, 10);
        FrameLayout reference = new FrameLayout(context);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        reference.addView(view);

        // Limits 280x280 inside the padding; the reference caps the width at 400 * 0.5 - 20 = 180.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));

        // The 180 px width at 2:1 gives 90 px of height; adding 10 px padding on each side gives
        // 200 by 110.
        assertEquals(180 + 20, view.getMeasuredWidth());
        assertEquals(90 + 20, view.getMeasuredHeight());

        // In a window, the search for an id that no ancestor has ends at the window's root.
        reference.removeView(view);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // No assertion follows: the test passes as long as measuring in the activity's window
        // returns without throwing.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
    }

    @Test
    public void tintableImageViewTintsWithColourAndFollowsStateList() {
        TintableImageView plain = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#FF0000").build());
        // A plain colour becomes a SRC_IN filter with that opaque colour.
        assertEquals(new PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN), plain.getColorFilter());

        TintableImageView stateful = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_primary_text_material_light").build());
        int enabled = ContextCompat.getColor(context, R.color.primary_text_default_material_light);
        int disabled = ContextCompat.getColor(context, R.color.primary_text_disabled_material_light);
        // The two colours must differ, or the disabled check below would prove nothing.
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
        // Disabling changes the view's state, and the filter must switch to the list's disabled
        // colour.
        stateful.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDuration() {
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "500").build());

        // Private fields are read by name through reflection, so renaming duration or
        // fadeAnimation breaks this test.
        assertEquals(500, (int) ReflectionHelpers.getField(panel, "duration"));
        assertTrue(ReflectionHelpers.getField(panel, "fadeAnimation") instanceof AlphaAnimation);
    }

    @Test
    public void maxTextureSizeLayoutRecordsLimitsOnlyFromHardwareCanvas() {
        // TextureLimits holds static values shared across the process, so they are saved first and
        // the software draw must leave them as they were.
        int width = TextureLimits.maxWidth;
        int height = TextureLimits.maxHeight;
        MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(context, null);
        software.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(width, TextureLimits.maxWidth);
        assertEquals(height, TextureLimits.maxHeight);

        MaxTextureSizeLinearLayout hardware = new MaxTextureSizeLinearLayout(context, null);
        RenderNode node = new RenderNode("test");
        node.setPosition(0, 0, 10, 10);
        // A RecordingCanvas is hardware accelerated, so drawing on it should copy its maximum
        // bitmap sizes into TextureLimits.
        RecordingCanvas canvas = node.beginRecording();
        hardware.draw(canvas);
        assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maxHeight);
        // Recording is ended only after the assertions have read the canvas.
        node.endRecording();
    }

    @Test
    public void glideAppliesModuleFromManifest() {
        // Glide.get sets up the instance, and any module declared in the manifest is applied then;
        // the private decodeFormat field is read by name.
        Glide glide = Glide.get(context);

        assertEquals(DecodeFormat.PREFER_ARGB_8888,
                ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
