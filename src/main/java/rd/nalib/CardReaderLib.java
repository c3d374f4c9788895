package rd.nalib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.acs.smartcardio.BluetoothSmartCard;
import com.acs.smartcardio.BluetoothTerminalManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import valrebex.DeviceConfig;
import valrebex.DeviceConnector;
import valrebex.LicenseFileParser;
import valrebex.LicenseUpdater;
import valrebex.ListItem;
import valrebex.ReaderCallback;
import valrebex.ReaderDevice2;
import valrebex.ReaderManager;
import valrebex.TerminalReaderManager;
import valrebex.UsbReaderManager;
import valrebex.VersionInfo;

/**
 * One instance per Activity. readers and readerItems are index-aligned: entry i of each describes
 * the same reader, and every path that adds to one adds to the other at the same position.
 */
public class CardReaderLib {
    public final String tag = "Lib";
    public final Activity activity;
    @SuppressLint("SimpleDateFormat")
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Not final: startScan and startScanAndSchedule clear its queue and replace it with a new
     * Handler, and the dialog listeners always go through the current field. A no-argument Handler
     * binds to the looper of the thread that creates it, so the constructor and those replacements
     * need a thread with a looper.
     */
    public Handler handler = new Handler();
    /**
     * Readers found by the current scan, in list-view order, cleared at the start of every
     * startScan. USB readers that appear late are inserted at the front by refreshUsbReaders, so
     * the indices of Bluetooth readers can shift.
     */
    public final ArrayList<ReaderDevice2> readers = new ArrayList<>();
    /**
     * Readers passed to the callback by reportReaders, appended in the same order as the names it
     * reports. selectReader looks names up here, not in readers. reportReaders only appends, so
     * entries from earlier scans remain.
     */
    public final ArrayList<ReaderDevice2> selectedReaders = new ArrayList<>();
    public final TerminalFactory terminalFactory;
    /**
     * Obtained once from the BluetoothSmartCard singleton for this activity. Its
     * startScan/stopScan pair brackets the terminal scan phase, and closeActiveDevice uses it to
     * disconnect a terminal reader.
     */
    public final BluetoothTerminalManager terminalManager;
    public final String libType;
    /**
     * Passed to every driver and ReaderDevice2 built here. selectReader also reads its first
     * character, so an empty key throws there and a USB selection ends with -1.
     */
    public String libKey;
    /**
     * Ends classic Bluetooth discovery 12 seconds after it starts. It is posted both on the
     * handler field and on throwaway Handlers, and removeCallbacks on the field only cancels the
     * copies posted through that same Handler object.
     */
    public final Runnable cancelTask = new Runnable() {
        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            bluetoothAdapter.cancelDiscovery();
        }
    };
    /**
     * Scan-source flags decoded from startScan's argument: bit 0x1 USB, 0x2 classic Bluetooth, 0x4
     * Bluetooth LE, 0x10 terminal-scan mode. All are reset to false at the start of each scan
     * before the bits are applied.
     */
    public boolean scanUsb = false;
    public boolean scanClassic = false;
    public boolean scanLe = false;
    public boolean scanAcsMode = false;
    /**
     * Set by the discovery-started broadcast and cleared by the discovery-finished broadcast.
     */
    public boolean isScanningBT;
    public boolean discoveryRunning;
    /**
     * When true, discovery is retried up to 10 times until discoveryIdle becomes true. startScan
     * resets it to false, so a fresh scan takes the single-attempt path.
     */
    public boolean repeatDiscovery = false;
    public BluetoothAdapter bluetoothAdapter;
    public final UsbManager usbManager;
    /**
     * True when the USB pass of startScan accepted no reader. refreshUsbReaders looks again at the
     * end of the wireless phase only while this is true, and clears it on its first hit so readers
     * are not inserted twice.
     */
    public boolean noUsbFound = false;
    /**
     * openMode (0 or 1, see setOpenMode) is handed to usbDriver.connectDevice. scanFlags carries
     * listReaders' argument into the runnable it posts to the UI thread.
     */
    public int openMode = 0, scanFlags;
    /**
     * Bit 0x80 of the scan flags. When true, progress and results go to the dialog's statusText
     * and list, and reportReaders runs when the dialog is dismissed. When false, results go
     * straight to callback.onGetReaderListNA.
     */
    public boolean showDialog = false;
    /**
     * The four drivers are static and replaced by each openLibrary call, so every instance shares
     * the drivers of the last one opened. getBleDriver and getSmartCardDriver expose two of
     * them to the keep-alive threads.
     */
    @SuppressLint("StaticFieldLeak")
    public static UsbReaderManager usbDriver;
    @SuppressLint("StaticFieldLeak")
    public static DeviceConnector bluetoothDriver;
    @SuppressLint("StaticFieldLeak")
    public static ReaderManager bleDriver;
    @SuppressLint("StaticFieldLeak")
    public static TerminalReaderManager smartCardDriver;
    /**
     * Bit 0x40: the first accepted reader ends the scan, dismisses the dialog after 500 ms and
     * reports the list.
     */
    public boolean stopOnFirst = false;
    /**
     * Raised for the span of each driver call. The keep-alive threads read it and skip their
     * periodic call while it is true.
     */
    public volatile boolean busy = false;
    /**
     * Loop condition of the keep-alive thread that selectReader starts for BLE and terminal
     * readers. closeReader, closeActiveDevice, closeLibrary and a lost reader in startScan clear
     * it, and the thread notices only after its current 175-second sleep.
     */
    public volatile boolean keepAlive = false;
    /**
     * Number of keep-alive threads started; a thread goes on only while it is the latest one, so
     * selecting a reader again ends the thread of the earlier selection.
     */
    public volatile int keepAliveGeneration = 0;
    /**
     * Connected transport: 0 none, 1 USB (usbDriver), 2 classic Bluetooth (bluetoothDriver), 3 BLE
     * (bleDriver), 4 terminal (smartCardDriver). selectReader sets it after a driver connect call
     * and resets it to 0 on failure. The read methods report -3 for any other value.
     */
    public int readerType = 0;
    /**
     * Exit condition of the repeated-discovery loops. startScan clears it; the dialog buttons and
     * the listReaders runnable set it.
     */
    public boolean discoveryIdle = true;

    /**
     * Model name of the connected reader, empty when none. selectReader closes the current reader
     * only when the newly chosen reader does not match this name, so reselecting the same model
     * connects again without closing first.
     */
    public String selectedName = "";
    /**
     * Set by ScanReceiver when a discovery-finished broadcast has been handled and cleared by the
     * discovery-started one, so the end-of-scan work runs once per scan.
     */
    public boolean cancelPending = false;
    /**
     * The receiver that ScanDialogTask registers for Bluetooth discovery, USB detach and ACL
     * disconnect broadcasts.
     */
    public final ScanReceiver scanReceiver = new ScanReceiver(this);
    /**
     * Gate checked by nearly every public method, which return or report -10 while it is false.
     * closeLibrary clears it.
     */
    public boolean opened = false;
    public AlertDialog dialog;
    /**
     * Receives every asynchronous outcome. Set it through setCallback before openLibrary or any
     * read, because those paths call it without a null check.
     */
    public ReaderCallback callback;
    /**
     * Built by openLibrary from libType and libKey. Its file-based flag and directory drive the
     * permission checks in openLibrary, selectReader and updateLicenseFile.
     */
    public DeviceConfig license;
    /**
     * Bluetooth devices accepted from discovery during the current scan; startScan recreates the
     * list. stopScanTask reads its size together with cardTerminals to decide whether a
     * stop-on-first scan still needs a report.
     */
    public ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<>();
    /**
     * Adapter and backing items for the dialog's list. readerItems is created by openLibrary, so a
     * startScan before openLibrary fails on readerItems.clear().
     */
    public ArrayAdapter<ListItem> readerAdapter;
    public ArrayList<ListItem> readerItems;
    public ArrayList<CardTerminal> cardTerminals = new ArrayList<>();
    /**
     * Model filter for reportReaders: readers matching it are reported first. startScan resets it
     * to empty.
     */
    public String readerFilter = "";
    /**
     * startScan writes statusText even when no dialog is shown (it resets the colour on every
     * call), so it must exist before any scan.
     */
    public TextView statusText, retryView;
    public ProgressBar progressBar;
    /**
     * Marks that the scan should stop producing results. It is set when stop-on-first accepts a
     * reader or when the dialog closes. discoveryTask does not start discovery while it is true,
     * and the end-of-scan code shows retryView only when it is false.
     */
    public boolean foundReader = false;
    /**
     * The runnable that follows the terminal scan phase (stopScanTask or discoveryTask). The
     * discovery-finished broadcast reposts it after 3 seconds, and stopDiscovery restarts the
     * terminal scan with it.
     */
    public Runnable pendingTask = null;
    /**
     * Set by the dialog's Cancel button, so the dismiss that follows makes reportReaders deliver
     * an empty list. startScan clears it only when it shows the dialog.
     */
    public boolean suppressList = false;
    /**
     * Final step of a terminal-only scan (after 12 seconds) and of an LE scan ending in terminal
     * mode. It stops the terminal scan, reports or updates the dialog, then retries USB.
     */
    public final Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            terminalManager.stopScan();
            Log.d("Lib", "stopScanACS");
            if (!showDialog) {
                // Without the dialog, a stop-on-first scan reports here only when neither
                // bluetoothDevices nor cardTerminals gained an entry, because the Bluetooth path
                // already reported on its first find. A normal scan always reports here.
                if (stopOnFirst) {
                    if (bluetoothDevices.size() == 0 && cardTerminals.size() == 0) {
                        reportReaders();
                    }
                } else {
                    reportReaders();
                }
            }
            if (showDialog) {
                if (readers.size() > 0) {
                    statusText.setText("Please select a reader.");
                } else {
                    statusText.setText("Reader not found.");
                }
                // The location hint replaces the not-found text only when location scanning was
                // requested, nothing was found and GPS is off.
                if (scanWithLocation && readers.size() == 0 && !isLocationEnabled()) {
                    statusText.setText("Please turn Location (GPS) on.");
                    statusText.setTextColor(Color.BLACK);
                }
                progressBar.setVisibility(View.INVISIBLE);
                // retryView appears only when nothing ended the scan early.
                if (!foundReader) {
                    retryView.setVisibility(View.VISIBLE);
                } else {
                    retryView.setVisibility(View.INVISIBLE);
                }
            }
            // Runs last, so a USB reader attached while the wireless phase ran is still inserted
            // at the front of the list.
            refreshUsbReaders();
        }
    };
    /**
     * Bit 0x8 of the scan flags. It selects the terminal-manager scan path in startScan and the
     * GPS hints in the status text, and it needs the same permissions as the Bluetooth bits.
     */
    public boolean scanWithLocation;
    /**
     * Reacts to Bluetooth discovery, connection, name and location-provider broadcasts: it adds
     * discovered readers and ends scan phases.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @SuppressLint({"MissingPermission", "NotifyDataSetChanged"})
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored, because a switch on a null String throws
            // NullPointerException.
            if (action == null) return;
            switch (action) {
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    Log.d(tag, "discoveryFinished");
                    isScanningBT = false;
                    discoveryRunning = false;
                    // When discovery ends with a follow-up queued, everything else on the handler
                    // is dropped, including a queued cancelTask, and pendingTask is reposted to
                    // run 3 seconds later.
                    if (pendingTask != null) {
                        handler.removeCallbacksAndMessages(null);
                        handler.removeCallbacks(pendingTask);
                        handler.postDelayed(pendingTask, 3000);
                    }
                    break;
                // The link events below only log; they change no state.
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    BluetoothDevice device1 = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device1 == null) break;
                    Log.d(tag, "ACLConnected");
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    BluetoothDevice device2 = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device2 == null) break;
                    Log.d(tag, "ACLDisconnected");
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                    BluetoothDevice device3 = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device3 == null) break;
                    Log.d(tag, "ACLDisconnect_Requested");
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) break;
                    // In LE mode only devices reporting DEVICE_TYPE_LE are kept, so classic and
                    // dual-mode devices are skipped.
                    if (scanLe) {
                        if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE)
                            break;
                    }
                    Log.d(tag, "found (BT): " + device.getName() + "|" + device.getBluetoothClass());
                    // Only devices whose name starts with "FT" are accepted; a null name or the
                    // literal text "null" is rejected first. startScan applies the same name rule
                    // to bonded devices.
                    if (device.getName() != null && device.getName().compareTo("null") != 0 && device.getName().indexOf("FT") == 0) {
                        bluetoothDevices.add(device);
                        ReaderDevice2 rd;
                        if (device.getName().indexOf("FT") == 0)
                            rd = new ReaderDevice2(device, 2, libType, libKey);
                        else
                            rd = new ReaderDevice2(device, 5, libType, libKey);
                        readers.add(rd);
                        ListItem item = new ListItem(R.mipmap.rd_na_bt, rd.getModelName());
                        // Change notification is paused while the backing list grows and fired
                        // once afterwards, so the list view redraws once per added reader.
                        readerAdapter.setNotifyOnChange(false);
                        readerItems.add(item);
                        readerAdapter.setNotifyOnChange(true);
                        readerAdapter.notifyDataSetChanged();
                        // Stop-on-first in a Bluetooth scan: all queued handler work is dropped
                        // and classic discovery is cancelled, so no further readers are appended
                        // after the first.
                        if (stopOnFirst) {
                            if (scanClassic || scanLe) {
                                foundReader = true;
                                handler.removeCallbacksAndMessages(null);
                                handler.removeCallbacks(cancelTask);
                                handler.removeCallbacks(pendingTask);
                                if (scanClassic)
                                    bluetoothAdapter.cancelDiscovery();
                                // The dismiss is posted on a new Handler, so the removeCallbacks
                                // calls on the handler field cannot cancel it. The dismiss
                                // listener then stops the scans and reports the list.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (showDialog) {
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                        }
                                    }
                                }, 500);
                                // Without a dialog there is no dismiss listener to report, so the
                                // list is reported here. The status text is still updated below.
                                if (!showDialog)
                                    reportReaders();
                                if (readers.size() > 0)
                                    statusText.setText("Please select a reader.");
                                else
                                    statusText.setText("Reader not found.");
                                if (scanWithLocation && readers.size() == 0 && !isLocationEnabled()) {
                                    statusText.setText("Please turn Location (GPS) on.");
                                    statusText.setTextColor(Color.BLACK);
                                }
                            }
                        }
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    Log.d(tag, "discoveryStarted");
                    isScanningBT = true;
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    final int bondState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    Log.d(tag, "bt state:" + bondState);
                    if (bondState == BluetoothAdapter.STATE_OFF) {
                        if (scanLe)
                            onFinish();
                    } else if (bondState == BluetoothAdapter.SCAN_MODE_NONE) {
                        if (discoveryRunning && scanLe)
                            onFinish();
                    }
                    break;
                // A change of the local adapter name during a running LE discovery ends the scan
                // through onFinish.
                case BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED:
                    String newName = intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME);
                    if (newName == null) break;
                    if (discoveryRunning && scanLe)
                        onFinish();
                    Log.d(tag, "newName " + newName);
                    break;
                case BluetoothDevice.ACTION_NAME_CHANGED:
                    Bundle extras = intent.getExtras();
                    String pName = extras.getString("android.bluetooth.device.extra.NAME");
                    if (pName == null) break;
                    Log.d(tag, "deviceName " + pName);
                    break;
                // Location switched off during a scan: with the dialog, the GPS hint is shown and
                // the spinner stopped. Without it the scan ends at once through onFinish, which
                // reports the readers directly or through stopScanTask.
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    boolean isEnabled = isLocationEnabled();
                    if (!isEnabled) {
                        if (showDialog) {
                            // Above Android 9 (API 28) the hint is red when no reader was found
                            // and black when some are listed. Both branches set the same text;
                            // only the colour differs.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                if (readers.size() > 0 || (scanUsb && readers.size() > 0)) {
                                    statusText.setText("Please turn Location (GPS) on.");
                                    statusText.setTextColor(Color.BLACK);
                                } else {
                                    statusText.setText("Please turn Location (GPS) on.");
                                    statusText.setTextColor(Color.RED);
                                }
                            } else {
                                if (readers.size() > 0) {
                                    statusText.setText("Please turn Location (GPS) on.");
                                    statusText.setTextColor(Color.BLACK);
                                }
                                if (scanWithLocation && readers.size() == 0 && !isLocationEnabled()) {
                                    statusText.setText("Please turn Location (GPS) on.");
                                    statusText.setTextColor(Color.BLACK);
                                }
                            }
                            progressBar.setVisibility(View.INVISIBLE);
                            if (!foundReader) {
                                retryView.setVisibility(View.VISIBLE);
                            } else {
                                retryView.setVisibility(View.INVISIBLE);
                            }
                        } else
                            onFinish();
                    }
                    break;
            }
        }

        // Common end of an LE scan triggered by broadcasts. In terminal mode, stopScanTask runs
        // one second later. Otherwise discovery is stopped, and either the dialog shows the end
        // state or the list is reported.
        private void onFinish() {
            if (scanAcsMode) {
                // A fresh Handler is used, so clearing the handler field's queue does not cancel
                // this stop.
                new Handler().postDelayed(stopScanTask, 1000);
            } else {
                if (discoveryRunning) {
                    stopDiscovery();
                }
                if (showDialog) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        if (readers.size() > 0 || (scanUsb && readers.size() > 0)) {
                            statusText.setText("Please turn Location (GPS) on.");
                            statusText.setTextColor(Color.BLACK);
                        } else {
                            statusText.setText("Please turn Location (GPS) on.");
                            statusText.setTextColor(Color.RED);
                        }
                    } else {
                        if (readers.size() > 0) {
                            statusText.setText("Please turn Location (GPS) on.");
                            statusText.setTextColor(Color.BLACK);
                        }
                        if (scanWithLocation && readers.size() == 0 && !isLocationEnabled()) {
                            statusText.setText("Please turn Location (GPS) on.");
                            statusText.setTextColor(Color.BLACK);
                        }
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                    if (!foundReader) {
                        retryView.setVisibility(View.VISIBLE);
                    } else {
                        retryView.setVisibility(View.INVISIBLE);
                    }
                } else
                    reportReaders();
            }
        }
    };
    /**
     * Reader connected by selectReader, null when none. transceive, getSignedData and
     * getReaderInfo return -3 while it is null, and startScan keeps it in the new list if it is
     * still reachable.
     */
    public ReaderDevice2 selectedDevice = null;
    /**
     * Follow-up of the 3-second terminal scan when Bluetooth and location scanning are combined.
     * It starts classic discovery with a 12-second cancel and updates the dialog if discovery
     * could not start. It then stops the terminal scan and retries USB.
     */
    public final Runnable discoveryTask = new Runnable() {
        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            if (scanClassic || scanLe) {
                boolean discoverySuccess = false;
                // Retry loop of up to 10 attempts, each stopping any running discovery first. It
                // exits early once discoveryIdle turns true.
                if (repeatDiscovery) {
                    int attempt = 0;
                    while (attempt < 10) {
                        if (discoveryIdle) {
                            break;
                        } else {
                            if (bluetoothAdapter.isEnabled() && !foundReader) {
                                stopDiscovery();
                                discoverySuccess = bluetoothAdapter.startDiscovery();
                                Log.d(tag, "startDiscoveryBT");
                                // Posted on a throwaway Handler, so the
                                // removeCallbacks(cancelTask) calls made through the handler field
                                // do not cancel it.
                                new Handler().postDelayed(cancelTask, 12000);
                            }
                        }
                        attempt++;
                    }
                } else {
                    if (bluetoothAdapter.isEnabled() && !foundReader) {
                        discoverySuccess = bluetoothAdapter.startDiscovery();
                        Log.d(tag, "startDiscoveryBT");
                        new Handler().postDelayed(cancelTask, 12000);
                    }
                }
                // discoverySuccess stays false when Bluetooth is off, a reader was already found
                // or startDiscovery refused. With the dialog shown, this becomes the GPS hint and
                // the retry view.
                if (!discoverySuccess) {
                    if (showDialog) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            if (readers.size() > 0 || scanUsb) {
                                statusText.setText("Please turn Location (GPS) on.");
                                statusText.setTextColor(Color.BLACK);
                            } else {
                                statusText.setText("Please turn Location (GPS) on.");
                                statusText.setTextColor(Color.RED);
                            }
                        } else {
                            if (readers.size() > 0) {
                                statusText.setText("Please turn Location (GPS) on.");
                                statusText.setTextColor(Color.BLACK);
                            }
                            if (scanWithLocation && readers.size() == 0 && !isLocationEnabled()) {
                                statusText.setText("Please turn Location (GPS) on.");
                                statusText.setTextColor(Color.BLACK);
                            }
                        }
                        progressBar.setVisibility(View.INVISIBLE);
                        if (!foundReader) {
                            retryView.setVisibility(View.VISIBLE);
                        } else {
                            retryView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            // The terminal scan started 3 seconds earlier ends here, after discovery has been
            // handed to the adapter.
            terminalManager.stopScan();
            Log.d("Lib", "stopScanACS");
            refreshUsbReaders();
        }
    };

    /**
     * Keeps the activity for permission checks, dialogs and driver construction. openLibrary
     * creates the drivers, the license and readerItems later.
     */
    public CardReaderLib(Activity activity, String libType, String libKey) {
        this.activity = activity;
        this.libType = libType;
        this.libKey = libKey;
        // The USB manager comes from the application context; the terminal manager and factory
        // below come from the BluetoothSmartCard singleton.
        this.usbManager = (UsbManager) activity.getApplicationContext().getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        this.terminalManager = BluetoothSmartCard.getInstance(activity).getManager();
        this.terminalFactory = BluetoothSmartCard.getInstance(activity).getFactory();
    }

    /**
     * Converts the String to MD5 hex value.
     *
     * @return md5 in hex as String
     */
    public static String md5Hex(String input) {
        // Hashes the string's bytes in the platform default charset and prints each digest byte as
        // two lowercase hex digits. 0xFF & i turns a negative byte such as -1 into 255, then "ff",
        // and a value below 16 such as 10 is padded from "a" to "0a". The result is 32 characters,
        // or empty if MD5 is unavailable.
        try {
            MessageDigest crypt = MessageDigest.getInstance("MD5");
            crypt.update(input.getBytes());
            byte[] md5Hash = crypt.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte i : md5Hash) {
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & i));
                while (h.length() < 2) {
                    h.insert(0, "0");
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Converts the String to MD5 byte array.
     *
     * @return md5 in byte array
     */
    public static byte[] md5Bytes(String input) {
        // Returns the raw 16-byte MD5 digest of the string's default-charset bytes, or null when
        // MD5 is unavailable; getSignedData treats null as -3.
        try {
            MessageDigest crypt = MessageDigest.getInstance("MD5");
            crypt.update(input.getBytes());
            return crypt.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks if the bluetooth device (classic) is connected.
     *
     * @return true if connected else false
     */
    public static boolean isDeviceConnected(BluetoothDevice device) {
        // Calls isConnected on the device by reflection. Any lookup or invocation failure,
        // including a null device, is rethrown as IllegalStateException, which startScan does not
        // catch.
        Method m = null;
        try {
            m = device.getClass().getMethod("isConnected", (Class[]) null);
            boolean connected = (boolean) m.invoke(device, (Object[]) null);
            return connected;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns bleDriver, the readerType 3 driver, on which the BLE keep-alive thread calls
     * authenticate. It is null before openLibrary.
     */
    public static ReaderManager getBleDriver() {
        return bleDriver;
    }

    /**
     * Returns the terminal driver used by the readerType 4 keep-alive thread. It is null before
     * openLibrary.
     */
    public static TerminalReaderManager getSmartCardDriver() {
        return smartCardDriver;
    }

    /**
     * Reads card text through the connected driver and delivers it, with a status code, to
     * onGetNIDTextNA. The method returns 0 once the callback has run. It returns -1 only when an
     * exception escapes, and the callback then gets an empty string and -6. getNidTextMode maps
     * its flag to the language value 0 or 2 passed through here.
     */
    public final int getNidText(int language) {
        int result = 0;
        try {
            String tmp = "";
            // busy is raised before the opened check, so keep-alive threads pause for the whole
            // read; the normal exit paths below lower it again.
            busy = true;
            if (!opened) {
                result = -10;
                busy = false;
                callback.onGetNIDTextNA(tmp, result);
                return 0;
            }
            if (readerType == 0) {
                result = -3;
                busy = false;
                callback.onGetNIDTextNA(tmp, result);
                return 0;
            }
            // Each transport has its own read call. A readerType outside 1 to 4 is treated like no
            // reader (-3).
            if (readerType == 1)
                tmp = usbDriver.readText(language);
            else if (readerType == 2)
                tmp = bluetoothDriver.readText(language);
            else if (readerType == 3)
                tmp = bleDriver.readText(language);
            else if (readerType == 4)
                tmp = smartCardDriver.readText(language);
            else {
                result = -3;
                busy = false;
                callback.onGetNIDTextNA(tmp, result);
                return 0;
            }
            // Driver text starting with "-" is an error code in text form. getDriverError is asked
            // first, and -3 (no reader) and -16 are reported as such. For any other state the text
            // itself becomes the code, so "-5" reports -5, while a non-numeric text such as "-x"
            // ends in the catch with -6. A null result reports -6, and ordinary text reports 0.
            if (tmp != null) {
                if (tmp.startsWith("-")) {
                    result = getDriverError();
                    if (result == -3) {
                        callback.onGetNIDTextNA(tmp, -3);
                        busy = false;
                        return 0;
                    } else if (result == -16) {
                        callback.onGetNIDTextNA(tmp, -16);
                        busy = false;
                        return 0;
                    } else {
                        result = Integer.parseInt(tmp);
                        callback.onGetNIDTextNA(tmp, result);
                        busy = false;
                        return 0;
                    }
                } else {
                    busy = false;
                    callback.onGetNIDTextNA(tmp, 0);
                    return 0;
                }
            } else {
                busy = false;
                callback.onGetNIDTextNA(tmp, -6);
                return 0;
            }
        } catch (Exception e) {
            busy = false;
            callback.onGetNIDTextNA("", -6);
            return -1;
        }
    }

    /**
     * Start the scan operation for the reader.
     *
     * @return 0 on success
     */
    @SuppressLint({"MissingPermission", "NotifyDataSetChanged"})
    public final int startScan(int flags) {
        int result = 0;
        // Any scan in progress is stopped and every queued runnable removed, so timers from a
        // previous scan cannot fire into the lists rebuilt below.
        terminalManager.stopScan();
        Log.d(tag, "stopScanACS");
        handler.removeCallbacksAndMessages(null);
        handler.removeCallbacks(cancelTask);
        handler.removeCallbacks(pendingTask);
        // All mode flags are reset before decoding, so bits from the previous call never carry
        // over. stopOnFirst and showDialog are assigned below in both directions for the same
        // reason.
        scanUsb = false;
        scanClassic = false;
        scanLe = false;
        scanWithLocation = false;
        scanAcsMode = false;
        repeatDiscovery = false;
        statusText.setTextColor(Color.BLACK);

        // The lists are emptied before the permission checks, so a call that returns -32 or -33
        // still leaves an empty list behind.
        readers.clear();
        readerItems.clear();
        readerAdapter.notifyDataSetChanged();
        readerFilter = "";
        // Example: 0x83 is USB 0x1, classic 0x2 and dialog 0x80. scanUsb and scanClassic are set,
        // and since bit 0x10 is clear, the classic pass later lists bonded "FT" devices instead of
        // running discovery.
        if ((flags & 1) != 0) {
            scanUsb = true;
        }
        // Each Bluetooth-related bit needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT on API 31 and
        // later (else -33), and ACCESS_FINE_LOCATION below it (else -32). The check returns before
        // any device is touched.
        if ((flags & 2) != 0) {
            if (Build.VERSION.SDK_INT >= 31) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return -33;
                }
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return -32;
            }
            scanClassic = true;
        }
        if ((flags & 4) != 0) {
            if (Build.VERSION.SDK_INT >= 31) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return -33;
                }
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return -32;
            }
            scanLe = true;
        }
        if ((flags & 8) != 0) {
            if (Build.VERSION.SDK_INT >= 31) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return -33;
                }
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return -32;
            }
            scanWithLocation = true;
        }
        if ((flags & 0x10) != 0) {
            scanAcsMode = true;
        }
        if ((flags & 0x40) != 0) {
            stopOnFirst = true;
        } else {
            stopOnFirst = false;
        }
        if ((flags & 0x80) != 0) {
            showDialog = true;
        } else {
            showDialog = false;
        }
        bluetoothDevices = new ArrayList<>();
        cardTerminals = new ArrayList<>();
        discoveryIdle = false;
        // With the dialog, it is shown before any reader is added, and suppressList is cleared so
        // a later dismiss reports the real list.
        if (showDialog) {
            dialog.show();
            suppressList = false;
            progressBar.setVisibility(View.INVISIBLE);
        }
        foundReader = false;
        noUsbFound = false;
        // USB pass: an attached device is accepted when its first interface has the CCID class
        // (USB_CLASS_CSCID) and its vendor id is not 0x1FFA. cnt counts accepted devices and is
        // handed to ReaderDevice2 as that reader's USB index.
        if (scanUsb) {
            int cnt = 0;
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                // A device whose interface lookup or ReaderDevice2 construction throws is skipped
                // and the loop continues. For example, getInterface(0) fails on a device with no
                // interfaces.
                try {
                    if (device.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                        if (device.getVendorId() != 0x1FFA) {
                            ReaderDevice2 rd = new ReaderDevice2(device, 1, cnt, activity, libType, libKey);
                            readers.add(rd);
                            ListItem item = new ListItem(R.mipmap.rd_na_usb, rd.getModelName());
                            readerAdapter.setNotifyOnChange(false);
                            readerItems.add(item);
                            readerAdapter.setNotifyOnChange(true);
                            readerAdapter.notifyDataSetChanged();
                            // Stop-on-first with USB returns 0 at once, so no Bluetooth or
                            // terminal scan starts even if those bits were set.
                            if (stopOnFirst) {
                                foundReader = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (showDialog) {
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                        }
                                    }
                                }, 500);
                                if (!showDialog)
                                    reportReaders();
                                if (readers.size() > 0)
                                    statusText.setText("Please select a reader.");
                                else
                                    statusText.setText("Reader not found.");
                                if (scanWithLocation && readers.size() == 0 && !isLocationEnabled()) {
                                    statusText.setText("Please turn Location (GPS) on.");
                                    statusText.setTextColor(Color.BLACK);
                                }
                                return 0;
                            }
                            cnt++;
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            // Remembered so refreshUsbReaders can look again after the wireless phase.
            if (cnt == 0)
                noUsbFound = true;
            // USB-only scan: the result is final now. Without the dialog the list is reported;
            // with it, the status text shows the outcome and the retry view stays hidden.
            if (!scanClassic && !scanLe && !scanWithLocation) {
                if (!showDialog)
                    reportReaders();
                else {
                    if (readers.size() > 0)
                        statusText.setText("Please select a reader.");
                    else
                        statusText.setText("Reader not found.");
                    progressBar.setVisibility(View.INVISIBLE);
                    retryView.setVisibility(View.INVISIBLE);
                }
                return 0;
            }
        } else {
            // No source bits at all: nothing can be found, so the empty list is reported, or the
            // dialog shows the not-found text with the retry view visible.
            if (!scanClassic && !scanLe && !scanWithLocation) {
                if (!showDialog)
                    reportReaders();
                else {
                    if (readers.size() > 0)
                        statusText.setText("Please select a reader.");
                    else
                        statusText.setText("Reader not found.");
                    progressBar.setVisibility(View.INVISIBLE);
                    retryView.setVisibility(View.VISIBLE);
                }
                return 0;
            }
        }

        if (scanClassic || scanLe || scanWithLocation) {
            // Bluetooth is off, so the status text asks to turn it on. Without the dialog the call
            // returns -17. With the dialog it returns 0, and the colour shows whether any USB
            // reader is already listed (black) or none (red).
            if (bluetoothAdapter.isEnabled() == false) {
                if (scanUsb && readers.size() <= 0) {
                    statusText.setText("Please turn Bluetooth on.");
                    statusText.setTextColor(Color.BLACK);
                } else {
                    statusText.setText("Please turn Bluetooth on.");
                    statusText.setTextColor(Color.RED);
                }
                progressBar.setVisibility(View.INVISIBLE);
                retryView.setVisibility(View.VISIBLE);
                if (readers.size() > 0) {
                    if (showDialog) statusText.setTextColor(Color.BLACK);
                    else return -17;
                } else {
                    if (showDialog) statusText.setTextColor(Color.RED);
                    else return -17;
                }
                return 0;
            } else {
                // Terminal-scan mode (bit 0x10): shows the spinner, re-adds the selected reader if
                // it is still reachable, then picks one of three phase plans below.
                if (scanAcsMode) {
                    if (showDialog) {
                        statusText.setText("Reader scanning\u2026");
                        progressBar.setVisibility(View.VISIBLE);
                        retryView.setVisibility(View.INVISIBLE);
                    }
                    if (selectedDevice != null) {
                        // Keep the previously selected reader in the list while it is still reachable.
                        boolean lost = false;
                        // Classic and BLE readers count as reachable while isDeviceConnected
                        // reports a link. The rebuilt entry uses the same Bluetooth device and
                        // connection type.
                        if (scanClassic && selectedDevice.getConnectionType() == 2) {
                            if (isDeviceConnected(selectedDevice.getBluetoothDevice())) {
                                ReaderDevice2 device = new ReaderDevice2(selectedDevice.getBluetoothDevice(), selectedDevice.getConnectionType(), libType, libKey);
                                readers.add(device);
                                ListItem item = new ListItem(R.mipmap.rd_na_bt, device.getModelName());
                                readerAdapter.setNotifyOnChange(false);
                                readerItems.add(item);
                                readerAdapter.setNotifyOnChange(true);
                                readerAdapter.notifyDataSetChanged();
                            } else {
                                lost = true;
                            }
                        } else if (scanLe && selectedDevice.getConnectionType() == 3) {
                            if (isDeviceConnected(selectedDevice.getBluetoothDevice())) {
                                ReaderDevice2 device = new ReaderDevice2(selectedDevice.getBluetoothDevice(), selectedDevice.getConnectionType(), libType, libKey);
                                readers.add(device);
                                ListItem item = new ListItem(R.mipmap.rd_na_ble, device.getModelName());
                                readerAdapter.setNotifyOnChange(false);
                                readerItems.add(item);
                                readerAdapter.setNotifyOnChange(true);
                                readerAdapter.notifyDataSetChanged();
                            } else {
                                lost = true;
                            }
                        } else if (scanWithLocation && selectedDevice.getConnectionType() == 4) {
                            // A terminal reader is probed with getSignedData into a 256-byte
                            // scratch buffer. Any result other than -3, including other negative
                            // codes, keeps it in the list.
                            if (getSignedData(new byte[256]) != -3) {
                                ReaderDevice2 device = new ReaderDevice2(selectedDevice.getCardTerminal(), libType, libKey);
                                readers.add(device);
                                ListItem item = new ListItem(R.mipmap.rd_na_ble, device.getModelName());
                                readerAdapter.setNotifyOnChange(false);
                                readerItems.add(item);
                                readerAdapter.setNotifyOnChange(true);
                                readerAdapter.notifyDataSetChanged();
                            } else {
                                lost = true;
                            }
                        }
                        // A reader that can no longer be reached loses its selection the way
                        // closeReader clears it, but no driver release call is made and opened is
                        // untouched.
                        if (lost) {
                            selectedDevice = null;
                            selectedName = "";
                            readerType = 0;
                            keepAlive = false;
                        }
                        // If stop-on-first is set and the kept reader made the list non-empty, the
                        // scan ends here without starting any wireless phase.
                        if (stopOnFirst) {
                            foundReader = true;
                            if (readerItems.size() > 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (showDialog) {
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                        }
                                    }
                                }, 500);
                                if (!showDialog)
                                    reportReaders();
                                return 0;
                            }
                        }
                    }
                    // Three phase plans. Location bit only: terminal scan for 12 s, then
                    // stopScanTask. Bluetooth plus location: terminal scan for 3 s, then
                    // discoveryTask. Bluetooth only: discovery with a 12 s cancelTask. For
                    // example, 0x1E (0x2|0x4|0x8|0x10) takes the second plan. A negative
                    // startScanAndSchedule result is returned to the caller.
                    if (!scanClassic && !scanLe) {
                        if (scanWithLocation) {
                            pendingTask = stopScanTask;
                            result = startScanAndSchedule(pendingTask, 12000);
                            if (result < 0) return result;
                        }
                    } else if (scanWithLocation) {
                        pendingTask = discoveryTask;
                        result = startScanAndSchedule(pendingTask, 3000);
                        if (result < 0) return result;
                    } else {
                        // Bluetooth-only scan in terminal-scan mode: classic discovery starts
                        // directly from here.
                        boolean discoverySuccess = false;
                        if (repeatDiscovery) {
                            int attempt = 0;
                            while (attempt < 10) {
                                if (discoveryIdle) {
                                    break;
                                } else {
                                    discoverySuccess = bluetoothAdapter.startDiscovery();
                                    Log.d(tag, "startDiscoveryBT");
                                }
                                attempt++;
                            }
                        } else {
                            // The handler is cleared and replaced, then cancelTask is queued on
                            // the new one and the dialog buttons are rebound.
                            discoverySuccess = bluetoothAdapter.startDiscovery();
                            Log.d(tag, "startDiscoveryBT");
                            handler.removeCallbacksAndMessages(null);
                            handler = new Handler();
                            handler.postDelayed(cancelTask, 12000);
                            attachDialogListeners(handler);
                        }
                        // Discovery could not start. Without a dialog, the current list is
                        // reported and -41 returned; with the dialog, the GPS hint and retry view
                        // are shown instead.
                        if (discoverySuccess == false) {
                            if (!showDialog) {
                                reportReaders();
                                return -41;
                            }
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                if (readers.size() > 0 || (scanUsb && readers.size() > 0)) {
                                    statusText.setText("Please turn Location (GPS) on.");
                                    statusText.setTextColor(Color.BLACK);
                                } else {
                                    statusText.setText("Please turn Location (GPS) on.");
                                    statusText.setTextColor(Color.RED);
                                }
                            } else {
                                if (readers.size() > 0) {
                                    statusText.setText("Please turn Location (GPS) on.");
                                    statusText.setTextColor(Color.BLACK);
                                }
                                if (scanWithLocation && readers.size() == 0 && !isLocationEnabled()) {
                                    statusText.setText("Please turn Location (GPS) on.");
                                    statusText.setTextColor(Color.BLACK);
                                }
                            }
                            progressBar.setVisibility(View.INVISIBLE);
                            if (!foundReader) {
                                retryView.setVisibility(View.VISIBLE);
                            } else {
                                retryView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                } else {
                    // Without terminal-scan mode no discovery runs: classic readers come only from
                    // the bonded-device list, and the LE or location bits add nothing here.
                    if (scanClassic) {
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            // Bonded devices follow the same "FT" name rule as discovered ones,
                            // and stop-on-first returns 0 at the first match.
                            if (device.getName() != null && device.getName().compareTo("null") != 0 && device.getName().indexOf("FT") == 0) {
                                ReaderDevice2 rd;
                                if (device.getName().indexOf("FT") == 0)
                                    rd = new ReaderDevice2(device, 2, libType, libKey);
                                else
                                    rd = new ReaderDevice2(device, 5, libType, libKey);
                                readers.add(rd);
                                ListItem item = new ListItem(R.mipmap.rd_na_bt, rd.getModelName());
                                readerAdapter.setNotifyOnChange(false);
                                readerItems.add(item);
                                readerAdapter.setNotifyOnChange(true);
                                readerAdapter.notifyDataSetChanged();
                                if (stopOnFirst) {
                                    foundReader = true;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (showDialog) {
                                                if (dialog != null) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        }
                                    }, 500);
                                    if (!showDialog)
                                        reportReaders();
                                    if (readers.size() > 0)
                                        statusText.setText("Please select a reader.");
                                    else
                                        statusText.setText("Reader not found.");
                                    if (scanWithLocation && readers.size() == 0 && !isLocationEnabled()) {
                                        statusText.setText("Please turn Location (GPS) on.");
                                        statusText.setTextColor(Color.BLACK);
                                    }
                                    return 0;
                                }
                            }
                        }
                    }
                    // End of the bonded-device pass: the scan is complete, so the list is reported
                    // when there is no dialog, and the spinner and retry view are hidden.
                    if (!showDialog)
                        reportReaders();
                    if (readers.size() > 0)
                        statusText.setText("Please select a reader.");
                    else
                        statusText.setText("Reader not found.");
                    if (scanWithLocation && readers.size() == 0 && !isLocationEnabled()) {
                        statusText.setText("Please turn Location (GPS) on.");
                        statusText.setTextColor(Color.BLACK);
                    }
                    retryView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * Start the scan operation and schedule the task after the delay.
     *
     * @return 0 on success
     */
    public final int startScanAndSchedule(Runnable task, int delay) {
        // Starts the terminal-manager scan with a TerminalScanListener bound to this object and
        // queues task after delay milliseconds on a new Handler. Returns 0 when the scan started
        // or the failure was shown in the dialog, and -41 when it threw without a dialog.
        try {
            handler.removeCallbacksAndMessages(null);
            Log.d(tag, "startScanACS");
            // Blocks the calling thread for 500 ms before starting; when reached through
            // listReaders, that thread is the UI thread.
            Thread.sleep(500);
            terminalManager.startScan(0, new TerminalScanListener(this));
            // Work queued on the old Handler object was removed above; the follow-up goes on a
            // fresh one.
            handler = new Handler();
            handler.postDelayed(task, delay);
            attachDialogListeners(handler);
        } catch (Exception e) {
            // Any failure starting the scan, including an interrupted sleep, is shown as the GPS
            // hint in the dialog. The hint is black when readers are listed or USB scanning was
            // requested, and red otherwise.
            if (showDialog) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    if (readers.size() > 0 || scanUsb) {
                        statusText.setText("Please turn Location (GPS) on.");
                        statusText.setTextColor(Color.BLACK);
                    } else {
                        statusText.setText("Please turn Location (GPS) on.");
                        statusText.setTextColor(Color.RED);
                    }
                } else {
                    if (readers.size() > 0) {
                        statusText.setText("Please turn Location (GPS) on.");
                        statusText.setTextColor(Color.BLACK);
                    }
                    if (scanWithLocation && readers.size() == 0 && !isLocationEnabled()) {
                        statusText.setText("Please turn Location (GPS) on.");
                        statusText.setTextColor(Color.BLACK);
                    }
                }
                progressBar.setVisibility(View.INVISIBLE);
                if (!foundReader) {
                    retryView.setVisibility(View.VISIBLE);
                } else {
                    retryView.setVisibility(View.INVISIBLE);
                }
            } else
                return -41;
        }
        return 0;
    }

    /**
     * Notify the list of readers.
     */
    public final void reportReaders() {
        // Reports model names, with their count, to onGetReaderListNA: readers matching
        // readerFilter first, then the rest, each group in scan order. For example, readers A, B,
        // C with only B matching gives B, A, C. Every reported reader is also appended to
        // selectedReaders so selectReader can find it by name.
        ArrayList<String> items = new ArrayList<>();
        // After a dialog Cancel, the caller receives an empty list and count 0, even if readers
        // were found.
        if (suppressList) {
            callback.onGetReaderListNA(items, 0);
            return;
        }
        items.clear();
        for (ReaderDevice2 rd : readers) {
            if (rd.matchesModel(readerFilter)) {
                items.add(rd.getModelName());
                selectedReaders.add(rd);
            }
        }
        for (ReaderDevice2 rd : readers) {
            if (!rd.matchesModel(readerFilter)) {
                items.add(rd.getModelName());
                selectedReaders.add(rd);
            }
        }
        callback.onGetReaderListNA(items, items.size());
    }

    /**
     * Checks whether the name is listed in BLEBondList.xml of the license directory.
     */
    public final boolean hasBondedName(String name) {
        // Opens BLEBondList.xml in the license directory and returns true when a name child of the
        // walked item elements equals name exactly. An absent file, an I/O error or malformed XML
        // returns false after printing the stack trace. The file is closed on every path.
        try (FileInputStream bondList = new FileInputStream(license.getLicenseDir() + "/BLEBondList.xml")) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // With external general and parameter entities off, entity references in the file
                // are not resolved from outside sources.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // Not every parser supports these features.
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(bondList);
            // Only the first item element is looked up by tag; the walk then follows its later
            // siblings. Item elements elsewhere in the tree are not visited, and non-item siblings
            // match only if they have a name child.
            Node item = doc.getElementsByTagName("item").item(0);
            while (item != null) {
                NodeList children = item.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node child = children.item(i);
                    if ("name".equals(child.getNodeName())) {
                        if (child.getTextContent().compareTo(name) == 0)
                            return true;
                    }
                }
                item = item.getNextSibling();
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Closes the currently connected reader(driver).
     */
    public final int closeReader() {
        // Releases the driver for the current readerType and clears the selection. Returns -10
        // when not opened and 0 otherwise. It leaves opened as it is, and clearing keepAlive ends
        // any keep-alive thread after its current sleep.
        if (!opened)
            return -10;
        if (readerType == 1)
            usbDriver.releaseReader();
        else if (readerType == 2)
            bluetoothDriver.release();
        else if (readerType == 3)
            bleDriver.disconnect();
        else if (readerType == 4)
            smartCardDriver.releaseReader();
        selectedName = "";
        selectedDevice = null;
        readerType = 0;
        keepAlive = false;
        return 0;
    }

    /**
     * Checks if the bluetooth setting is enabled.
     *
     * @return true if enabled else false
     */
    public final boolean isBluetoothEnabled() {
        // Returns false when no adapter has been assigned, so callers need not check
        // bluetoothAdapter themselves.
        if (bluetoothAdapter == null) return false;
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Check if the location (GPS) setting is enabled.
     *
     * @return true if enabled, or else false.
     */
    public final boolean isLocationEnabled() {
        // Only the GPS provider is checked, so network location on with GPS off counts as
        // disabled.
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Adds USB readers to the front of the list when none were found at the start of the scan.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void refreshUsbReaders() {
        // Second USB pass, run at the end of a wireless scan when the first pass found none.
        // Readers are inserted at positions 0, 1, ... in both readers and readerItems, which keeps
        // the lists aligned and puts USB readers ahead of Bluetooth ones.
        int cnt = 0;
        if (noUsbFound && scanUsb) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                try {
                    if (device.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                        if (device.getVendorId() != 0x1FFA) {
                            ReaderDevice2 rd = new ReaderDevice2(device, 1, cnt, activity, libType, libKey);
                            noUsbFound = false;
                            readers.add(cnt, rd);
                            ListItem item = new ListItem(R.mipmap.rd_na_usb, rd.getModelName());
                            readerAdapter.setNotifyOnChange(false);
                            readerItems.add(cnt, item);
                            readerAdapter.setNotifyOnChange(true);
                            readerAdapter.notifyDataSetChanged();
                            if (stopOnFirst) {
                                foundReader = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (showDialog) {
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                        }
                                    }
                                }, 500);
                                if (!showDialog)
                                    reportReaders();
                                if (readers.size() > 0)
                                    statusText.setText("Please select a reader.");
                                else
                                    statusText.setText("Reader not found.");
                                if (scanWithLocation && readers.size() == 0 && !isLocationEnabled()) {
                                    statusText.setText("Please turn Location (GPS) on.");
                                    statusText.setTextColor(Color.BLACK);
                                }
                                return;
                            }
                            cnt++;
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            // When no wireless source was requested, this pass also reports the list or updates
            // the dialog.
            if (!scanClassic && !scanLe && !scanWithLocation) {
                if (!showDialog)
                    reportReaders();
                else {
                    if (readers.size() > 0)
                        statusText.setText("Please select a reader.");
                    else
                        statusText.setText("Reader not found.");
                    progressBar.setVisibility(View.INVISIBLE);
                    retryView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Attach dialog listeners to the buttons to stop the scanning on button clicks or dismiss.
     */
    public final void attachDialogListeners(Handler handler) {
        // Binds the dialog's buttons and its dismiss to the shutdown steps. Each stops discovery,
        // the terminal scan and all queued runnables on the current handler field; Cancel also
        // sets suppressList. An AlertDialog button click also dismisses the dialog, so the dismiss
        // listener's reportReaders runs after either button: it reports the real list after Close
        // and an empty one after Cancel.
        if (dialog != null) {
            // Negative button labelled "Close": marks the scan finished and idle, so retry loops
            // exit and discovery is not restarted.
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    foundReader = true;
                    discoveryIdle = true;
                    stopDiscovery();
                    CardReaderLib.this.handler.removeCallbacksAndMessages(null);
                    CardReaderLib.this.handler.removeCallbacks(cancelTask);
                    CardReaderLib.this.handler.removeCallbacks(pendingTask);
                    terminalManager.stopScan();
                    Log.d(tag, "stopScanACS");
                }
            });
            // Positive button labelled "Cancel": like Close, plus suppressList, so the report made
            // by the following dismiss is empty.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    suppressList = true;
                    foundReader = true;
                    discoveryIdle = true;
                    stopDiscovery();
                    CardReaderLib.this.handler.removeCallbacksAndMessages(null);
                    CardReaderLib.this.handler.removeCallbacks(cancelTask);
                    CardReaderLib.this.handler.removeCallbacks(pendingTask);
                    terminalManager.stopScan();
                    Log.d(tag, "stopScanACS");
                }
            });
            // Runs for any dismissal, including the delayed dismiss after stop-on-first, and is
            // the point where a dialog scan reports its result.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onDismiss(DialogInterface dialog) {
                    foundReader = true;
                    stopDiscovery();
                    CardReaderLib.this.handler.removeCallbacksAndMessages(null);
                    CardReaderLib.this.handler.removeCallbacks(cancelTask);
                    CardReaderLib.this.handler.removeCallbacks(pendingTask);
                    terminalManager.stopScan();
                    Log.d(tag, "stopScanACS");
                    reportReaders();
                }
            });
        }
    }

    /**
     * Cancels a running Bluetooth discovery and restarts the ACS scan when scanning with location.
     */
    @SuppressLint({"MissingPermission", "NotifyDataSetChanged"})
    public final void stopDiscovery() {
        // Acts only while discoveryRunning is true. It cancels discovery and, when location
        // scanning is on, restarts the terminal scan with pendingTask 3 seconds later through
        // startScanAndSchedule.
        if (discoveryRunning) {
            discoveryRunning = false;
            bluetoothAdapter.cancelDiscovery();
            Log.d(tag, "cancelDiscoveryBT");
            if (scanWithLocation) {
                startScanAndSchedule(pendingTask, 3000);
            }
        }
    }

    /**
     * Sets the open mode (0 or 1).
     *
     * @return the mode on success
     */
    public int setOpenMode(int mode) {
        // Accepts only 0 or 1 and returns it; other values leave openMode unchanged and return
        // -13. Later USB connections in selectReader use the value.
        if (mode != 0 && mode != 1)
            return -13;
        openMode = mode;
        return mode;
    }

    /**
     * Shuts down the connected driver by readerType, ends the keep-alive thread and clears opened,
     * so later calls return -10. readerType and selectedDevice are left as they are, and the
     * method always returns 0.
     */
    public int closeLibrary() {
        if (readerType == 1) {
            usbDriver.powerOff();
            usbDriver.releaseReader();
        } else if (readerType == 2) {
            bluetoothDriver.powerOff();
            bluetoothDriver.release();
        } else if (readerType == 3) {
            bleDriver.powerOff();
            bleDriver.disconnect();
        } else if (readerType == 4) {
            smartCardDriver.powerOff();
            smartCardDriver.releaseReader();
        }
        keepAlive = false;
        opened = false;
        return 0;
    }

    /**
     * Asynchronous list request: records flags, runs startScan on the UI thread and returns 0 at
     * once. The list arrives later through onGetReaderListNA. A negative startScan code, such as
     * -33 for Bluetooth permissions on API 31+, is delivered with a null list instead.
     */
    public int listReaders(int flags) {
        try {
            // Before the library is opened, the callback gets a null list and -10.
            if (!opened) {
                callback.onGetReaderListNA(null, -10);
                return 0;
            }
            scanFlags = flags;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int result = 0;
                    if ((result = startScan(CardReaderLib.this.scanFlags)) < 0) {
                        ArrayList<String> items = new ArrayList<>();
                        items.clear();
                        callback.onGetReaderListNA(null, result);
                    }
                    // Marks discovery idle once startScan returns, so a repeat-discovery loop that
                    // checks it afterwards exits at once.
                    discoveryIdle = true;
                }
            });
        } catch (Exception e) {
            callback.onGetReaderListNA(null, -1);
            return -1;
        }
        return 0;
    }

    /**
     * Prepares the library: builds the license, checks expiry and the key file, splits the key
     * path into directory and file name, creates the four drivers and readerItems, then runs
     * ScanDialogTask. Failures are reported through onOpenLibNA: -99 expired, -31 directory not
     * writable, -12 key file absent, -1 exception. The method returns 0, or -1 on exception.
     */
    @SuppressLint("WakelockTimeout")
    public int openLibrary(String keyFolderPath) {
        try {
            license = DeviceConfig.create(libType, libKey);
            // For a "CA" license with feature flag 1 set, a current time past the expiry date
            // stops here with -99.
            if (libType.compareTo("CA") == 0) {
                if (license.getFeatures()[1] == true) {
                    if (new Date().after(license.getExpiryDate()) == true) {
                        callback.onOpenLibNA(-99);
                        return 0;
                    }
                }
            }
            // An empty path, or one starting with "V:", means the license is not file based; any
            // other path is treated as a key file path.
            if (keyFolderPath.length() == 0)
                license.setUseFile(false);
            else
                license.setUseFile(!keyFolderPath.startsWith("V:"));
            // Without WRITE_EXTERNAL_STORAGE granted, the key file's parent directory must be
            // writable, else -31. If that check is reached with a bare file name, getParentFile is
            // null and the call ends in the catch with -1.
            if (license.isFileBased()) {
                File f = new File(keyFolderPath).getParentFile();
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (!f.canWrite()) {
                        callback.onOpenLibNA(-31);
                        return 0;
                    }
                }
            }
            if (license.isFileBased()) {
                File file = new File(keyFolderPath);
                if (file.exists() == false) {
                    callback.onOpenLibNA(-12);
                    return 0;
                }
                // Splits the path into file name and directory. "/sdcard/keys/lic.dat" gives the
                // parts "", "sdcard", "keys", "lic.dat", so the file name becomes "/lic.dat".
                // Skipping the leading empty part, the directory becomes "/sdcard/keys".
                String[] tempFile = keyFolderPath.split("/");
                license.setFileName("/" + tempFile[tempFile.length - 1]);
                StringBuilder temp = new StringBuilder();
                int i = 0;
                for (; i < tempFile.length - 1; i++) {
                    if (i == 0 && tempFile[i].compareTo("") == 0) continue;
                    temp.append("/").append(tempFile[i]);
                }
                license.setDirPath(temp.toString());
                // A "CA" license with feature flag 3 runs a license update at once; its result
                // string is not checked here.
                if (libType.compareTo("CA") == 0) {
                    if (license.getFeatures()[3] == true) {
                        new LicenseUpdater(activity, libType, libKey).update();
                    }
                }
            } else {
                license.setFileName("");
                license.setDirPath("");
            }
            // Drivers are recreated on every open and stored in the static fields, replacing any
            // from an earlier instance.
            usbDriver = new UsbReaderManager(activity, libType, libKey);
            bluetoothDriver = new DeviceConnector(activity, libType, libKey);
            bleDriver = new ReaderManager(activity, libType, libKey);
            smartCardDriver = new TerminalReaderManager(activity, libType, libKey);
            readerItems = new ArrayList<>();
            // ScanDialogTask gets this object and runs on the UI thread; if openLibrary is already
            // on that thread, it runs before the return.
            activity.runOnUiThread(new ScanDialogTask(this));
            return 0;
        } catch (Exception e) {
            callback.onOpenLibNA(-1);
            return -1;
        }
    }

    /**
     * Powers off and releases the current reader and clears the selection. Unlike closeReader, it
     * powers off first. A terminal reader (type 4) is disconnected through the terminal manager
     * using selectedDevice's terminal, so that case needs selectedDevice set.
     */
    public int closeActiveDevice() {
        if (!opened)
            return -10;
        if (readerType == 1) {
            usbDriver.powerOff();
            usbDriver.releaseReader();
        } else if (readerType == 2) {
            bluetoothDriver.powerOff();
            bluetoothDriver.release();
        } else if (readerType == 3) {
            bleDriver.powerOff();
            bleDriver.disconnect();
        } else if (readerType == 4) {
            terminalManager.disconnect(selectedDevice.getCardTerminal());
        }
        selectedName = "";
        readerType = 0;
        keepAlive = false;
        selectedDevice = null;
        return 0;
    }

    /**
     * Queries the connected reader's state and returns a code directly, not through the callback.
     * Codes: -10 not opened, -3 no reader, -17 Bluetooth off for a wireless reader that reads as
     * absent, -4 for a BLE failure. Otherwise it returns the driver result or the getDriverError
     * code.
     */
    public int connectReader() {
        busy = true;
        int result = 0;
        if (!opened) {
            result = -10;
            busy = false;
            return result;
        }
        // A "CA" license past its deadline reports -99 through onOpenLibNA and returns 0, not a
        // negative code.
        if (libType.compareTo("CA") == 0) {
            if (license.getFeatures()[1] == true) {
                if (new Date().after(license.getExpiryDate()) == true) {
                    callback.onOpenLibNA(-99);
                    return 0;
                }
            }
        }
        if (readerType == 0) {
            result = -3;
            busy = false;
            return result;
        } else {
            if (readerType == 1) {
                result = usbDriver.selectApplet();
            } else if (readerType == 2) {
                result = bluetoothDriver.selectApplet();
            } else if (readerType == 3) {
                // BLE: -16 from the driver is returned at once. Other negative states go through
                // getDriverError: a code other than 1 becomes -17 when it is -3 and Bluetooth is
                // off, and -4 otherwise.
                result = bleDriver.selectApplet();
                if (result == -16) {
                    busy = false;
                    return result;
                }
                int error;
                if (result < 0 && (error = getDriverError()) != 1) {
                    if (error == -3 && (readerType == 2 || readerType == 3)) {
                        if (!isBluetoothEnabled()) {
                            busy = false;
                            return -17;
                        }
                    }
                    busy = false;
                    return -4;
                }
            } else if (readerType == 4) {
                result = smartCardDriver.selectApplet();
            } else {
                result = -3;
                busy = false;
                return result;
            }
            // For any negative status, getDriverError decides. A code other than 1 is returned, or
            // -17 if it is -3 for a Bluetooth reader with the adapter off. With code 1, -16 and -1
            // become -4 and other negatives pass through; for example, a USB status of -5 with
            // code 1 returns -5.
            if (result < 0) {
                int error;
                if ((error = getDriverError()) != 1) {
                    if (error == -3 && (readerType == 2 || readerType == 3)) {
                        if (!isBluetoothEnabled()) {
                            busy = false;
                            return -17;
                        }
                    }
                    busy = false;
                    return error;
                }
                if (result == -16 || result == -1) {
                    busy = false;
                    return -4;
                }
            }
        }
        busy = false;
        return result;
    }

    /**
     * Exchanges data with the selected reader through the driver call that fills statusCode and
     * response. Once opened, statusCode[0] is reset to 0 first, so it stays 0 when no driver call
     * runs. Returns -10, -3 without a selected reader, or the driver result; driver exceptions are
     * rethrown as RuntimeException.
     */
    public int transceive(int[] statusCode, String[] response) {
        busy = true;
        int result = -3;
        if (!opened) {
            result = -10;
            busy = false;
            return result;
        }
        statusCode[0] = 0;
        if (readerType == 0 || selectedDevice == null) {
            busy = false;
            return result;
        }
        try {
            if (readerType == 1) {
                result = usbDriver.readAtr(statusCode, response);
            } else if (readerType == 2) {
                result = bluetoothDriver.readAtr(statusCode, response);
            } else if (readerType == 3) {
                result = bleDriver.readAtr(statusCode, response);
            } else if (readerType == 4) {
                result = smartCardDriver.readAtr(statusCode, response);
            } else {
                busy = false;
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        busy = false;
        return result;
    }

    /**
     * Resets the card through the per-transport power or session call. Returns 0 for any set
     * readerType, -10 before open and -3 with no reader; the driver's own result is not examined.
     */
    public int resetCard() {
        busy = true;
        int result = 0;
        if (!opened) {
            result = -10;
            busy = false;
            return result;
        }
        if (readerType == 0) {
            result = -3;
            busy = false;
            return result;
        }
        if (readerType == 1) {
            usbDriver.powerOff();
        } else if (readerType == 2) {
            bluetoothDriver.powerOff();
        } else if (readerType == 3) {
            bleDriver.powerOff();
        } else if (readerType == 4) {
            smartCardDriver.powerOff();
        }
        busy = false;
        return result;

    }

    /**
     * Same structure as getNidText. The driver's number text goes to onGetNIDNumberNA with 0.
     * Error text is resolved through getDriverError (-3, -16, or the text parsed as the code), and
     * null gives -6. The method returns 0 unless an exception produces -1.
     */
    public int getNidNumber() {
        int result;
        try {
            String rdBuff = "";
            busy = true;
            if (!opened) {
                result = -10;
                busy = false;
                callback.onGetNIDNumberNA(rdBuff, result);
                return 0;
            }
            if (readerType == 0) {
                result = -3;
                busy = false;
                callback.onGetNIDNumberNA(rdBuff, result);
                return 0;
            }

            if (readerType == 1)
                rdBuff = usbDriver.readCitizenId();
            else if (readerType == 2)
                rdBuff = bluetoothDriver.readCitizenId();
            else if (readerType == 3)
                rdBuff = bleDriver.readCitizenId();
            else if (readerType == 4)
                rdBuff = smartCardDriver.readCitizenId();
            else {
                result = -3;
                busy = false;
                callback.onGetNIDNumberNA(rdBuff, result);
                return 0;
            }

            if (rdBuff != null) {
                if (rdBuff.startsWith("-")) {
                    result = getDriverError();
                    if (result == -3) {
                        callback.onGetNIDNumberNA(rdBuff, -3);
                        busy = false;
                        return 0;
                    } else if (result == -16) {
                        callback.onGetNIDNumberNA(rdBuff, -16);
                        busy = false;
                        return 0;
                    } else {
                        result = Integer.parseInt(rdBuff);
                        callback.onGetNIDNumberNA(rdBuff, result);
                        busy = false;
                        return 0;
                    }
                } else {
                    busy = false;
                    callback.onGetNIDNumberNA(rdBuff, 0);
                    return 0;
                }
            } else {
                busy = false;
                callback.onGetNIDNumberNA(rdBuff, -6);
                return 0;
            }
        } catch (Exception e) {
            busy = false;
            callback.onGetNIDNumberNA("", -6);
            return -1;
        }
    }

    /**
     * Bit 0 of language selects driver mode 2, otherwise mode 0: 3 and 1 read with 2, while 2 and
     * 0 read with 0. The return value is getNidText's (0, or -1 after an exception); the text
     * arrives through the callback.
     */
    public int getNidTextMode(int language) {
        int result;
        if ((language & 1) != 0)
            result = getNidText(2);
        else
            result = getNidText(0);
        return result;
    }

    /**
     * Reads the photo bytes into a fixed buffer and hands the whole buffer, with a status, to
     * onGetNIDPhotoNA. Unlike the text readers, it also returns the buffer's error code as the
     * method result.
     */
    public int getNidPhoto() {
        int result;
        try {
            // 5120 bytes: driver data is copied to the front and the rest stays zero. Longer data
            // makes arraycopy throw, which reports a null buffer with -5 and returns -1.
            byte[] cardRsBuff = new byte[5 * 1024];
            busy = true;
            if (!opened) {
                result = -10;
                busy = false;
                callback.onGetNIDPhotoNA(cardRsBuff, result);
                return 0;
            }
            if (readerType == 0) {
                result = -3;
                busy = false;
                callback.onGetNIDPhotoNA(cardRsBuff, result);
                return 0;
            }
            if (readerType == 1) {
                byte[] readBuff = usbDriver.readPhoto();
                System.arraycopy(readBuff, 0, cardRsBuff, 0, readBuff.length);
            } else if (readerType == 2) {
                byte[] readBuff = bluetoothDriver.readPhoto();
                System.arraycopy(readBuff, 0, cardRsBuff, 0, readBuff.length);
            } else if (readerType == 3) {
                byte[] readBuff = bleDriver.readPhoto();
                System.arraycopy(readBuff, 0, cardRsBuff, 0, readBuff.length);
            } else if (readerType == 4) {
                byte[] readBuff = smartCardDriver.readPhoto();
                System.arraycopy(readBuff, 0, cardRsBuff, 0, readBuff.length);
            } else {
                result = -3;
                busy = false;
                callback.onGetNIDPhotoNA(cardRsBuff, result);
                return 0;
            }
            // A leading 'E' marks an error buffer. getDriverError first decides between -3 and
            // -16; otherwise the second byte is the signed code, so bytes 'E', 0xF4 give -12.
            if (cardRsBuff[0] == 'E') {
                result = getDriverError();
                if (result == -3) {
                    callback.onGetNIDPhotoNA(cardRsBuff, -3);
                    busy = false;
                    return 0;
                } else if (result == -16) {
                    callback.onGetNIDPhotoNA(cardRsBuff, -16);
                    busy = false;
                    return 0;
                } else {
                    result = cardRsBuff[1];
                    busy = false;
                    callback.onGetNIDPhotoNA(cardRsBuff, result);
                    return result;
                }
            } else {
                busy = false;
                callback.onGetNIDPhotoNA(cardRsBuff, 0);
                return 0;
            }
        } catch (Exception e) {
            busy = false;
            callback.onGetNIDPhotoNA(null, -5);
            return -1;
        }
    }

    /**
     * Builds "path#date#versionCode|revision|lastCode" into version[0]. For a file-based license,
     * path and date come from the key file; otherwise both are empty, giving "##code|rev|last".
     * Returns -10 before open, -12 when the key file is gone (version[0] is then "#"), -1 when
     * there are no supported codes, and 0 otherwise.
     */
    public int getLicenseInfo(String[] version) {
        if (!opened)
            return -10;
        if (license.isFileBased() == true) {
            Date updDate;
            LicenseFileParser lic = new LicenseFileParser();
            try {
                // Parse failures are only printed; the date may then be null, which leaves the
                // date part empty.
                lic.parse(license.getFilePath(), license.getKey());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            updDate = lic.getDate();
            license.setUpdateDate(lic.getDate());
            File file = new File(license.getFilePath());
            // The existence check comes after parsing, so an absent file is first met as a parse
            // failure and then reported here as -12.
            if (file.exists() == false) {
                version[0] = "#";
                return -12;
            }
            if (updDate == null)
                version[0] = license.getFilePath() + "#";
            else
                version[0] = license.getFilePath() + "#" + dateFormat.format(updDate);
        } else
            version[0] = "#";
        VersionInfo versionInfo = new VersionInfo();
        version[0] += "#" + versionInfo.getVersionCode() + "|" + versionInfo.getRevisionName();
        // Only the last supported code is appended. An empty array returns -1 with version[0]
        // already holding the path and version part.
        String codes[] = versionInfo.getSupportedCodes();
        if (codes.length > 0)
            version[0] += "|" + codes[codes.length - 1];
        else
            return -1;
        return 0;
    }

    /**
     * Reads the card or reader state from the current driver and normalises it: a raw 3 becomes
     * -16, and 612 or -1 become -3 (no reader); other values pass through. The read methods treat
     * -3 and -16 specially, and connectReader treats 1 as no error.
     */
    public int getDriverError() {
        busy = true;
        int result = 0;
        if (!opened) {
            result = -10;
            busy = false;
            return result;
        }
        if (readerType == 0) {
            result = -3;
            busy = false;
            return result;
        } else if (readerType == 1) {
            result = usbDriver.getCardStatus();
        } else if (readerType == 2) {
            result = bluetoothDriver.getCardStatus();
        } else if (readerType == 3) {
            result = bleDriver.getCardStatus();
        } else if (readerType == 4) {
            result = smartCardDriver.getCardStatus();
        } else {
            result = -3;
            busy = false;
            return result;
        }
        if (result == 3)
            result = -16;
        busy = false;
        if (result == 612 || result == -1)
            result = -3;
        return result;
    }

    /**
     * Derives a 16-byte digest from the selected reader's driver text, writes it to the start of
     * buff and returns 16. Text such as "ABC" becomes md5Hex("ABC,MD"), a 32-character hex string,
     * and that string's own MD5 bytes are copied out, so buff must hold at least 16 bytes.
     */
    public int getSignedData(byte[] buff) {
        busy = true;
        int result = 0;
        if (!opened) {
            result = -10;
            busy = false;
            return result;
        }
        // Needs both a transport and a selected device, else -3; startScan relies on -3 to mean a
        // terminal reader is gone.
        if (readerType == 0 || selectedDevice == null) {
            result = -3;
            busy = false;
            return result;
        }
        byte[] tmp = null;
        if (readerType == 1) {
            String str = usbDriver.readReaderId(selectedDevice);
            // Blank text, or the driver's fixed not-found text, counts as no data and returns -3.
            if (str.trim().compareTo("") == 0 || str.compareTo("ไม่พบข้อมูล") == 0)
                return -3;
            str = md5Hex(str + ",MD");
            tmp = md5Bytes(str);
            if (tmp == null)
                return -3;
            System.arraycopy(tmp, 0, buff, 0, tmp.length);
        } else if (readerType == 2) {
            String str = bluetoothDriver.readReaderId(selectedDevice);
            if (str.trim().compareTo("") == 0 || str.compareTo("ไม่พบข้อมูล") == 0)
                return -3;
            str = md5Hex(str + ",MD");
            tmp = md5Bytes(str);
            if (tmp == null)
                return -3;
            System.arraycopy(tmp, 0, buff, 0, tmp.length);
        } else if (readerType == 3) {
            String str = bleDriver.readReaderId(selectedDevice);
            if (str.trim().compareTo("") == 0 || str.compareTo("ไม่พบข้อมูล") == 0)
                return -3;
            str = md5Hex(str + ",MD");
            tmp = md5Bytes(str);
            if (tmp == null)
                return -3;
            System.arraycopy(tmp, 0, buff, 0, tmp.length);
        } else if (readerType == 4) {
            // The terminal driver can also return the text "-3", which is passed on as -3 before
            // the blank check.
            String str = smartCardDriver.readReaderId(selectedDevice);
            if (str.compareTo("-3") == 0)
                return -3;
            if (str.trim().compareTo("") == 0 || str.compareTo("ไม่พบข้อมูล") == 0)
                return -3;
            str = md5Hex(str + ",MD");
            tmp = md5Bytes(str);
            if (tmp == null)
                return -3;
            System.arraycopy(tmp, 0, buff, 0, tmp.length);
        } else {
            result = -3;
            busy = false;
            return result;
        }
        busy = false;
        // An MD5 digest is 16 bytes, so this is 16 on every success path.
        return tmp.length;
    }

    /**
     * Refreshes the license through LicenseUpdater and parses its result string as the code for
     * onUpdateLicenseFileNA. A non-numeric result ends in the catch, which reports -1 and returns
     * -1. -10 and -31 are reported while the method returns 0.
     */
    public int updateLicenseFile() {
        int result = 0;
        try {
            if (!opened) {
                result = -10;
                callback.onUpdateLicenseFileNA(result);
                return 0;
            }
            // A file-based license needs either WRITE_EXTERNAL_STORAGE or a writable license
            // directory, as in openLibrary.
            if (license.isFileBased()) {
                File f = new File(license.getLicenseDir());
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (!f.canWrite()) {
                        callback.onUpdateLicenseFileNA(-31);
                        return 0;
                    }
                }
            }
            String res = new LicenseUpdater(activity, libType, libKey).update();
            result = Integer.parseInt(res);
            callback.onUpdateLicenseFileNA(result);
            return 0;
        } catch (Exception e) {
            callback.onUpdateLicenseFileNA(-1);
            result = -1;
        }
        return result;
    }

    /**
     * Fills rdbuf[0] with transport name, label, display model and driver text, joined by "#".
     * Returns -10 when not opened, -3 when no reader is connected or selected, and 0 otherwise.
     */
    public int getReaderInfo(String[] rdbuf) {
        busy = true;
        int result = 0;
        if (!opened) {
            result = -10;
            busy = false;
            return result;
        }
        if (readerType == 0) {
            result = -3;
            busy = false;
            return result;
        }
        if (selectedDevice == null) {
            result = -3;
            busy = false;
            return result;
        }
        // Stays empty for an unlisted readerType, which leaves the last field of rdbuf[0] blank.
        String tmp = "";
        if (readerType == 1)
            tmp = usbDriver.getReaderInfo(selectedDevice);
        else if (readerType == 2)
            tmp = bluetoothDriver.getReaderInfo(selectedDevice);
        else if (readerType == 3)
            tmp = bleDriver.getReaderInfo(selectedDevice);
        else if (readerType == 4)
            tmp = smartCardDriver.getReaderInfo(selectedDevice);
        rdbuf[0] = selectedDevice.getTransportName() + "#" + selectedDevice.getLabel() + "#"
                + selectedDevice.getDisplayModel() + "#" + tmp;
        busy = false;
        return 0;
    }

    /**
     * Call this before openLibrary and the read methods, because they call the callback without a
     * null check.
     */
    public void setCallback(ReaderCallback cb) {
        callback = cb;
    }

    /**
     * Connects the reader whose name matches readerName among those last reported and makes it
     * current. The outcome goes to onSelectReaderNA, while license and permission failures go to
     * onOpenLibNA. The method returns 0; after an exception it closes the reader, reports -1 and
     * returns -1.
     */
    public int selectReader(String readerName) {
        try {
            int result = 0;
            if (!opened) {
                callback.onSelectReaderNA(-10);
                return 0;
            }
            // A "CA" license with feature flag 1 set stops with -99 once the current time is past
            // its limit date.
            if (libType.compareTo("CA") == 0) {
                if (license.getFeatures()[1] == true) {
                    if (new Date().after(license.getExpiryDate()) == true) {
                        callback.onOpenLibNA(-99);
                        return 0;
                    }
                }
            }
            if (license.isFileBased()) {
                File f = new File(license.getLicenseDir());
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (!f.canWrite()) {
                        callback.onOpenLibNA(-31);
                        return 0;
                    }
                }
            }
            // An empty name deselects: -13 is reported and the current reader closed.
            if (readerName.compareTo("") == 0) {
                callback.onSelectReaderNA(-13);
                closeReader();
                return 0;
            }
            // Searches selectedReaders and keeps the last match, so a name repeated across scans
            // resolves to the most recently reported entry.
            ReaderDevice2 rd = null;
            for (ReaderDevice2 r : selectedReaders) {
                if (r.matchesModel(readerName))
                    rd = r;
            }
            if (rd == null) {
                callback.onSelectReaderNA(-3);
                return 0;
            }
            boolean match = false;
            // USB: the stored device is matched against the current UsbManager list by product id,
            // vendor id, device id, device name, class, protocol, subclass and interface count,
            // and the live UsbDevice replaces the stored one. With no match, -3 is reported, for
            // example after the reader was unplugged.
            if (rd.getConnectionType() == 1) {
                for (UsbDevice d : usbManager.getDeviceList().values()) {
                    try {
                        if (d.getProductId() == rd.getUsbDevice().getProductId()) {
                            if (d.getVendorId() == rd.getUsbDevice().getVendorId()) {
                                if (d.getDeviceId() == rd.getUsbDevice().getDeviceId()) {
                                    if (d.getDeviceName().compareTo(rd.getUsbDevice().getDeviceName()) == 0) {
                                        if (d.getDeviceClass() == rd.getUsbDevice().getDeviceClass()) {
                                            if (d.getDeviceProtocol() == rd.getUsbDevice().getDeviceProtocol()) {
                                                if (d.getDeviceSubclass() == rd.getUsbDevice().getDeviceSubclass()) {
                                                    if (d.getInterfaceCount() == rd.getUsbDevice().getInterfaceCount()) {
                                                        rd.setUsbDevice(d);
                                                        match = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
                if (match == false) {
                    callback.onSelectReaderNA(-3);
                    return 0;
                }
                // The previous reader is closed only when the chosen one has a different model
                // name.
                if (rd.matchesModel(selectedName) == false) {
                    closeReader();
                }
                result = usbDriver.connectDevice(rd, this.openMode);
                readerType = 1;
                // For a key starting with 'W', a reader with vendor 0x4E6 and product 0x5810 is
                // refused with -2 unless its display model is "PDW_CNT" (any case); the connection
                // made above is then closed.
                if ((libKey.charAt(0)) == 'W' && rd.getVendorId() == 0x4E6 && rd.getProductId() == 0x5810 && rd.getDisplayModel().compareToIgnoreCase("PDW_CNT") != 0)
                    result = -2;
                // A non-zero result closes the reader and clears readerType; success records the
                // name and the device.
                if (result != 0) {
                    closeReader();
                    readerType = 0;
                } else {
                    selectedName = rd.getModelName();
                    selectedDevice = rd;
                    if (rd.getDisplayModel().compareTo("121RS") == 0) {
                        usbDriver.isDeviceReady();
                    }
                }
                callback.onSelectReaderNA(result);
                return 0;
            } else if (rd.getConnectionType() == 2) {
                // Each wireless type needs the adapter on, else -17 is reported without touching
                // the current connection.
                if (!bluetoothAdapter.isEnabled()) {
                    callback.onSelectReaderNA(-17);
                    return 0;
                }
                if (rd.matchesModel(selectedName) == false)
                    closeReader();
                result = bluetoothDriver.connect(rd);
                readerType = 2;
                if (result != 0) {
                    closeReader();
                    readerType = 0;
                } else {
                    selectedName = rd.getModelName();
                    selectedDevice = rd;
                }
                callback.onSelectReaderNA(result);
                return 0;
            } else if (rd.getConnectionType() == 3) {
                if (!bluetoothAdapter.isEnabled()) {
                    callback.onSelectReaderNA(-17);
                    return 0;
                }
                if (rd.matchesModel(selectedName) == false)
                    closeReader();
                result = bleDriver.connect(rd);
                readerType = 3;
                if (result != 0) {
                    closeReader();
                    readerType = 0;
                } else {
                    // BLE keep-alive: a background thread wakes every 175 seconds and, when no
                    // driver call is running and keepAlive is still set, calls authenticate on the
                    // BLE driver for this reader. It ends after the sleep during which keepAlive
                    // was cleared or a newer keep-alive thread started.
                    keepAlive = true;
                    final ReaderDevice2 r = rd;
                    final int generation = ++keepAliveGeneration;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (keepAlive && generation == keepAliveGeneration) {
                                try {
                                    Thread.sleep(175000);
                                    if (!busy && keepAlive && generation == keepAliveGeneration) {
                                        getBleDriver().authenticate(r);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                    selectedName = rd.getModelName();
                    selectedDevice = rd;
                }
                callback.onSelectReaderNA(result);
                return 0;
            } else if (rd.getConnectionType() == 4) {
                if (!bluetoothAdapter.isEnabled()) {
                    callback.onSelectReaderNA(-17);
                    return 0;
                }
                if (rd.matchesModel(selectedName) == false)
                    closeReader();
                // The terminal driver connects through the shared terminal manager.
                result = smartCardDriver.connectTerminal(rd, terminalManager);
                readerType = 4;
                if (result != 0) {
                    closeReader();
                    readerType = 0;
                } else {
                    keepAlive = true;
                    final ReaderDevice2 r = rd;
                    final int generation = ++keepAliveGeneration;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Terminal keep-alive, with the same 175-second timing as the BLE one:
                            // while no driver call is running, connectReader is called again for
                            // this reader.
                            while (keepAlive && generation == keepAliveGeneration) {
                                try {
                                    Thread.sleep(175000);
                                    if (!busy && keepAlive && generation == keepAliveGeneration) {
                                        getSmartCardDriver().connectReader(r);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                    selectedName = rd.getModelName();
                    selectedDevice = rd;
                }
                callback.onSelectReaderNA(result);
                return 0;
            } else {
                callback.onSelectReaderNA(-3);
                return 0;
            }
        } catch (Exception e) {
            // An exception at any step of selection closes the reader and reports -1.
            closeReader();
            readerType = 0;
            callback.onSelectReaderNA(-1);
            return -1;
        }
    }

    /**
     * Reads text item 1 from the driver and reports it, with a status, to onGetEmvTextCA, handling
     * errors as getNidText does. Returns 0 after reporting and -1 after an exception.
     */
    public int getEmvText() {
        int result = 0;
        String tmp = "";
        try {
            busy = true;
            if (!opened) {
                result = -10;
                busy = false;
                callback.onGetEmvTextCA(tmp, result);
                return 0;
            }
            // For licenses other than "CA", a connected reader needs bit 0x2 of getReservedCount:
            // 3 passes, and 1 is refused with -20.
            if (libType.compareTo("CA") != 0)
                if (readerType != 0 && (selectedDevice.getReservedCount() & 2) == 0) {
                    callback.onGetEmvTextCA(tmp, -20);
                    return 0;
                }
            if (readerType == 0) {
                result = -3;
                busy = false;
                callback.onGetEmvTextCA(tmp, result);
                return 0;
            }
            if (readerType == 1)
                tmp = usbDriver.readEmvText(1);
            else if (readerType == 2)
                tmp = bluetoothDriver.readEmvText(1);
            else if (readerType == 3)
                tmp = bleDriver.readEmvText(1);
            else if (readerType == 4)
                tmp = smartCardDriver.readEmvText(1);
            else {
                result = -3;
                busy = false;
                callback.onGetEmvTextCA(tmp, result);
                return 0;
            }
            // Error text is resolved as in getNidText: -3 or -16 from getDriverError, otherwise
            // the text parsed as the code; a null result gives -6.
            if (tmp != null) {
                if (tmp.startsWith("-")) {
                    result = getDriverError();
                    if (result == -3) {
                        callback.onGetEmvTextCA(tmp, -3);
                        busy = false;
                        return 0;
                    } else if (result == -16) {
                        callback.onGetEmvTextCA(tmp, -16);
                        busy = false;
                        return 0;
                    } else {
                        result = Integer.parseInt(tmp);
                        callback.onGetEmvTextCA(tmp, result);
                        busy = false;
                        return 0;
                    }
                } else {
                    busy = false;
                    callback.onGetEmvTextCA(tmp, 0);
                    return 0;
                }
            } else {
                busy = false;
                callback.onGetEmvTextCA(tmp, -6);
                return 0;
            }
        } catch (Exception e) {
            busy = false;
            callback.onGetEmvTextCA(tmp, -6);
            return -1;
        }
    }

    // Static accessors through which the dialog, receiver and terminal-scan helpers of this package
    // reach one library's state.
    public static Activity getActivity(CardReaderLib lib) { return lib.activity; }
    public static ArrayList<ReaderDevice2> getReaders(CardReaderLib lib) { return lib.readers; }
    public static ArrayList<ListItem> getReaderItems(CardReaderLib lib) { return lib.readerItems; }
    public static ArrayAdapter<ListItem> getReaderAdapter(CardReaderLib lib) { return lib.readerAdapter; }
    public static void setReaderAdapter(CardReaderLib lib, ArrayAdapter<ListItem> adapter) { lib.readerAdapter = adapter; }
    public static AlertDialog getDialog(CardReaderLib lib) { return lib.dialog; }
    public static void setDialog(CardReaderLib lib, AlertDialog dialog) { lib.dialog = dialog; }
    public static Handler getHandler(CardReaderLib lib) { return lib.handler; }
    public static Runnable getCancelTask(CardReaderLib lib) { return lib.cancelTask; }
    public static Runnable getPendingTask(CardReaderLib lib) { return lib.pendingTask; }
    public static void setPendingTask(CardReaderLib lib, Runnable task) { lib.pendingTask = task; }
    public static Runnable getStopScanTask(CardReaderLib lib) { return lib.stopScanTask; }
    public static BluetoothTerminalManager getTerminalManager(CardReaderLib lib) { return lib.terminalManager; }
    public static TextView getStatusText(CardReaderLib lib) { return lib.statusText; }
    public static void setStatusText(CardReaderLib lib, TextView view) { lib.statusText = view; }
    public static ProgressBar getProgressBar(CardReaderLib lib) { return lib.progressBar; }
    public static void setProgressBar(CardReaderLib lib, ProgressBar bar) { lib.progressBar = bar; }
    public static TextView getRetryView(CardReaderLib lib) { return lib.retryView; }
    public static void setRetryView(CardReaderLib lib, TextView view) { lib.retryView = view; }
    public static boolean getShowDialog(CardReaderLib lib) { return lib.showDialog; }
    public static boolean getStopOnFirst(CardReaderLib lib) { return lib.stopOnFirst; }
    public static boolean getFoundReader(CardReaderLib lib) { return lib.foundReader; }
    public static void setFoundReader(CardReaderLib lib, boolean found) { lib.foundReader = found; }
    public static void setDiscoveryIdle(CardReaderLib lib, boolean idle) { lib.discoveryIdle = idle; }
    public static void setSuppressList(CardReaderLib lib, boolean suppress) { lib.suppressList = suppress; }
    public static void setReaderFilter(CardReaderLib lib, String filter) { lib.readerFilter = filter; }
    public static ArrayList<BluetoothDevice> getBluetoothDevices(CardReaderLib lib) { return lib.bluetoothDevices; }
    public static ArrayList<CardTerminal> getCardTerminals(CardReaderLib lib) { return lib.cardTerminals; }
    public static String getLibType(CardReaderLib lib) { return lib.libType; }
    public static String getLibKey(CardReaderLib lib) { return lib.libKey; }
    public static ReaderCallback getCallback(CardReaderLib lib) { return lib.callback; }
    public static int getScanFlags(CardReaderLib lib) { return lib.scanFlags; }
    public static void setOpened(CardReaderLib lib, boolean opened) { lib.opened = opened; }
    public static void setBluetoothAdapter(CardReaderLib lib, BluetoothAdapter adapter) { lib.bluetoothAdapter = adapter; }
    public static boolean isDiscoveryRunning(CardReaderLib lib) { return lib.discoveryRunning; }
    public static void setDiscoveryRunning(CardReaderLib lib, boolean running) { lib.discoveryRunning = running; }
    public static boolean isCancelPending(CardReaderLib lib) { return lib.cancelPending; }
    public static void setCancelPending(CardReaderLib lib, boolean pending) { lib.cancelPending = pending; }
    public static BroadcastReceiver getReceiver(CardReaderLib lib) { return lib.scanReceiver; }
    public static void reportReaders(CardReaderLib lib) { lib.reportReaders(); }
    public static void stopDiscoveryOf(CardReaderLib lib) { lib.stopDiscovery(); }
    public static void refreshReaders(CardReaderLib lib) { lib.refreshUsbReaders(); }
    public static boolean invokeIsLocationEnabled(CardReaderLib lib) { return lib.isLocationEnabled(); }
    public static int invokeStartScan(CardReaderLib lib, int flags) { return lib.startScan(flags); }
    public static int closeActiveReader(CardReaderLib lib) { return lib.closeActiveDevice(); }
    public static boolean hasBondedReader(CardReaderLib lib, String name) { return lib.hasBondedName(name); }
}
