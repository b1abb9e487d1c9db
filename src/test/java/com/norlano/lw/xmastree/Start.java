/*
 * Neither test asserts anything; both only print, so a run shows what the app does on a host with
 * no device. The fixed qualifiers pin the screen to 360 by 720 dp at mdpi, one pixel per dp, so
 * every run renders the screenshot at the same size.
 */
package com.norlano.lw.xmastree;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.norlano.lw.xmastree.wallpaper.WS;

import java.io.FileOutputStream;
import java.util.TreeSet;

/**
 * The start command (README): Robolectric plays the Android host. It starts the app the way the
 * launcher does, writes a screenshot of its window under target/ and prints the texts on screen;
 * and it starts the wallpaper the way the picker does and prints the settings its engine reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-mdpi")
public class Start {

    @Test
    public void welcome() throws Exception {
        View window = Robolectric.buildActivity(WelcomeActivity.class).setup().get().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels, so the PNG shows the window as it was
        // laid out.
        window.draw(new Canvas(shot));
        // This throws FileNotFoundException when the working directory has no target directory.
        try (FileOutputStream out = new FileOutputStream("target/welcome.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/welcome.png");
        printTexts(window);
    }

    @Test
    public void wallpaper() {
        // create runs the service's onCreate, which fills the colour-scheme table before any
        // engine is made.
        WS service = Robolectric.buildService(WS.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        // The engine is given its own surface holder and then made visible, as the picker's
        // preview does.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        SharedPreferences prefs = service.getSharedPreferences(service.getPackageName(), Context.MODE_PRIVATE);
        System.out.println("Wallpaper engine " + engine.getClass().getSimpleName() + " started; its settings:");
        // A TreeSet sorts the keys, so the listing comes out in the same order on every run.
        for (String key : new TreeSet<String>(prefs.getAll().keySet())) {
            System.out.println("  " + key + " = " + prefs.getAll().get(key));
        }
    }

    static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so the walk stops there; visible
        // text views with text print in depth-first order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
