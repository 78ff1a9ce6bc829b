/*
 * Runs as a background task that finds an attached USB device by vendor id, waits until the app
 * holds permission for it, then loops while native code reads frames into the shared
 * MediaUi.guiBuffer slots in turn. Each good read posts the filled slot index and one header value
 * to the UI handler, and every 200 read attempts it posts another header value. close() clears the
 * loop flag from another thread and closes the native side. openUSBDevice needs run() to have set
 * the manager and device first.
 */
package com.example.usbstream;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class VpJni implements Runnable{
    private static final String TAG = "VpJni";
    
    private Context pContext;
    private Handler uiMsgHandler;
    private final int testFrames=200;
    private final int IR_ON=4;
    private final int BATT_LEVEL=5;
    /**
     * Volatile so that close(), called on another thread, is seen by the read loop and stops it.
     */
    public volatile boolean loop=true;
    
    /**
     * Slot of the last successful read; failed reads leave it unchanged, so the battery report can
     * use an older frame.
     */
    private int completeFrameIdx=0;

    static {
        System.loadLibrary("usb-jni");
    }

    public VpJni(Context c, Handler h) {
        pContext = c;
        uiMsgHandler = h;
    }

    public native int initUsbDevice(int latencyTimer);
    public native int getFrameWidth();
    public native int getFrameHeight();
    public native int getFrameSize();
    private native void setFrameBuffer(ByteBuffer buf);
    private native int readUsbDevice();
    private native void jniUsbClose();
    private native void sendNewRequest();
    
    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;

    /**
     * Opens the USB device as host.
     * @return the file descriptor of the connection, -1 if the API level is too low
     */
	public int openUSBDevice()	{
		UsbDeviceConnection udc=null;
		int result=-1;

		// Below this API level no connection is opened and -1 is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			udc = mUsbManager.openDevice(mUsbDevice);
			
			UsbInterface usbInterface =mUsbDevice.getInterface(0);
			int endpointCount = usbInterface.getEndpointCount();
			for (int i = 0; i < endpointCount; i++) {
				usbInterface.getEndpoint(i);
			}
			
			result=udc.getFileDescriptor();
				
		}
		
		return result;
	}
    
	public void close(){
		loop=false;
		jniUsbClose();
	}
	
	public void GetMultipleFrames() {
		int failCount=0;

		int i = 0;
		int totalCount=0;

		// 2 is the latency timer
		if (initUsbDevice(2)==0) {
			while (loop) {
				
				// Native code fills slot i; i only advances on success and then wraps, e.g. with 4
				// buffers the slots go 0,1,2,3,0.
				setFrameBuffer(MediaUi.guiBuffer[i]);
				if (readUsbDevice() == 0) {
					totalCount++;
					i++;
					completeFrameIdx = i-1;
					if (uiMsgHandler != null) {
						// new image ready
						Message msgImg = uiMsgHandler.obtainMessage(MediaUi.CONVERT_GRAY2COLOR);
						msgImg.arg1 = completeFrameIdx;
						uiMsgHandler.sendMessage(msgImg);
					
						// IR state from the frame header
						msgImg = uiMsgHandler.obtainMessage(MediaUi.IR_STATE);
						// Low four bits of byte 4 of the frame just filled.
						msgImg.arg1 = (MediaUi.guiBuffer[completeFrameIdx].get(IR_ON)&0xf);
						uiMsgHandler.sendMessage(msgImg);
					}
					
				} else {
					failCount++;					
				}
				


				i =i% MediaUi.numBuffers;
				
				// Both counters are incremented before this check, so the sum is at least 1 and
				// reaches 200 once per 200 attempts; resetting them restarts the count.
				if ((totalCount + failCount) % testFrames == 0) {
					if (uiMsgHandler != null) {
						// battery level from the frame header
						Message msgBody = uiMsgHandler.obtainMessage(MediaUi.BATTERY_LEVEL);
						// Low four bits of byte 5 of the last good frame.
						msgBody.arg1 = (MediaUi.guiBuffer[completeFrameIdx].get(BATT_LEVEL)&0xf);
						uiMsgHandler.sendMessage(msgBody);
					}
					totalCount = 0;
					failCount = 0;
				}
			}
		} else {
			Log.i(TAG, "init usb failed2");
			if (uiMsgHandler != null)
				uiMsgHandler.sendEmptyMessage(MediaUi.USB_ERR);
		}

	}
	
	public void run(){
		boolean isRequested=false;
		
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
	       mUsbManager = (UsbManager) pContext.getSystemService(Context.USB_SERVICE);
	       UsbDevice dev=getDevice();
	       // Polls every 200 ms until permission is granted or the device is gone; permission is
	       // requested at most once, and only on Android M or later.
	       while (dev != null) {
	           if (mUsbManager.hasPermission(dev))break;
	           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        	   if (!isRequested) {
	        		   isRequested=true;
	        		   mUsbManager.requestPermission(dev, null);
	        	   }
	           }
	           dev=getDevice();
	           try	{
	        	   Thread.sleep(200);
	           }	catch (Exception e)    	{}

	       }
	       
	        // Frames are read only if the device is still attached and permitted.
	        if (dev!=null) {
	        	mUsbDevice=dev;
	        	GetMultipleFrames();
	        }
		}
		
	}
	   

    private UsbDevice getDevice(){
        // Returns the first listed device with the matching vendor id, or null if none is
        // attached.
        Iterator<UsbDevice> deviceIterator = mUsbManager.getDeviceList().values().iterator();

        while (deviceIterator.hasNext()) { 
            UsbDevice dev = deviceIterator.next();

            // vendor id of the supported device
            if (dev.getVendorId()==1027){
            	return dev;
            }
        }
        return null;
    }
}
