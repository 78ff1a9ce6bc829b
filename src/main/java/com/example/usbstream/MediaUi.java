/*
 * Full-screen landscape activity that shows frames from a VpJni source on a SurfaceView and can
 * record them to video. Work is chained through uiHandler messages on the main thread:
 * CONVERT_GRAY2COLOR queues a slot in GrayToColor, which posts UPDATE_IMAGE once the slot's bitmap
 * is ready. updateImage then posts DRAW_IMAGE to paint it and, while recording, draws into the
 * encoder surface and posts RECORD_IMAGE. The static guiBuffer and showPreview arrays, indexed by
 * the same slot number, are the memory shared with the worker threads. startVP starts all three
 * threads once write-storage permission is held.
 */
package com.example.usbstream;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.nio.ByteBuffer;

public class MediaUi extends Activity {
    private final static String TAG = "MediaUi";
    public static final int UPDATE_IMAGE=1001;
    public static final int DRAW_IMAGE=1002;
    public static final int RECORD_IMAGE=1003;
    public static final int CONVERT_GRAY2COLOR=1004;
    public static final int USB_ERR=1005;
    public static final int BATTERY_LEVEL=1006;
    public static final int IR_STATE=1007;
    /**
     * Size of the frame ring; GrayToColor and VideoRecorder also use it as the cap on frames
     * waiting to be processed.
     */
    public static final int numBuffers=4;

    /**
     * Pixel count of one frame, width times height from VpJni, set in startVP; each guiBuffer slot
     * holds one byte per pixel, so 640x480 gives 307200 bytes.
     */
    public static int screenSize;
    private static int screenWidth;
    private static int screenHeight;
    public final static ByteBuffer[] guiBuffer=new ByteBuffer[numBuffers];
    public final static Bitmap[] showPreview=new Bitmap[numBuffers];
    /**
     * Source and destination rectangles drawFrameBuffer uses to scale each bitmap to the display
     * size.
     */
    private Rect beforeScale;
    private Rect afterScale;

    private VpJni vp;
    private boolean memoryAllocated = false;
    /**
     * While true, drawFrameBuffer draws nothing; it is set on pause and on USB detach so frames do
     * not overwrite the background.
     */
    private boolean pauseLock = false;
    private VideoRecorder vr;
    private GrayToColor g2c;

    private Thread thVP;
    private Thread thGC;
    private Thread thVR;

    private boolean startRecord = false;
    private Canvas mRecordCanvas;
    private Canvas vCanvas;

    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 0;
    private SurfaceView sv;
    private SurfaceHolder surfaceHolder;

    private BroadcastReceiver mUsbReceiver;

