package org.fenvotra.finder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's start, not a test (the README's start command runs it): the server stand-in on
 * 127.0.0.1, MainActivity launched as the launcher does on a phone whose GPS has a fix in
 * Springfield, IL, the location permission granted when the app asks for it, and a screenshot of
 * its first screen, once it has settled, in target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void start() throws IOException {
        TestSupport.deviceAt(39.7990, -89.6440);
        MainActivity activity = TestSupport.launch().get();
        TestSupport.answerPermissionRequest(activity, true);
        TestSupport.waitFor(() -> TestSupport.shownMarkers().size() > 0);
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
