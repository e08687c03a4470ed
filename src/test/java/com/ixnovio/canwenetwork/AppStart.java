package com.ixnovio.canwenetwork;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as Android would on a new install, against the CWS stand-in. It
 * launches the manifest's LAUNCHER activity, follows the activities it starts, prints the final
 * screen's visible texts and writes that screen to target/screen.png (under -Dbuild.dir if given).
 * Run: mvn -q test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        System.out.println("CWS stand-in at " + SERVER.baseUrl());
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity screen = null;
        // Follows the chain until a screen starts nothing more. That last screen is the one
        // printed and drawn.
        while (null != intent) {
            System.out.println("starting " + intent.getComponent().getClassName());
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // visible() attaches the window, so the decor view is laid out and has a size for the
            // bitmap.
            screen = Robolectric.buildActivity(type, intent).setup().visible().get();
            intent = nextStarted(screen);
        }
        System.out.println("screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);

        // createBitmap throws for a zero width or height, so this needs the laid-out root.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // build.dir, when set, replaces the target folder.
        File png = new File(System.getProperty("build.dir", System.getProperty("user.dir") + "/target"),
                "screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png);
    }

    /** The next activity this one starts within three seconds of its clock, or null. */
    private static Intent nextStarted(Activity activity) throws Exception {
        // 30 rounds of 100 ms of looper time give three seconds of app clock. The short real sleep
        // lets background threads deliver their results.
        for (int i = 0; i < 30; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (null != next) {
                return next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return null;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        // banners waiting above the screen are shown but outside the window
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
