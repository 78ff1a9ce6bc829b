/*
 * Encodes frames drawn onto a codec input surface into an H.264 MP4 file under the public DCIM
 * directory. startRecord builds the encoder, its input surface and a muxer. The UI thread draws
 * each frame to mInputSurface.mSurface and then calls recordImage, which counts a pending frame
 * and wakes run. Run calls drainEncoder(false) to move encoded output into the muxer. stopRecord
 * clears loop, signals end of input and releases everything. The token monitor guards
 * currBuffLength, while the object's own monitor serializes drains with startRecord and
 * stopRecord.
 */
package com.example.usbstream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoRecorder implements Runnable {
    private static final String TAG = "Video Recorder";
    private final static String MIME_TYPE = "video/avc"; // H.264 Advanced Video
    private final static int FRAME_RATE = 25;               // 25fps
    private final static int IFRAME_INTERVAL = 10;          // 10 seconds between I-frames
    /**
     * When false, startRecord and stopRecord do nothing; it is cleared only in the constructor if
     * the output directory cannot be used.
     */
    private boolean valid = true;

    private int mWidth = -1;
    private int mHeight = -1;
    private int mBitRate = -1;

    private MediaCodec mEncoder;

    private MediaMuxer mMuxer;

    private boolean mMuxerStarted;       // muxer has started yet?
    private int mTrackIndex;

    public CodecInputSurface mInputSurface;

    private int currBuffLength=0;
    private boolean loop=true;

    private Object token = new Object();

    /**
     * The folder is created with mkdir, which makes only the last path level; if it still is not a
     * directory afterwards, valid is cleared.
     */
    private File OUTPUT_DIR =  new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/blazespark");
    private MediaCodec.BufferInfo mBufferInfo;

    public VideoRecorder(int width, int height, int bit_rate) {
        if (!OUTPUT_DIR.exists())
            OUTPUT_DIR.mkdir();

        if (!OUTPUT_DIR.isDirectory()) {
            valid = false;
            Log.e(TAG, "Output directory is not valid. No recording will be made.");
        }
        mWidth = width;
        mHeight = height;
        mBitRate = bit_rate;
    }

    public synchronized void startRecord() {
        if (valid) {
            // Loop is reset so a run thread started after this call keeps looping; IOException
            // from creating the encoder is only logged.
            loop = true;
            try {
                prepareEncoder();
            } catch (IOException e){
                Log.e(TAG, e.getMessage());
            }
        }
    }

    public void recordImage() {
        synchronized(token) {
            // At most numBuffers frames are counted as pending; notifications beyond that are
            // dropped, and each counted frame leads to one drain in run.
            if (currBuffLength < MediaUi.numBuffers) {
                currBuffLength++;
                token.notify();    // send notification that buffer is ready
            }
        }
    }

    // synchronized: waits for a drain under way before the encoder is released
    public synchronized void stopRecord() {
        // Clears loop and wakes run, signals end of input, sleeps 10 ms, then releases the
        // encoder, surface and muxer.
        if (valid) {
            loop = false;
            synchronized(token) {
                token.notify();    // wake the run thread to end
            }
            drainEncoder(true);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) { }
            releaseEncoder();
        }
    }

    private void prepareEncoder() throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();
        // The surface colour format means frames arrive through createInputSurface rather than
        // through input buffers.
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);

        // Set some properties.  Failing to specify some of these can cause the MediaCodec configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be created after configure and before start.
        mInputSurface = new CodecInputSurface(mEncoder.createInputSurface());
        mEncoder.start();

        // Output filename.
        String outputPath = new File(OUTPUT_DIR,"Blaze_Spark_" + System.currentTimeMillis() + ".mp4").toString();
        try {
            mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            // Releases the encoder and surface before rethrowing; as a RuntimeException this is
            // not caught by startRecord's IOException handler.
            releaseEncoder();
            throw new RuntimeException("MediaMuxer creation failed", ioe);
        }

        // Reset so the first INFO_OUTPUT_FORMAT_CHANGED of this recording adds a new track and
        // starts the muxer.
        mTrackIndex = -1;
        mMuxerStarted = false;
    }

    /**
     * The null checks let this run after a partial prepareEncoder; the muxer is stopped only if it
     * was started, but always released.
     */
    private void releaseEncoder() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mMuxer != null) {
            if (mMuxerStarted)   // no format came from the encoder, so the muxer never started
                mMuxer.stop();
            mMuxer.release();
            mMuxer = null;
        }
    }

    private void drainEncoder(boolean endOfStream) {

        // 10000 microseconds, so each dequeue waits at most 10 ms for output.
        final int TIMEOUT_USEC = 10000;

        // at end of stream only signal the encoder, without draining
        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
            return;
        }

        // Output buffers are fetched as an array and indexed by the value dequeueOutputBuffer
        // returns.
        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            // The loop is only reached with endOfStream false, so the first empty dequeue ends the
            // drain; each call writes whatever is ready within 10 ms and returns.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mEncoder.getOutputFormat();
                Log.d(TAG, "encoder output format changed: " + newFormat);

                // start the muxer
                mTrackIndex = mMuxer.addTrack(newFormat);
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                // Clearing size skips writing the config buffer, but the buffer is still released
                // back to the codec below.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                }

                // Returns the buffer to the codec; false means it is not rendered to any surface.
                mEncoder.releaseOutputBuffer(encoderStatus, false);

                // The end-of-stream flag on an output buffer also ends the drain.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Holds the encoder's input surface; the constructor rejects null with a NullPointerException,
     * and release clears mSurface after releasing it.
     */
    public class CodecInputSurface {
        public Surface mSurface;

        public CodecInputSurface(Surface surface) {
            if (surface == null) {
                throw new NullPointerException();
            }
            mSurface = surface;
        }
        public void release() {
            mSurface.release();
            mSurface = null;
        }
    }

    public void run() {
        // Waits while no frame is pending and returns if interrupted while waiting.
        while (loop) {
            synchronized (token) {
                if (currBuffLength == 0)
                    try {
                        token.wait();        // wait for notification of buffer
                    } catch (InterruptedException e) {
                        return;              // interrupted to stop
                    }
            }

            // The drain runs under this object's monitor, the same one stopRecord holds, so the
            // encoder is not released mid-drain; loop is checked again inside so no drain starts
            // after stopRecord has run.
            synchronized (this) {
                if (!loop) break;
                drainEncoder(false);
            }
            synchronized (token) {
                // One pending frame is consumed only after its drain finishes, keeping the count
                // in step with recordImage.
                currBuffLength--;
            }
        }
    }
}
