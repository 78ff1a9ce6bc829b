/*
 * Shadows MediaCodec so that recordings hold one JPEG per picture posted on its input surface.
 */
package com.example.usbstream.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.view.Surface;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the phone's hardware video encoder behind MediaCodec's input surface. It is no
 * H.264 encoder: each picture posted on the input surface goes into Robolectric's codec as one
 * JPEG frame, which the codec passes out as one sample.
 */
@Implements(MediaCodec.class)
public class VideoEncoder extends ShadowMediaCodec {
    private static final int WIDTH = 960;
    private static final int HEIGHT = 540;
    private static final int BUFFER_SIZE = WIDTH * HEIGHT * 4;

    @RealObject
    private MediaCodec codec;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        // Output copies input unchanged, unlike a real encoder, which compresses into the
        // configured video format.
        addEncoder(name, new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in)));
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        return new Surface() {
            private final Bitmap picture = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

            @Override
            public Canvas lockCanvas(Rect dirty) {
                return new Canvas(picture);
            }

            @Override
            public Canvas lockHardwareCanvas() {
                return lockCanvas(null);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                int index = codec.dequeueInputBuffer(-1);
                codec.getInputBuffer(index).put(jpeg.toByteArray());
                codec.queueInputBuffer(index, 0, jpeg.size(), System.nanoTime() / 1000, 0);
            }
        };
    }
}
