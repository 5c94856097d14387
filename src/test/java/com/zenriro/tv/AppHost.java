package com.zenriro.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Lance l'application : MainActivity sous Robolectric (l'hôte), puis écrit ce que montre l'écran
 * dans target/screens/*.png. Avec -Dsource=adresse, la source est chargée par le formulaire M3U
 * (une adresse get.php passe par Xtream). Voir README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class AppHost {
    @Test
    public void run() throws Exception {
        MainActivity activity = Harness.start();
        // The first snapshot is taken before any source loads, so it always shows the source
        // screen.
        snapshot(activity.getWindow().getDecorView(), "source");
        String source = System.getProperty("source", "");
        // An unset or empty -Dsource stops after the source screen.
        if (!source.isEmpty()) {
            Harness.loadM3u(activity, source);
            snapshot(activity.getWindow().getDecorView(), "browser");
        }
    }

    private static void snapshot(View view, String name) throws Exception {
        // Idling the main looper first lets pending layout and posted work reach the drawing.
        Harness.idle();
        // The bitmap takes the decor view's laid-out size, which follows the window set by the
        // @Config qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Écran : " + file.getAbsolutePath());
    }
}
