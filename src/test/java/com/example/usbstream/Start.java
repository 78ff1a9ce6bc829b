package com.example.usbstream;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.example.usbstream.stubs.Screen;
import com.example.usbstream.stubs.UsbCamera;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * The start: does the host's part only (the user grants what the app asks for and plugs in the
 * camera with the frames file -Dframes=FILE), runs MediaUi for a few seconds and saves the screen
 * as PNG (-Dscreen=FILE, target/screen.png unless given).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The frames property must be set; new File(null) throws.
        UsbCamera.plug(app, new File(System.getProperty("frames")), true);
        ActivityController<MediaUi> controller = Robolectric.buildActivity(MediaUi.class).setup();

        // Idles the main looper for 3 s of real time so that the camera threads' posts are drawn
        // before the screen is saved.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Made absolute so that the printed path is complete whatever the working directory.
        File png = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        ((Screen) Shadow.extract(controller.get().findViewById(R.id.vPreview))).save(png);
        System.out.println("Screen saved as " + png);
        controller.pause().stop().destroy();
    }
}
