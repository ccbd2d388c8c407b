/*
 * Drives the app from its launcher activity to the first screen that activity opens, then records
 * that screen. It starts ActivationServer and builds Flashscreen. It then polls for up to 100
 * rounds, each sleeping 50 ms and idling the main looper for 100 ms, and builds whichever activity
 * the splash starts, from that Intent. Once another activity shows, or the rounds run out and the
 * splash is still showing, it prints the class name and each visible non-empty text and saves the
 * decor view as a PNG. ActivationServer.stop sits in finally, so a failing step still stops the
 * server.
 */
package com.MelteVio.lotustoken;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start (README): launches the app's launcher activity, Flashscreen, in its host, with the
 * activation server stand-in running, lets the splash route, then prints the screen that shows
 * and its texts and writes target/start.png, drawn by Robolectric's native graphics. Kept out of
 * the normal test run by the pom.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ActivationServer.start();
        try {
            Activity splash = Robolectric.buildActivity(Flashscreen.class).setup().get();
            Activity showing = splash;
            // The loop ends as soon as showing differs from splash, so at most about 5 s of
            // sleeping. Only the splash's started activities are checked, so a screen that the
            // second activity starts is not followed.
            for (int i = 0; i < 100 && showing == splash; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                android.content.Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
                if (next != null) {
                    // The class is loaded by name and must be an Activity subclass, or asSubclass
                    // throws ClassCastException. Passing next hands its extras to the new
                    // activity.
                    showing = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
                }
            }
            ShadowLooper.idleMainLooper();
            System.out.println("Showing: " + showing.getClass().getSimpleName());
            printTexts(showing.getWindow().getDecorView());
            View root = showing.getWindow().getDecorView();
            // createBitmap rejects a zero width or height, so a view that was never laid out still
            // gives a 1x1 image instead of an exception.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        } finally {
            ActivationServer.stop();
        }
    }

    /**
     * Walks the tree depth first, so texts print in layout order, and Buttons print too because
     * they are TextViews. Only each view's own visibility is checked, so a visible child of a
     * hidden parent is still printed.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
