/*
 * Converts each one-byte-per-pixel frame in MediaUi.guiBuffer into the matching
 * MediaUi.showPreview bitmap through a native routine, on a thread of its own. Gray2Color queues a
 * filled slot and wakes run. Run converts slot currBuffNum, posts UPDATE_IMAGE with that index to
 * the UI handler, and moves on to the next slot of the numBuffers ring. The token monitor guards
 * currBuffNum and currBuffLength for both sides. The object must be built after MediaUi.screenSize
 * is set, because each fragment reads screenSize in its constructor.
 */
package com.example.usbstream;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

public class GrayToColor implements Runnable {
    private final String TAG="GrayToColor";

    private Handler uiMsg;
    public boolean loop=true;

    /**
     * currBuffNum is the ring slot converted next; currBuffLength counts slots queued but not yet
     * converted, from 0 up to MediaUi.numBuffers.
     */
    private int currBuffNum=0;
    private int currBuffLength=0;
    private int numOfThreads=3;

    private GrayToColorSub convertThread[]=new GrayToColorSub[numOfThreads];

    private Object token = new Object();

    public native void convert(ByteBuffer buff, Bitmap img, int size, int offset);
    static {
        System.loadLibrary("usb-jni");
    }

    private class GrayToColorSub extends Thread {
        private int frag;
        private int start;
        private int size;

        public GrayToColorSub(int frag){
            this.frag = frag;
            // Fragment frag covers the pixels from frag*size for size pixels; with screenSize
            // 307200 and three fragments the starts are 0, 102400 and 204800, each 102400 pixels
            // long.
            this.start = this.frag*(MediaUi.screenSize/numOfThreads);
            this.size = MediaUi.screenSize/numOfThreads;
        }

        public void run() {
            convert(MediaUi.guiBuffer[currBuffNum], MediaUi.showPreview[currBuffNum], size, start);
        }
    }

    public GrayToColor(Handler uiHandler) {
        this.uiMsg = uiHandler;

        for (int i = 0; i<numOfThreads; i++) {
            convertThread[i]=new GrayToColorSub(i);
            convertThread[i].setPriority(Thread.MAX_PRIORITY-2);
        }
    }

    public void Convert() {
        int i;

        for (i = 0; i<numOfThreads; i++) {
            convertThread[i].run();
        }
        for (i = 0; i<numOfThreads; i++) {
            try {
                convertThread[i].join();
            } catch (Exception e) {
            }
        }
    }

    public void ExitGray2Color() {
        loop=false;
        synchronized(token) {
            token.notify();    // wake the waiting thread to end
        }
    }

    public void Gray2Color() {
        synchronized(token) {
            // With all numBuffers slots already queued, the new frame is not counted; currBuffNum
            // moves ahead one slot instead, so the converter skips the oldest queued slot.
            if (currBuffLength >= MediaUi.numBuffers)
                currBuffNum = (currBuffNum + 1) % MediaUi.numBuffers;
            else {
                currBuffLength++;
                token.notify();    // send notification that buffer is ready
            }
        }
    }

    public void run() {
        while (loop) {
            synchronized (token) {
                if (currBuffLength == 0)
                    try {
                        token.wait();        // wait for notification of buffer
                    } catch (InterruptedException e) {
                        return;              // interrupted to stop
                    }
                // ExitGray2Color sets loop to false before notifying, so a thread woken by it
                // leaves here without converting.
                if (!loop) break;

                Convert();

                Message msg = uiMsg.obtainMessage(MediaUi.UPDATE_IMAGE);
                msg.arg1 = currBuffNum;
                uiMsg.sendMessage(msg);

                currBuffNum = (currBuffNum + 1) % MediaUi.numBuffers;
                currBuffLength--;
            }
        }
    }
}
