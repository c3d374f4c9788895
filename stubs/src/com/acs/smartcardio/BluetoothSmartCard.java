/*
 * Stand-in for the ACS Bluetooth smart-card SDK's BluetoothSmartCard, which is not served here: the
 * per-process entry point handing out the stand-in BluetoothTerminalManager and a TerminalFactory.
 */
package com.acs.smartcardio;

import android.content.Context;

import javax.smartcardio.TerminalFactory;

public final class BluetoothSmartCard {
    private static BluetoothSmartCard instance;

    private final BluetoothTerminalManager manager = new BluetoothTerminalManager();

    private BluetoothSmartCard() { }

    /** The one instance; context is not used. */
    public static synchronized BluetoothSmartCard getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothSmartCard();
        }
        return instance;
    }

    public BluetoothTerminalManager getManager() { return manager; }

    /**
     * The JDK's default factory (PC/SC, or one without terminals when PC/SC is unavailable); the
     * stand-in terminals come only from BluetoothTerminalManager's scan.
     */
    public TerminalFactory getFactory() { return TerminalFactory.getDefault(); }
}
