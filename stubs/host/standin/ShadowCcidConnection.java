/*
 * Stand-in (not a real USB connection): a Robolectric shadow of UsbDeviceConnection that talks to
 * the StandInReader plugged in (StandInUsb) under the connection's device name, in place of a USB
 * CCID reader: raw descriptors, string descriptors, interface claims and bulk CCID messages.
 * Register it with @Config(shadows = ShadowCcidConnection.class).
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowCcidConnection {
    @RealObject private UsbDeviceConnection realConnection;
    private boolean closed;

    /** The reader behind this connection; null once closed or unplugged. */
    private StandInReader reader() {
        if (closed) return null;
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return device == null ? null : StandInUsb.reader(device);
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        StandInReader r = reader();
        return r == null ? null : r.rawDescriptors();
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return reader() != null && intf != null && intf.getId() == 0;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return reader() != null && intf != null && intf.getId() == 0;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    /** Standard GET_DESCRIPTOR (0x80, 6) for string descriptors; other languages than 0x0409 stall. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        StandInReader r = reader();
        if (r == null || requestType != 0x80 || request != 6 || value >> 8 != 3) return -1;
        if ((value & 0xFF) != 0 && index != 0x0409) return -1;
        byte[] s = r.stringDescriptor(value & 0xFF);
        if (s == null || buffer == null) return -1;
        int n = Math.min(Math.min(length, buffer.length), s.length);
        System.arraycopy(s, 0, buffer, 0, n);
        return n;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /** OUT hands one CCID message to the reader; IN returns its oldest queued reply (-1 if none). */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        StandInReader r = reader();
        if (r == null || endpoint == null || endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            r.write(buffer, offset, length);
            return length;
        }
        return r.read(buffer, offset, length);
    }
}