    /**
     * Bound to the main looper, so every message below, including Gray2Color and recordImage, runs
     * on the UI thread in the order posted.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_IMAGE:
                    updateImage(msg.arg1);
                    break;
                case DRAW_IMAGE:
                    drawFrameBuffer(msg.arg1);
                    break;
                case RECORD_IMAGE:
                    // The null checks cover messages handled before startVP creates the workers or
                    // after onDestroy clears them.
                    if (vr != null) vr.recordImage();
                    break;
                case CONVERT_GRAY2COLOR:
                    if (g2c != null) g2c.Gray2Color();
                    break;

                case BATTERY_LEVEL:
                    break;
                case USB_ERR:
                    Toast.makeText(getApplicationContext(),"USB init error!",Toast.LENGTH_LONG).show();
                    break;
                case IR_STATE:
                    break;

                default:
                    Log.i(TAG, "unknown message");
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onResume() {
        // Track USB events
        pauseLock = false;
        // A new receiver is built on each resume and unregistered in onPause, so USB events are
        // only handled while the activity is in the foreground.
        mUsbReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    synchronized (this) {
                        // Attaching a device rebuilds the activity, which runs onDestroy and then
                        // onCreate, and so startVP, again.
                        recreate();
                    }
                }
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    synchronized (this) {
                        // Each worker is stopped by clearing its loop flag and interrupting it; an
                        // interrupt during wait makes GrayToColor and VideoRecorder leave run.
                        pauseLock = true;
                        if (thVP != null) {
                            vp.loop = false;
                            thVP.interrupt();
                        }
                        if (thGC != null) {
                            g2c.loop = false;
                            thGC.interrupt();
                        }
                        if (thVR != null) {
                            // Recording is stopped before the recorder thread is interrupted, so
                            // stopRecord can release the encoder and muxer first.
                            if (startRecord) {
                                startRecord = false;
                                vr.stopRecord();
                            }
                            thVR.interrupt();
                        }

                        // Repaints the plain background over the last frame; pauseLock, set above,
                        // keeps later DRAW_IMAGE messages from drawing over it.
                        vCanvas = sv.getHolder().lockCanvas(null);
                        drawSomething(vCanvas);
                        sv.getHolder().unlockCanvasAndPost(vCanvas);
                    }
                }
            }
        };

        // One filter per action, both delivering to the same receiver; the single
        // unregisterReceiver call in onPause removes both registrations.
        registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // call super on resume
        super.onResume();
    }

    public void onPause() {
        pauseLock = true;
        unregisterReceiver(mUsbReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Teardown order: close the source first, then wake GrayToColor so it exits, then finish
        // any recording; thVR is non-null here because vr is only set in startVP, which also
        // starts thVR.
        if (vp!=null) {
            vp.close();
            vp = null;
        }

        if (g2c!=null) {
            g2c.ExitGray2Color();
            g2c = null;
        }

        if (vr!=null) {
            if (startRecord) {
                startRecord = false;
                vr.stopRecord();
            }
            thVR.interrupt();
            vr = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE:
                // grantResults is empty when the request is cancelled; then startVP is not called
                // and no stream starts in this instance.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVP();
                }
                break;
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // set the window to be fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        sv = findViewById(R.id.vPreview);
        surfaceHolder = sv.getHolder();
        surfaceHolder.addCallback(
            new SurfaceHolder.Callback() {
                // Paints the background as soon as the surface exists, before any frame arrives.
                public void surfaceCreated(SurfaceHolder holder) {
                    // Note: if we don't want to hold on to the canvas, we
                    // should call holder.unlockCanvasAndPost(canvas).

                    Canvas canvas = holder.lockCanvas(null);
                    drawSomething(canvas);
                    holder.unlockCanvasAndPost(canvas);
                }

                public void surfaceChanged(SurfaceHolder holder, int format,
                                           int width, int height) {
                }

                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            }
        );

        Button recordButton = findViewById(R.id.recordButton);
        recordButton.setOnClickListener (
            new View.OnClickListener() {
                public void onClick(View v) {
                    Button thisButton = (Button)v;
                    // Toggles recording; nothing happens when vr is null because startVP has not
                    // run.
                    if (startRecord) {
                        if (vr!=null) {
                            thisButton.setText("Start Record");
                            startRecord = false;
                            vr.stopRecord();
                        }
                    } else {
                        if (vr!=null) {
                            thisButton.setText("Stop Record");
                            startRecord = true;
                            vr.startRecord();
                            // startRecord runs first and sets the recorder's loop flag to true, so
                            // the new thread keeps running; a thread that has already ended cannot
                            // be restarted, so a fresh one is built.
                            if (!thVR.isAlive()) {    // the recorder thread ends with each recording
                                thVR = new Thread(vr);
                                thVR.setName("VideoRecorder");
                                thVR.setPriority(Thread.MAX_PRIORITY-2);
                                thVR.start();
                            }
                        }
                    }
                }
            }
        );

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        getWindow().addFlags(WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);

        // From API 23 on, when write-storage permission is missing, startVP waits for
        // onRequestPermissionsResult instead of running here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 動的パーミッション取得サンプル
            // WRITE_EXTERNAL_STORAGEのPERMISSION許可状態を確認する
            int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // 許可 (PERMISSION_GRANTED) されていない場合は、
                // ユーザーに許可を求めるダイアログを表示する
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                return;  // 社用可否の判定はユーザーの選択を待つので、ここでreturnを使用する。
            }
        }
        startVP();
    }

    private void startVP() {
        // The source, converter and recorder are built only once, but all three threads are
        // started on every call.
        if (vp == null && g2c == null) {
            vp = new VpJni(getApplicationContext(), uiHandler);
            screenWidth = vp.getFrameWidth();
            screenHeight = vp.getFrameHeight();
            // Frame size comes from the source, not from the display, so buffers match what VpJni
            // delivers.
            screenSize = screenHeight * screenWidth;

            if (!memoryAllocated) {
                for (int i = 0; i < numBuffers; i++) {
                    guiBuffer[i] = ByteBuffer.allocateDirect(screenSize);
                    if (guiBuffer[i] == null) Log.i(TAG, "memory allocation failure");

                    // ARGB_8888 bitmaps take four bytes per pixel; the native convert writes the
                    // colour result into them.
                    showPreview[i] = Bitmap.createBitmap(vp.getFrameWidth(),
                            vp.getFrameHeight(), Bitmap.Config.ARGB_8888);
                }
                memoryAllocated = true;
            }

            // get screen info
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            // Rect right and bottom are set to size minus one, so a 640x480 bitmap gives (0, 0,
            // 639, 479).
            beforeScale = new Rect(0, 0, showPreview[0].getWidth() - 1,
                    showPreview[0].getHeight() - 1);
            afterScale = new Rect(0, 0, size.x - 1, size.y - 1);

            g2c = new GrayToColor(uiHandler);
            // The recorder is fixed at 960x540 and 2,000,000 bit/s regardless of frame size;
            // updateImage draws the bitmap unscaled at the origin of its surface.
            vr = new VideoRecorder(960, 540, 2000000);
        }
        pauseLock = false;

        // Priorities descend along the pipeline: the source at the maximum, the converter one
        // below, the recorder two below.
        thVP = new Thread(vp);
        thVP.setName("usbVideoPreview");
        thVP.setPriority(Thread.MAX_PRIORITY);
        thVP.start();

        thGC = new Thread(g2c);
        thGC.setName("gray2color");
        thGC.setPriority(Thread.MAX_PRIORITY-1);
        thGC.start();

        thVR = new Thread(vr);
        thVR.setName("VideoRecorder");
        thVR.setPriority(Thread.MAX_PRIORITY-2);
        thVR.start();
    }

    protected void drawSomething(Canvas canvas) {
        // Draw the background color
        canvas.drawColor(Color.rgb(0x1E, 0x90, 0xFF));
    }

    private void updateImage(int buffNum) {

        // Drawing is posted as DRAW_IMAGE rather than done inline, so the screen is painted on a
        // later pass of the main loop.
        Message msg = uiHandler.obtainMessage(DRAW_IMAGE);
        msg.arg1 = buffNum;
        uiHandler.sendMessage(msg);

        if (startRecord) {
            // From API 23 the encoder surface is locked with a hardware canvas; older versions use
            // a software canvas.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mRecordCanvas = vr.mInputSurface.mSurface.lockHardwareCanvas();
            } else {
                mRecordCanvas = vr.mInputSurface.mSurface.lockCanvas(null);
            }
            mRecordCanvas.drawBitmap(showPreview[buffNum], 0, 0, null);
            vr.mInputSurface.mSurface.unlockCanvasAndPost(mRecordCanvas);

            // RECORD_IMAGE is posted only after the frame is handed to the encoder surface, so the
            // recorder's drain has output to look for.
            msg = uiHandler.obtainMessage(RECORD_IMAGE);
            uiHandler.sendMessage(msg);
        }
    }

    private void drawFrameBuffer(int buffNum) {
        if (!pauseLock) {
            vCanvas = sv.getHolder().lockCanvas(null);
            // lockCanvas can return null when the surface is not available; that frame is then
            // skipped.
            if (vCanvas != null) {
                vCanvas.drawBitmap(showPreview[buffNum], beforeScale, afterScale, null);
                sv.getHolder().unlockCanvasAndPost(vCanvas);
            }
        }
    }
}
