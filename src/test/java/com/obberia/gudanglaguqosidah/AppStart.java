package com.obberia.gudanglaguqosidah;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, under Robolectric: the application, then the launcher activity
 * that the manifest names, with the stand-in stream server (stubs/server) running. Prints the text on the screen and writes a screenshot to
 * target/screenshot.png. With -Dopen=N it then taps the N-th entry of the home list (from 0) and
 * shows that screen instead. As Android would, it binds the player service and hands each
 * intent that the app starts to its service. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    // Binds the player service and hands each started intent to its service; opens no screen itself
    private final ScreenHost host = new ScreenHost(null);

    @Test
    public void start() throws Exception {
        // setPackage limits the lookup to this app's own launcher activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        ResolveInfo launcher = host.app.getPackageManager().resolveActivity(main, 0);
        // Naming the class makes the intent explicit, as a launcher's would be.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // setup() creates, starts and resumes the activity and makes it visible, so the views are
        // laid out for the screenshot.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name)
                .asSubclass(Activity.class), main).setup().get();

        String open = System.getProperty("open");
        // Without the open property, or with it empty, the home screen is captured.
        if (open != null && !open.isEmpty()) {
            // A value that is not a number makes parseInt throw and fails the run.
            activity = ScreenHost.tapEntry(activity, Integer.parseInt(open)).get();
            // About 5 s (50 × 100 ms) of handing started intents to services and letting their
            // work finish before capturing.
            for (int i = 0; i < 50; i++) {
                host.run();
                Thread.sleep(100);
            }
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle());
        print(root);
        // Sized from the laid-out decor view; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void print(View view) {
        // Skips invisible and gone views together with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
