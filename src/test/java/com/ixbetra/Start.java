/*
 * Logs the teacher in through MainActivity's own fields and button, then saves a PNG of the screen
 * that results. NATIVE graphics mode lets the decor view draw real pixels into the bitmap instead
 * of a blank image. The console line reports the API base URL and the image path.
 */
package com.ixbetra;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the program (see the README): the API stand-in, then MainActivity under Robolectric,
 * logged in with the seeded teacher; writes target/start.png of the screen it reaches.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity main = start(MainActivity.class);
        ((EditText) main.findViewById(R.id.txt_username)).setText("teacher");
        ((EditText) main.findViewById(R.id.txt_password)).setText("1234");
        main.findViewById(R.id.btn_login).performClick();
        // Idling the main looper runs the work the login click posted, so the capture shows the
        // screen reached after login.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; PNG is lossless, so the quality
        // argument of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("API stand-in at " + ApiUrl.base_url + "; MainActivity's screen: target/start.png");
    }
}
