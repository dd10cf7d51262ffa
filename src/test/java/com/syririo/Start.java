/*
 * Boots the app the way a launcher would, resolving the launch activity from the manifest and
 * building it with Robolectric. Meanwhile an ApiServer listens on the port of the app's configured
 * API URL. screenshot then renders the resulting window into a PNG, and the server is stopped in
 * finally whether or not the launch or capture succeeds.
 */
package com.syririo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import com.syririo.app.AppController;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.ApiServer;

/**
 * Starts the app as Android would (manifest, AppController, the launcher activity) beside the
 * stand-in server, and writes what the screen shows to target/start.png. Run it with
 * mvn test -Dtest=Start (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        AppController app = AppController.getInstance();
        // The port is taken from api_base_url so the app's requests reach this server; Uri.getPort
        // gives -1 when the URL names no port.
        ApiServer server = new ApiServer(Uri.parse(app.getString(R.string.api_base_url)).getPort());
        server.start();
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // asSubclass throws ClassCastException if the launcher class is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            screenshot(activity, new File("target/start.png"));
        } finally {
            server.stop();
        }
    }

    static void screenshot(Activity activity, File file) throws Exception {
        // Idling first runs pending layout so the decor view has its size. At 360 by 640 dp and
        // xhdpi, that is about 720 by 1280 pixels.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        // PixelCopy answers through the main-looper handler and its callback does nothing. This
        // second idle lets the copy fill the bitmap before it is written.
        shadowOf(Looper.getMainLooper()).idle();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
