/*
 * Stand-in for the Feitian reader SDK's FTException, which is not served here: the failure of a
 * stand-in FTReader call, carrying a message. It is unchecked because valrebex.BluetoothReader
 * catches it around readerGetUID and readerGetSerialNumber in some methods and calls the same
 * members without a try or throws clause in others (and calls readerOpen from a constructor).
 */
package com.ftsafe.readerScheme;

public class FTException extends RuntimeException {
    public FTException(String message) {
        super(message);
    }
}
