/*
 * Stand-in (not a real USB bus): plugs StandInReaders into Robolectric's UsbManager. plug builds a
 * UsbDevice (interface 0 of class 0x0B with bulk IN 0x82 and OUT 0x02) and registers it through
 * ShadowUsbManager; connections that usbManager.openDevice gives for it are served by
 * ShadowCcidConnection from the reader kept here under the device name.
 */
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;
import java.util.Map;

public final class StandInUsb {
    private static final Map<String, StandInReader> READERS = new HashMap<>();
    private static int nextAddress = 2;

    private StandInUsb() {
    }

    /** Plugs a default reader (vendor 0x096E, product 0x0503, version "5.00") holding card (null: empty slot), with permission. */
    public static UsbDevice plug(Context context, StandInCard card) {
        return plug(context, new StandInReader(), card, true);
    }

    public static synchronized UsbDevice plug(Context context, StandInReader reader, StandInCard card, boolean hasPermission) {
        String name = String.format("/dev/bus/usb/001/%03d", nextAddress++);
        UsbInterface intf = new UsbInterface(0, 0, reader.product, 0x0B, 0, 0);
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x82, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new Parcelable[]{intf});
        String version = String.format("%x.%02x", reader.bcdDevice >> 8 & 0xFF, reader.bcdDevice & 0xFF);
        UsbDevice device = new UsbDevice.Builder(name, reader.vendorId, reader.productId, 0, 0, 0,
                reader.manufacturer, reader.product, version, new UsbConfiguration[]{config}, reader.serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return reader.serial;
                    }
                });
        reader.insert(card);
        READERS.put(name, reader);
        shadowUsbManager(context).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    /** The reader plugged in as device, or null after unplug. */
    public static synchronized StandInReader reader(UsbDevice device) {
        return READERS.get(device.getDeviceName());
    }

    public static void insert(UsbDevice device, StandInCard card) {
        reader(device).insert(card);
    }

    public static void remove(UsbDevice device) {
        reader(device).remove();
    }

    /** Removes the device from UsbManager; its open connections fail from then on. */
    public static synchronized void unplug(Context context, UsbDevice device) {
        READERS.remove(device.getDeviceName());
        shadowUsbManager(context).removeUsbDevice(device);
    }

    public static ShadowUsbManager shadowUsbManager(Context context) {
        return Shadow.extract(context.getSystemService(UsbManager.class));
    }
}
