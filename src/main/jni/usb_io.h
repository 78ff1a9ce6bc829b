/* USB transfers with the camera's FTDI chip, on the descriptor of Android's UsbDeviceConnection.
 * Each returns a negative value on failure. */
#ifndef USB_IO_H
#define USB_IO_H

int usb_claim_interface(int fd, int interface);
int usb_control(int fd, int request_type, int request, int value, int index);
/* Reads up to len bytes of data from the bulk IN endpoint 0x81; returns how many. */
int usb_bulk_read(int fd, unsigned char *data, int len);

#endif
