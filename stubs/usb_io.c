/* Stand-in for src/main/jni/usb_io.c, linked into the host library on a machine without the
 * camera: it is the USB camera itself. The descriptor is a frames file (raw 960x540 8-bit grey
 * frames back to back) that the stand-in camera (stubs/java) opened through open() below.
 * Requests succeed on a valid descriptor and fail on a bad one; bulk reads serve the file's next
 * bytes, starting again at its end, paced like a camera at about 25 frames a second. */
#include <fcntl.h>
#include <jni.h>
#include <unistd.h>
#include "usb_io.h"

#define FRAME_SIZE (960 * 540)
#define FRAME_USEC 40000

int usb_claim_interface(int fd, int interface)
{
    return fcntl(fd, F_GETFD);
}

int usb_control(int fd, int request_type, int request, int value, int index)
{
    return fcntl(fd, F_GETFD);
}

/* No data in time (an empty file, a bad descriptor) fails as a transfer timeout does. */
int usb_bulk_read(int fd, unsigned char *data, int len)
{
    int n = read(fd, data, len);

    if (n == 0 && lseek(fd, 0, SEEK_SET) == 0)
        n = read(fd, data, len);
    usleep(n > 0 ? (long long) FRAME_USEC * n / FRAME_SIZE : FRAME_USEC);
    return n > 0 ? n : -1;
}

/* The descriptor of the camera's connection: the frames file at path, or -1. */
JNIEXPORT jint JNICALL Java_com_example_usbstream_stubs_UsbCamera_open(JNIEnv *env, jclass camera, jstring path)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDONLY);

    (*env)->ReleaseStringUTFChars(env, path, name);
    return fd;
}
