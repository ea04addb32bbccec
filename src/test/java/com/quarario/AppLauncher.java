package com.quarario;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quarario.activity.GuideActivity;
import com.quarario.computers.ComputerManagerService;
import com.quarario.stub.ApiServer;
import com.quarario.stub.CloudPcServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as its host: the server stand-ins on loopback,
 * MyApplication, then the launcher activity and each activity it starts, until the app settles.
 * The screen it settles on is written to target/screen.png. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        ApiServer api = new ApiServer(18080);
        // The HTTPS port comes first and the HTTP port five above it, matching CLOUD_HTTPS and
        // CLOUD_HTTP in AppTestBase; the host reports the name "cloud-pc-1" and two apps.
        CloudPcServer cloud = new CloudPcServer(47984, 47989, "cloud-pc-1", Arrays.asList("Steam", "Desktop"));
        ComputerManagerService service = Robolectric.setupService(ComputerManagerService.class);
        // Registering the binder makes bindService deliver this instance to the app; otherwise the
        // app's connection would never be called back.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ComputerManagerService.class), service.onBind(null));
        Activity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Each new start resets the quiet window, so a start at 1.2 s keeps the loop running until
        // about 4.2 s.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            // Runs posted main-thread work, including results that background threads posted since
            // the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            // Taking the intent consumes it, so a start is followed only once; intents without a
            // component are skipped.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The earlier activity stays alive; only the newest one is drawn.
                activity = Robolectric.buildActivity(type, next).setup().get();
                quietSince = System.currentTimeMillis();
            }
            // Gives background work time to post before the next idle.
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, the module root under Maven.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Settled on " + activity.getClass().getSimpleName() + ", screen written to " + png.getAbsolutePath());
        cloud.stop();
        api.stop();
    }
}
