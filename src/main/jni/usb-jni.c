/* usb-jni: the natives of VpJni (the USB camera's frames, read through usb_io.c) and of
 * GrayToColor (grey frames to pseudo-coloured pictures). */
#include <jni.h>
#include <unistd.h>
#include "usb_io.h"

#define FRAME_WIDTH 960
#define FRAME_HEIGHT 540
#define FRAME_SIZE (FRAME_WIDTH * FRAME_HEIGHT)
#define FTDI_OUT_REQUEST 0x40
#define FTDI_SET_LATENCY_TIMER 0x09
#define FTDI_PORT_A 1

static int usb_fd = -1;
static unsigned char *frame_buffer;

JNIEXPORT jint JNICALL Java_com_example_usbstream_VpJni_initUsbDevice(JNIEnv *env, jobject vp, jint latencyTimer)
{
    jmethodID open = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, vp), "openUSBDevice", "()I");

    usb_fd = (*env)->CallIntMethod(env, vp, open);
    if ((*env)->ExceptionCheck(env) || usb_claim_interface(usb_fd, 0) < 0
            || usb_control(usb_fd, FTDI_OUT_REQUEST, FTDI_SET_LATENCY_TIMER, latencyTimer, FTDI_PORT_A) < 0)
        return -1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_example_usbstream_VpJni_getFrameWidth(JNIEnv *env, jobject vp)
{
    return FRAME_WIDTH;
}

JNIEXPORT jint JNICALL Java_com_example_usbstream_VpJni_getFrameHeight(JNIEnv *env, jobject vp)
{
    return FRAME_HEIGHT;
}

JNIEXPORT jint JNICALL Java_com_example_usbstream_VpJni_getFrameSize(JNIEnv *env, jobject vp)
{
    return FRAME_SIZE;
}

JNIEXPORT void JNICALL Java_com_example_usbstream_VpJni_setFrameBuffer(JNIEnv *env, jobject vp, jobject buf)
{
    frame_buffer = (*env)->GetDirectBufferAddress(env, buf);
}

/* One whole frame into the frame buffer: 0, or -1 when a transfer fails before it is whole. */
JNIEXPORT jint JNICALL Java_com_example_usbstream_VpJni_readUsbDevice(JNIEnv *env, jobject vp)
{
    int got = 0;

    while (got < FRAME_SIZE) {
        int n = usb_bulk_read(usb_fd, frame_buffer + got, FRAME_SIZE - got);
        if (n < 0)
            return -1;
        got += n;
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_example_usbstream_VpJni_jniUsbClose(JNIEnv *env, jobject vp)
{
    int fd = usb_fd;

    usb_fd = -1;
    if (fd >= 0)
        close(fd);
}

/* Pseudo-colour palette: black through violet, red and orange to white, opaque. */
static jint palette_colour(int grey)
{
    int red = grey < 128 ? grey * 2 : 255;
    int green = grey < 128 ? 0 : (grey - 128) * 2;
    int blue = grey < 64 ? grey * 4 : grey < 128 ? 255 - (grey - 64) * 4 : grey < 192 ? 0 : (grey - 192) * 4;

    return (jint) (0xFF000000u | red << 16 | green << 8 | blue);
}

/* The size grey bytes from offset, through the palette, into the same pixels of img. */
JNIEXPORT void JNICALL Java_com_example_usbstream_GrayToColor_convert(JNIEnv *env, jobject g2c,
        jobject buff, jobject img, jint size, jint offset)
{
    const unsigned char *grey = (*env)->GetDirectBufferAddress(env, buff);
    jclass bitmap = (*env)->GetObjectClass(env, img);
    jmethodID set_pixels = (*env)->GetMethodID(env, bitmap, "setPixels", "([IIIIIII)V");
    jint width = (*env)->CallIntMethod(env, img, (*env)->GetMethodID(env, bitmap, "getWidth", "()I"));
    jintArray colours = (*env)->NewIntArray(env, size);
    jint *pixels = (*env)->GetIntArrayElements(env, colours, NULL);
    int done;

    for (done = 0; done < size; done++)
        pixels[done] = palette_colour(grey[offset + done]);
    (*env)->ReleaseIntArrayElements(env, colours, pixels, 0);

    /* whole rows in one call, a part row at either end in one call each */
    for (done = 0; done < size && !(*env)->ExceptionCheck(env);) {
        int x = (offset + done) % width, y = (offset + done) / width;
        int rows = x == 0 ? (size - done) / width : 0;
        int count = rows ? rows * width : (width - x < size - done ? width - x : size - done);

        (*env)->CallVoidMethod(env, img, set_pixels, colours, done, width, x, y,
                rows ? width : count, rows ? rows : 1);
        done += count;
    }
}
