/*
 * Drives the MediaUi activity under Robolectric against a fake USB camera and checks what it
 * shows, records and releases. Each test writes a raw grey frame file and plugs the camera stub
 * with it, then builds the activity. It pumps the main looper while the app's own threads run in
 * real time, and reads results from the Screen shadow's picture, the static MediaUi.showPreview
 * bitmap and the DCIM recordings. Every test shares one crash list, which the @After method checks
 * only after the activity is destroyed and the preview thread has had up to a second to end.
 */
package com.example.usbstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Button;

import com.example.usbstream.stubs.Screen;
import com.example.usbstream.stubs.UsbCamera;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaUiTest {
    /**
     * Must match the frame size that the camera stub and the VideoEncoder stub assume, since the
     * frame file is cut into frames of WIDTH*HEIGHT bytes.
     */
    private static final int WIDTH = 960;
    private static final int HEIGHT = 540;
    /** The test frame: 8 upright bands of grey, 0 to 255, shifted by a band in each third. */
    private static final int BANDS = 8;
    /**
     * The colour the screen holds before any camera frame is drawn; showsFrame and several tests
     * treat it as "nothing shown".
     */
    private static final int BACKGROUND = Color.rgb(0x1E, 0x90, 0xFF);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MediaUi> controller;

    /**
     * Copy-on-write because the handler adds from app threads while the test thread reads the list
     * in destroy().
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    /** A crash in any thread of the app's fails the test, as it would end the app. */
    @Before
    public void catchCrashes() {
        // The default handler is JVM-wide, so each test installs it again to collect into its own
        // list.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
    }

    /** Destroys the activity and waits for its camera thread, which may post once more, to end. */
    @After
    public void destroy() throws InterruptedException {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (Thread thread : pipelineThreads()) {
            if (thread.getName().equals("usbVideoPreview")) {
                // Waits at most 1000 ms, so a hung thread does not block the suite, and joins
                // before the assertion below so that a crash in the thread's last post is still
                // counted.
                thread.join(1000);
            }
        }
        assertEquals(List.of(), crashes);
    }

    private static int bandGrey(int band) {
        // Spreads the 8 bands evenly over 0..255 with integer division, e.g. band 3 gives 3*255/7
        // = 109 and band 7 gives 255.
        return band * 255 / (BANDS - 1);
    }

    private File frames() throws IOException {
        byte[] frame = new byte[WIDTH * HEIGHT];
        for (int i = 0; i < frame.length; i++) {
            // Column band is x*8/960 and row third is y*3/540, added mod 8; e.g. x=500, y=300
            // gives 4 + 1 = band 5, grey 182.
            frame[i] = (byte) bandGrey((i % WIDTH * BANDS / WIDTH + i / WIDTH * 3 / HEIGHT) % BANDS);
        }
        File file = folder.newFile("frames.raw");
        Files.write(file.toPath(), frame);
        return file;
    }

    private MediaUi start(File frames, boolean usbPermission) {
        // Storage is granted before the activity is built, so tests using start() skip the
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UsbCamera.plug(app, frames, usbPermission);
        controller = Robolectric.buildActivity(MediaUi.class).setup();
        return controller.get();
    }

    private static void runFor(long millis) throws InterruptedException {
        // Real time passes between idles because the camera, conversion and recorder threads run
        // on their own clocks; the final idle flushes posts made during the last sleep.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 seconds with a message naming the awaited condition.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int screenBandPixel(MediaUi ui, int band) {
        Bitmap screen = ((Screen) Shadow.extract(ui.findViewById(R.id.vPreview))).picture();
        // Samples the middle of a band's column at half the screen height, scaled to the display's
        // width; for a 960-wide screen, band 0 lands on x=60.
        return screen.getPixel((2 * band + 1) * screen.getWidth() / (2 * BANDS), screen.getHeight() / 2);
    }

    private static int previewBandPixel(Bitmap picture, int band, int y) {
        // Band 0 is read at x = 960/16 = 60, band 7 at 15*960/16 = 900.
        return picture.getPixel((2 * band + 1) * WIDTH / (2 * BANDS), y);
    }

    private static boolean showsFrame(MediaUi ui) {
        // 0 is a fully transparent pixel, which an opaque converted colour never equals, so the
        // check excludes both an unpainted screen and the background.
        return screenBandPixel(ui, BANDS - 1) != BACKGROUND && screenBandPixel(ui, BANDS - 1) != 0;
    }

    private static Button recordButton(MediaUi ui) {
        return ui.findViewById(R.id.recordButton);
    }

    @Test
    public void opensFullScreenAndStartsTheCameraOnceStorageIsGranted() throws Exception {
        UsbCamera.plug(app, frames(), true);
        controller = Robolectric.buildActivity(MediaUi.class).setup();
        MediaUi ui = controller.get();

        assertTrue((ui.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ui.getRequestedOrientation());
        assertEquals("Start Record", recordButton(ui).getText().toString());
        assertEquals(BACKGROUND, screenBandPixel(ui, 0));
        ShadowActivity.PermissionsRequest request = shadowOf(ui).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        runFor(300);
        // descriptor stays -1 until the app asks the camera connection for its file descriptor.
        assertEquals("camera opened before the storage permission", -1, UsbCamera.descriptor);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant to the activity's callback as the system would after the user
        // answers.
        ui.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        runUntil("the camera's picture shows", () -> showsFrame(ui));
    }

    @Test
    public void liveViewShowsEveryPartOfTheFrameInPseudoColour() throws Exception {
        MediaUi ui = start(frames(), true);
        Bitmap preview = MediaUi.showPreview[0];
        // Waits until the bottom-right pixel is no longer transparent 0.
        runUntil("the frame is converted", () -> preview.getPixel(WIDTH - 1, HEIGHT - 1) != 0);
        runUntil("the frame shows", () -> showsFrame(ui));

        int[] colours = new int[BANDS];
        for (int band = 0; band < BANDS; band++) {
            colours[band] = previewBandPixel(preview, band, 0);
            assertEquals("opaque", 0xFF, Color.alpha(colours[band]));
        }
        // Eight distinct colours show the palette keeps the eight greys apart.
        assertEquals("a colour for each grey", BANDS, Arrays.stream(colours).distinct().count());
        for (int band = 0; band < BANDS; band++) {
            // the middle and bottom slices of the frame, and the screen's middle
            assertEquals(colours[(band + 1) % BANDS], previewBandPixel(preview, band, HEIGHT / 2));
            // Row 539 is in third 2 (539*3/540 = 2), so it shows band+2.
            assertEquals(colours[(band + 2) % BANDS], previewBandPixel(preview, band, HEIGHT - 1));
            assertEquals("the screen shows band " + band, colours[(band + 1) % BANDS], screenBandPixel(ui, band));
        }
        int dark = previewBandPixel(preview, 0, 0);
        int bright = previewBandPixel(preview, BANDS - 1, 0);
        // Band 4 has grey 4*255/7 = 145, a mid grey that must map to a hue.
        int middle = previewBandPixel(preview, BANDS / 2, 0);
        assertTrue(Color.red(dark) + Color.green(dark) + Color.blue(dark) < 30);
        assertTrue(Color.red(bright) > 225 && Color.green(bright) > 225 && Color.blue(bright) > 225);
        assertFalse("a hue, not grey", Color.red(middle) == Color.green(middle) && Color.green(middle) == Color.blue(middle));
    }

    @Test
    public void usbInitErrorShowsAToast() throws Exception {
        // The camera stub gives the bad descriptor -1 for a missing file, which the app reports as
        // a toast.
        start(new File(folder.getRoot(), "missing.raw"), true);
        runUntil("the toast shows", () -> "USB init error!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cameraIsReadOnlyOnceUsbPermissionIsGranted() throws Exception {
        MediaUi ui = start(frames(), false);
        runFor(500);
        assertEquals("camera opened without permission", -1, UsbCamera.descriptor);
        // Without USB permission the screen keeps its background.
        assertEquals(BACKGROUND, screenBandPixel(ui, BANDS - 1));

        UsbCamera.grantPermission(app);
        runUntil("the camera's picture shows", () -> showsFrame(ui));
    }

    @Test
    public void cameraThatSendsNoWholeFrameShowsNothing() throws Exception {
        // An empty file holds no whole 960x540 frame, so the preview bitmap must stay transparent
        // and the screen unchanged.
        MediaUi ui = start(folder.newFile("empty.raw"), true);
        runUntil("the camera is opened", () -> UsbCamera.descriptor >= 0);
        runFor(500);
        assertEquals(0, MediaUi.showPreview[0].getPixel(0, 0));
        assertEquals(BACKGROUND, screenBandPixel(ui, BANDS - 1));
    }

    private static Stream<Path> recordings() throws IOException {
        return Files.walk(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toPath())
                .filter(path -> path.toString().endsWith(".mp4"));
    }

    @Test
    public void recordingHoldsTheShownFrames() throws Exception {
        // Recorder threads left from earlier tests are excluded by comparing with this snapshot.
        Set<Thread> before = pipelineThreads();
        Supplier<Long> recorders = () -> pipelineThreads().stream()
                .filter(thread -> thread.getName().equals("VideoRecorder") && !before.contains(thread)).count();
        MediaUi ui = start(frames(), true);
        runUntil("the frame shows", () -> showsFrame(ui));
        // stopped before the encoder gave its format, so before the muxer started
        recordButton(ui).performClick();
        recordButton(ui).performClick();
        // The first recording's thread must end before the next click, or the count below would be
        // 2.
        runUntil("the recorder thread ends", () -> recorders.get() == 0);

        recordButton(ui).performClick();
        assertEquals("Stop Record", recordButton(ui).getText().toString());
        assertEquals("a recorder thread for the next recording", 1L, (long) recorders.get());
        runFor(1000);
        recordButton(ui).performClick();
        assertEquals("Start Record", recordButton(ui).getText().toString());

        // Both the quickly stopped recording and the one-second one leave a file.
        assertEquals("a file for each recording", 2, recordings().count());
        // The larger file is taken as the one-second recording.
        Path file = recordings().max(Comparator.comparingLong(path -> path.toFile().length())).get();
        byte[] recording = Files.readAllBytes(file);
        // The samples are the JPEG pictures the VideoEncoder stub queues, so the recording decodes
        // as a 960-wide picture.
        Bitmap picture = BitmapFactory.decodeByteArray(recording, 0, recording.length);
        assertEquals(WIDTH, picture.getWidth());
        for (int band = 0; band < BANDS; band++) {
            int shown = previewBandPixel(MediaUi.showPreview[0], band, HEIGHT / 2);
            int recorded = previewBandPixel(picture, band, HEIGHT / 2);
            // A tolerance below 16 per channel allows for the loss from JPEG quality 90.
            assertTrue("band " + band, Math.abs(Color.red(shown) - Color.red(recorded)) < 16
                    && Math.abs(Color.green(shown) - Color.green(recorded)) < 16
                    && Math.abs(Color.blue(shown) - Color.blue(recorded)) < 16);
        }
        int pictures = 0;
        for (int i = 0; i + 2 < recording.length; i++) {
            // FF D8 FF is a JPEG start-of-image marker followed by the next marker, so each match
            // counts one picture.
            if (recording[i] == (byte) 0xFF && recording[i + 1] == (byte) 0xD8 && recording[i + 2] == (byte) 0xFF) {
                pictures++;
            }
        }
        // Over one second of recording, more than 5 pictures show the frames kept reaching the
        // encoder.
        assertTrue("one picture a shown frame, " + pictures, pictures > 5);

        // destroyed while recording, with frames still being converted
        recordButton(ui).performClick();
        // The extra real-time sleep lets conversion work be in flight when destroy() runs; any
        // crash it causes fails the test in destroy().
        runFor(300);
        Thread.sleep(200);
        controller.pause().stop().destroy();
        runFor(300);
    }

    private static Set<Thread> pipelineThreads() {
        // Thread names the app's preview, colour-conversion and recording stages use.
        Set<String> names = Set.of("usbVideoPreview", "gray2color", "VideoRecorder");
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> names.contains(thread.getName())).collect(Collectors.toSet());
    }

    @Test
    public void unplugStopsThePipelineAndReplugRestartsIt() throws Exception {
        Set<Thread> before = pipelineThreads();
        File frames = frames();
        MediaUi ui = start(frames, true);
        runUntil("the frame shows", () -> showsFrame(ui));
        Set<Thread> threads = pipelineThreads();
        threads.removeAll(before);
        // The pipeline must have started exactly three threads of these names.
        assertEquals(3, threads.size());

        UsbCamera.unplug(app);
        runUntil("the threads stop", () -> threads.stream().noneMatch(Thread::isAlive));
        runFor(300);
        assertEquals(BACKGROUND, screenBandPixel(ui, BANDS - 1));

        UsbCamera.plug(app, frames, true);
        // The plug broadcast must make the controller hold a new activity instance.
        runUntil("the activity restarts", () -> controller.get() != ui);
        runUntil("the camera's picture shows again", () -> showsFrame(controller.get()));
    }

    @Test
    public void unplugStopsARunningRecording() throws Exception {
        MediaUi ui = start(frames(), true);
        runUntil("the frame shows", () -> showsFrame(ui));
        recordButton(ui).performClick();
        runFor(300);

        UsbCamera.unplug(app);
        runFor(300);
        Path recording = recordings().findFirst().get();
        long size = Files.size(recording);
        assertTrue(size > 0);
        runFor(300);
        // An unchanged size 300 ms later shows that writing stopped at unplug.
        assertEquals(size, Files.size(recording));
        assertEquals(BACKGROUND, screenBandPixel(ui, BANDS - 1));
    }

    @Test
    public void pauseAndDestroyLetTheUsbDeviceGo() throws Exception {
        Set<Thread> before = pipelineThreads();
        MediaUi ui = start(frames(), true);
        runUntil("the frame shows", () -> showsFrame(ui));
        // On Linux /proc/self/fd/N exists only while descriptor N is open in this process.
        File descriptor = new File("/proc/self/fd/" + UsbCamera.descriptor);
        assertTrue(descriptor.exists());
        Set<Thread> threads = pipelineThreads();
        threads.removeAll(before);

        controller.pause();
        // Pause must already unregister the detach receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)));
        controller.stop().destroy();
        // After destroy the camera's descriptor must be closed.
        assertFalse("the USB device is still open", descriptor.exists());
        runUntil("the threads end", () -> threads.stream().noneMatch(Thread::isAlive));
    }
}
