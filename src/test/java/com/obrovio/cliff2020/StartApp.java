/*
 * Renders one screen of the app without a display. It resolves the activity class, builds it
 * through its lifecycle with a launcher intent, lets the main looper and the services' workers run
 * for a while, then draws the window's decor view into a bitmap and saves it as a PNG.
 */
package com.obrovio.cliff2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would, for a look at it (README): Robolectric creates the application
 * class the manifest names, then this opens the screen of the manifest's first launcher entry, or
 * the activity class named by -Dscreen=..., with ServiceHost running the services it starts. After
 * a few seconds it writes a PNG of the window to target/start-app.png and prints its path. Not
 * part of the test run (pom.xml leaves it out); run it with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This intent matches the launcher entries of the app's own package; it both finds the
        // default screen and starts the activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String screen = System.getProperty("screen");
        if (screen == null)
            screen = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        launch.setClassName(app, screen);
        // setup() takes the activity all the way to a visible window, so the decor view is laid
        // out and has a size to draw.
        Activity activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), launch).setup().get();

        // A few seconds of the app's time, with the services' worker threads running meanwhile.
        for (int i = 0; i < 30; i++) {
            ServiceHost.idle();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View window = activity.getWindow().getDecorView();
        // The size comes from layout; a window of width or height 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start-app.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen + ": " + png);
    }
}
