package lorsadex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The host's part of the README's start command: with the backend replacement running, launches the
 * manifest's launcher activity, prints the texts on its screen and saves its picture to target/screen.png.
 * Not a test of a job: surefire's default run leaves it out (its name matches no test pattern).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends AppTest {
    @Test
    public void start() throws Exception {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle() + " ==");
        for (String text : texts(screen)) System.out.println(text);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
