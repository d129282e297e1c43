package com.syrilor.myapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs the screen named by -Dscreen (Audio596090 by default) with the host doing
 * Android's part, prints what it shows and writes a picture of it to target/<screen>.png.
 * Run with: mvn -q test -Dtest=Start -Dscreen=Audio596090
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio596090");
        Host host = new Host();
        Host.serveStubs();
        host.standInMedia();
        // An unknown name throws ClassNotFoundException, and a class that is not an
        // AppCompatActivity throws ClassCastException from asSubclass.
        Screen screen = new Screen(host, Class.forName("com.syrilor.myapp." + name).asSubclass(AppCompatActivity.class))
                .awaitRows(1);
        System.out.println(screen.title());
        for (String row : screen.rows()) {
            System.out.println("  " + row);
        }
        System.out.println(screen.text(R.id.track_title));
        System.out.println(screen.text(R.id.time_current) + " / " + screen.text(R.id.time_total));

        View window = screen.activity().getWindow().getDecorView();
        // The window is laid out at exactly the bitmap's size, so the whole view lands in the
        // picture.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }
}
