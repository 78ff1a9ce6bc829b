/* USB transfers through usbfs ioctls on the descriptor that Android's UsbDeviceConnection gives. */
#include <string.h>
#include <sys/ioctl.h>
#include <linux/usbdevice_fs.h>
#include "usb_io.h"

#define TIMEOUT_MS 1000
#define PACKET 512     /* the FTDI chip starts each packet with 2 status bytes */
#define STATUS 2
#define MAX_PACKETS 64

int usb_claim_interface(int fd, int interface)
{
    return ioctl(fd, USBDEVFS_CLAIMINTERFACE, &interface);
}

int usb_control(int fd, int request_type, int request, int value, int index)
{
    struct usbdevfs_ctrltransfer control = {
        .bRequestType = request_type, .bRequest = request, .wValue = value, .wIndex = index,
        .wLength = 0, .timeout = TIMEOUT_MS, .data = NULL };
    return ioctl(fd, USBDEVFS_CONTROL, &control);
}

int usb_bulk_read(int fd, unsigned char *data, int len)
{
    static unsigned char packets[MAX_PACKETS * PACKET];
    int count = (len + PACKET - STATUS - 1) / (PACKET - STATUS);
    struct usbdevfs_bulktransfer bulk = {
        .ep = 0x81, .len = (count < MAX_PACKETS ? count : MAX_PACKETS) * PACKET,
        .timeout = TIMEOUT_MS, .data = packets };
    int n = ioctl(fd, USBDEVFS_BULK, &bulk), got = 0, i;

    for (i = 0; i < n; i += PACKET) {
        int size = (n - i < PACKET ? n - i : PACKET) - STATUS;
        if (size > len - got)
            size = len - got;
        if (size > 0) {
            memcpy(data + got, packets + i + STATUS, size);
            got += size;
        }
    }
    return n < 0 ? -1 : got;
}
