package com.example.usbstream.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the USB camera (a device): plugging it in lists a vendor 1027 device in
 * Robolectric's UsbManager, and the UsbDeviceConnection that opens it gives a real descriptor
 * on a frames file (raw 960x540 8-bit grey frames, back to back), which stubs/usb_io.c serves
 * as the camera's transfers. A missing frames file gives the bad descriptor -1.
 */
@Implements(UsbDeviceConnection.class)
public class UsbCamera extends ShadowUsbDeviceConnection {
    private static final int VENDOR_ID = 1027;

    static {
        System.loadLibrary("usb-jni");
    }

    private static File frames;
    private static UsbDevice device;
    /** The descriptor that the plugged camera's connection gave, -1 while none was asked for. */
    public static int descriptor = -1;

    private Integer fd;

    private static native int open(String path);

    @Implementation
    protected int getFileDescriptor() {
        // Opened once and kept. It is a descriptor of the frames file, whereas the real method
        // gives the device node's.
        if (fd == null) {
            fd = descriptor = open(frames.getPath());
        }
        return fd;
    }

    public static void plug(Context context, File framesFile, boolean permission) {
        frames = framesFile;
        descriptor = -1;
        UsbInterface usbInterface = new UsbInterface(0, 0, "camera", UsbConstants.USB_CLASS_VENDOR_SPEC, 255, 255);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "camera", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, 0x6014, 0, 0, 0, "FTDI", "camera",
                "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, permission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The user allows the app to use the camera. */
    public static void grantPermission(Context context) {
        usbManager(context).grantPermission(device);
    }

    public static void unplug(Context context) {
        shadowOf(usbManager(context)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
    }
}
