package com.example.usbstream.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the phone's screen behind a SurfaceView: its holder draws on a picture of the
 * display's size, which keeps what is posted and can be saved as PNG. Attaching the view creates
 * the surface, as the system does.
 */
@Implements(SurfaceView.class)
public class Screen extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private Bitmap picture;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(picture());
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // Creates the surface at once on attach, whereas a real SurfaceView creates it later,
        // after layout.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    public Bitmap picture() {
        if (picture == null) {
            DisplayMetrics display = view.getResources().getDisplayMetrics();
            picture = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        }
        return picture;
    }

    public void save(File png) throws IOException {
        try (OutputStream out = new FileOutputStream(png)) {
            picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
