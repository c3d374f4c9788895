/*
 * Reacts to Bluetooth and USB system broadcasts for one CardReaderLib. Discovery start and finish
 * broadcasts set the shared running and cancel-pending flags, and at the end of a scan they update
 * the dialog or report the results. Found broadcasts filter devices by name, type, scan options
 * and bond state, then add the accepted ones to the reader, device and list-item collections.
 * Disconnect and detach broadcasts close the active reader when they match the selected device.
 * All changes go through CardReaderLib accessors, so the dialog adapter and reportReaders see the
 * same data.
 */
package rd.nalib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.annotation.RequiresApi;

import valrebex.ListItem;
import valrebex.ReaderDevice2;

public class ScanReceiver extends BroadcastReceiver {
    /**
     * Library instance whose state every broadcast reads and changes.
     */
    public final CardReaderLib lib;

    public ScanReceiver(CardReaderLib lib) {
        this.lib = lib;
    }

    @SuppressLint("MissingPermission")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an action is ignored entirely.
        String action = intent.getAction();
        if (action != null) {
            // Fallback name for devices that report none; it does not contain "FT", so the name
            // filter below drops unnamed devices.
            String name = "UnknownDevice";
            BluetoothDevice device;
            switch (action) {
                case "android.bluetooth.adapter.action.DISCOVERY_FINISHED":
                    Log.d("Lib", "ACTION_DISCOVERY_FINISHED");
                    // Only DISCOVERY_STARTED clears cancel-pending, so a repeated finished
                    // broadcast for the same scan returns here and the end-of-scan work runs once
                    // per scan.
                    if (CardReaderLib.isCancelPending(this.lib)) {
                        return;
                    }
                    CardReaderLib.setCancelPending(this.lib, true);
                    CardReaderLib.refreshReaders(this.lib);
                    if (!this.lib.scanWithLocation) {
                        // Without a dialog, readers are reported when stop-on-first is off, or
                        // when it is on but no Bluetooth device was accepted; when a device was
                        // accepted, the found branch has already reported.
                        if (!CardReaderLib.getShowDialog(this.lib) && (!CardReaderLib.getStopOnFirst(this.lib) || (CardReaderLib.getStopOnFirst(this.lib) && CardReaderLib.getBluetoothDevices(this.lib).size() == 0))) {
                            CardReaderLib.reportReaders(this.lib);
                        }
                        if (CardReaderLib.getShowDialog(this.lib)) {
                            // The readers list holds both broadcast-found devices and terminals
                            // from AddTerminalTask, so either source counts as a reader here.
                            if (CardReaderLib.getReaders(this.lib).size() > 0) {
                                CardReaderLib.getStatusText(this.lib).setText("Please select a lib.");
                            } else {
                                CardReaderLib.getStatusText(this.lib).setText("Reader not found.");
                            }
                            if (this.lib.scanWithLocation) {
                                if (CardReaderLib.getReaders(this.lib).size() == 0) {
                                    if (!CardReaderLib.invokeIsLocationEnabled(this.lib)) {
                                        CardReaderLib.getStatusText(this.lib).setText("Please turn Location (GPS) on.");
                                        CardReaderLib.getStatusText(this.lib).setTextColor(Color.BLACK);
                                    }
                                }
                            }
                            // The retry link shows only when no reader was marked found;
                            // stop-on-first finds and the dialog buttons and dismiss listener all
                            // set that flag.
                            CardReaderLib.getProgressBar(this.lib).setVisibility(View.INVISIBLE);
                            if(!CardReaderLib.getFoundReader(this.lib)) {
                                CardReaderLib.getRetryView(this.lib).setVisibility(View.VISIBLE);
                            } else {
                                CardReaderLib.getRetryView(this.lib).setVisibility(View.INVISIBLE);
                            }
                            return;
                        }
                        return;
                    }
                    // With location scanning on, a scan that found nothing stores the stop-scan
                    // task as the pending task, which the dialog handlers later remove from the
                    // handler.
                    if (!CardReaderLib.getFoundReader(this.lib)) {
                        CardReaderLib.setPendingTask(this.lib, CardReaderLib.getStopScanTask(this.lib));
                    }
                    // Discovery still marked running is stopped here; otherwise nothing more
                    // happens for this broadcast.
                    if (CardReaderLib.isDiscoveryRunning(this.lib)) {
                        CardReaderLib.stopDiscoveryOf(this.lib);
                        return;
                    }
                    return;
                case "android.hardware.usb.action.USB_DEVICE_DETACHED":
                    // A detach matters only when it is the USB device behind the selected reader;
                    // device names are compared, and any null along the way leaves the reader
                    // open.
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null && usbDevice.getDeviceName() != null && this.lib.selectedDevice != null && this.lib.selectedDevice.getUsbDevice() != null && usbDevice.getDeviceName().compareTo(this.lib.selectedDevice.getUsbDevice().getDeviceName()) == 0) {
                        CardReaderLib.closeActiveReader(this.lib);
                        return;
                    }
                    return;
                case "android.bluetooth.adapter.action.DISCOVERY_STARTED":
                    Log.d("Lib", "ACTION_DISCOVERY_STARTED");
                    CardReaderLib.setCancelPending(this.lib, false);
                    CardReaderLib.setDiscoveryRunning(this.lib, true);
                    return;
                case "android.bluetooth.device.action.ACL_DISCONNECTED":
                    Log.d("Lib", "ACTION_ACL_DISCONNECTED");
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A disconnect closes the active reader only when the device name equals the
                    // selected reader's device name; unnamed devices are ignored.
                    if (device != null && device.getName() != null && lib.selectedDevice != null && device.getName().compareTo(lib.selectedDevice.readDeviceName()) == 0) {
                        CardReaderLib.closeActiveReader(this.lib);
                        return;
                    }
                    return;
                case "android.bluetooth.device.action.ACL_CONNECTED":
                    Log.d("Lib", "ACTION_ACL_CONNECTED");
                    return;
                case "android.bluetooth.device.action.FOUND":
                    Log.d("Lib", "ACTION_FOUND");
                    // Every found broadcast marks discovery as running again, even if
                    // DISCOVERY_STARTED was never seen.
                    CardReaderLib.setDiscoveryRunning(this.lib, true);
                    device = intent.getParcelableExtra(
                            BluetoothDevice.EXTRA_DEVICE);
                    if (device.getName() != null) {
                        name = device.getName();
                    }

                    // skip if already selected
                    if (lib.selectedDevice != null && lib.selectedDevice.readDeviceName().compareTo(name) == 0)
                        return;

                    // skip if already present in list
                    if (CardReaderLib.getBluetoothDevices(this.lib).contains(device)) {
                        return;
                    }

                    // filter by name
                    if (!name.contains("FT")) {
                        return;
                    }

                    // Device type picks how the reader is built: classic and dual use 2 with the
                    // Bluetooth icon, LE uses 3 with the BLE icon, and any other type is dropped.
                    switch (device.getType()) {
                        case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                            // Classic devices are taken only when classic scanning is enabled.
                            if (!this.lib.scanClassic) {
                                return;
                            }
                            // An unbonded device is accepted only when hasBondedReader matches its
                            // name; a bonded device always passes this check.
                            if (device.getBondState() != BluetoothDevice.BOND_BONDED && !CardReaderLib.hasBondedReader(this.lib, name)) {
                                return;
                            } else {
                                ReaderDevice2 dev = null;
                                if (name.contains("FT")) {
                                    dev = new ReaderDevice2(device, 2, CardReaderLib.getLibType(this.lib), CardReaderLib.getLibKey(this.lib));
                                }
                                CardReaderLib.getReaders(this.lib).add(dev);
                                ListItem item = new ListItem(R.mipmap.rd_na_bt, dev.getModelName());
                                // Notification is off while the item is added and back on
                                // afterwards; the redraw itself is posted to the UI thread.
                                CardReaderLib.getReaderAdapter(this.lib).setNotifyOnChange(false);
                                CardReaderLib.getReaderItems(this.lib).add(item);
                                CardReaderLib.getReaderAdapter(this.lib).setNotifyOnChange(true);
                                CardReaderLib.getActivity(this.lib).runOnUiThread(new NotifyAdapterAfterClassicFound(this));
                            }
                            break;
                        case BluetoothDevice.DEVICE_TYPE_LE:
                            // LE devices have no bond check; only the scanLe option gates them.
                            if (!this.lib.scanLe) {
                                return;
                            }
                            ReaderDevice2 dev = new ReaderDevice2(device, 3, CardReaderLib.getLibType(this.lib), CardReaderLib.getLibKey(this.lib));
                            CardReaderLib.getReaders(this.lib).add(dev);
                            ListItem item = new ListItem(R.mipmap.rd_na_ble, dev.getModelName());
                            CardReaderLib.getReaderAdapter(this.lib).setNotifyOnChange(false);
                            CardReaderLib.getReaderItems(this.lib).add(item);
                            CardReaderLib.getReaderAdapter(this.lib).setNotifyOnChange(true);
                            CardReaderLib.getActivity(this.lib).runOnUiThread(new NotifyAdapterAfterLeFound(this));
                            break;
                        case BluetoothDevice.DEVICE_TYPE_DUAL:
                            // Dual-mode devices follow the classic rules, including the
                            // scanClassic option and the bond check.
                            if (!this.lib.scanClassic) {
                                return;
                            }
                            if (device.getBondState() != BluetoothDevice.BOND_BONDED && !CardReaderLib.hasBondedReader(this.lib, name)) {
                                return;
                            } else {
                                ReaderDevice2 dev2 = null;
                                if (name.contains("FT")) {
                                    dev2 = new ReaderDevice2(device, 2, CardReaderLib.getLibType(this.lib), CardReaderLib.getLibKey(this.lib));
                                }
                                CardReaderLib.getReaders(this.lib).add(dev2);
                                ListItem item2 = new ListItem(R.mipmap.rd_na_bt, dev2.getModelName());
                                CardReaderLib.getReaderAdapter(this.lib).setNotifyOnChange(false);
                                CardReaderLib.getReaderItems(this.lib).add(item2);
                                CardReaderLib.getReaderAdapter(this.lib).setNotifyOnChange(true);
                                CardReaderLib.getActivity(this.lib).runOnUiThread(new NotifyAdapterAfterOtherFound(this));
                            }
                            break;
                        default:
                            return;
                    }

                    // Only accepted devices reach this point, so this set guards against
                    // duplicates and also tells DISCOVERY_FINISHED whether stop-on-first found
                    // anything.
                    CardReaderLib.getBluetoothDevices(this.lib).add(device);
                    if (!CardReaderLib.getStopOnFirst(this.lib)) {
                        return;
                    }
                    // In stop-on-first mode the first accepted device ends discovery and marks the
                    // scan found, which later keeps the retry link hidden.
                    CardReaderLib.stopDiscoveryOf(this.lib);
                    CardReaderLib.setFoundReader(this.lib, true);
                    if (CardReaderLib.getShowDialog(this.lib)) {
                        // With the dialog, closing waits 500 ms through DismissDialogAfterDelay,
                        // and the dialog's dismiss listener does the reporting.
                        final Handler handler = new Handler();
                        handler.postDelayed(new DismissDialogAfterDelay(this), 500);
                    } else {
                        CardReaderLib.reportReaders(this.lib);
                    }
                    // Discovery is marked idle last, after reporting or scheduling dismissal.
                    CardReaderLib.setDiscoveryIdle(this.lib, true);
                    return;
                default:
                    return;
            }
        }
    }
}
