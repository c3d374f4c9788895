/*
 * Stand-in for the Feitian reader SDK's FTReader, which is not served here: a Bluetooth card reader
 * simulated in memory. Tests attach stand-in devices by Bluetooth device name (attach, setCard,
 * detach, reset); readerOpen finds them and the other calls name an opened device. Its one slot (any
 * slot number is accepted) holds a standin.StandInCard, powered on for its ATR and then given the
 * command APDUs of readerXfr. Failures are FTException, which is unchecked (see that class).
 */
package com.ftsafe.readerScheme;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.StandInCard;
import valrebex.ReaderException;

public class FTReader {
    /** One stand-in reader device; tests may change its public fields at any time. */
    public static final class Device {
        /** The card in the slot (null: empty) and whether it is powered. */
        public StandInCard card;
        public boolean powered;
        public byte[] serialNumber = "FT0000000001".getBytes(StandardCharsets.US_ASCII);
        /** Null means the bytes of the Bluetooth address the device was last opened with. */
        public byte[] uid;
        public String firmwareVersion = "2.01";
        public String bleFirmwareVersion = "1.00";
        public byte[] hardwareInfo = {0x01, 0x00};
        public byte[] manufacturer = "Stand-in FT".getBytes(StandardCharsets.US_ASCII);
        public byte[] readerName;
        public int type = 105;
        String address = "00:00:00:00:00:00";

        Device(String name) { readerName = name.getBytes(StandardCharsets.US_ASCII); }
    }

    private static final Map<String, Device> DEVICES = new HashMap<>();

    /** Makes a device with this Bluetooth name available, holding card (null: no card). */
    public static synchronized Device attach(String deviceName, StandInCard card) {
        DEVICES.computeIfAbsent(deviceName, Device::new);
        setCard(deviceName, card);
        return DEVICES.get(deviceName);
    }

    /** Puts card into the named device's slot (null removes the card); the slot is left unpowered. */
    public static synchronized void setCard(String deviceName, StandInCard card) {
        Device d = DEVICES.get(deviceName);
        if (d == null) throw new IllegalArgumentException("no stand-in FT device " + deviceName);
        d.card = card;
        d.powered = false;
    }

    public static synchronized Device getDevice(String deviceName) { return DEVICES.get(deviceName); }

    /** Makes the named device unreachable; later calls naming it fail. */
    public static synchronized void detach(String deviceName) { DEVICES.remove(deviceName); }

    public static synchronized void reset() { DEVICES.clear(); }

    private final Set<String> opened = new HashSet<>();
    private String lastOpened;

    /** type is the transport (2 for Bluetooth); context and handler are not used. */
    public FTReader(Context context, Handler handler, int type) { }

    public void readerOpen(BluetoothDevice device) {
        synchronized (FTReader.class) {
            String name = device == null ? null : device.getName();
            Device d = name == null ? null : DEVICES.get(name);
            if (d == null) throw new FTException("readerOpen failed: no device " + name);
            if (device.getAddress() != null) d.address = device.getAddress();
            opened.add(name);
            lastOpened = name;
        }
    }

    public void readerClose(String name) {
        open(name).powered = false;
        opened.remove(name);
    }

    public byte[] readerPowerOn(String name, int slot) {
        Device d = open(name);
        if (d.card == null) throw new FTException("readerPowerOn failed: no card");
        byte[] atr = d.card.atr();
        d.powered = true;
        return atr == null ? null : atr.clone();
    }

    public void readerPowerOff(String name, int slot) { open(name).powered = false; }

    /** CCID slot status: 0 card present and powered, 1 present and unpowered, 2 no card. */
    public int readerGetSlotStatus(String name, int slot) {
        Device d = open(name);
        return d.card == null ? 2 : d.powered ? 0 : 1;
    }

    public byte[] readerXfr(String name, int slot, byte[] apdu) {
        Device d = open(name);
        if (d.card == null) throw new FTException("readerXfr failed: no card");
        if (!d.powered) throw new FTException("readerXfr failed: card not powered");
        byte[] response = d.card.transmit(apdu.clone());
        if (response == null || response.length < 2) throw new FTException("readerXfr failed: no response");
        return response.clone();
    }

    public byte[] readerGetUID(String name) {
        Device d = open(name);
        if (d.uid != null) return d.uid.clone();
        String[] parts = d.address.split(":");
        byte[] uid = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) uid[i] = (byte) Integer.parseInt(parts[i], 16);
        return uid;
    }

    public byte[] readerGetSerialNumber(String name) { return open(name).serialNumber.clone(); }
    public String readerGetFirmwareVersion(String name) { return open(name).firmwareVersion; }
    public byte[] readerGetHardwareInfo(String name) { return open(name).hardwareInfo.clone(); }
    public byte[] readerGetManufacturer(String name) { return open(name).manufacturer.clone(); }
    public byte[] readerGetReaderName(String name) { return open(name).readerName.clone(); }
    public int readerGetType(String name) { return open(name).type; }

    /** The Bluetooth module version of the device this reader opened last. */
    public String getBleFirmwareVersion() throws ReaderException {
        synchronized (FTReader.class) {
            Device d = lastOpened != null && opened.contains(lastOpened) ? DEVICES.get(lastOpened) : null;
            if (d == null) throw new ReaderException("no reader open");
            return d.bleFirmwareVersion;
        }
    }

    private Device open(String name) {
        synchronized (FTReader.class) {
            Device d = name == null ? null : DEVICES.get(name);
            if (d == null || !opened.contains(name)) throw new FTException("device not open: " + name);
            return d;
        }
    }
}
