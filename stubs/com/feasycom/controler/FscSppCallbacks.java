// Stand-in for the Feasycom SPP SDK (not served here): what an SPP link reports, on the main thread.
package com.feasycom.controler;

import android.bluetooth.BluetoothDevice;

public interface FscSppCallbacks {
    void sppConnected(BluetoothDevice device);

    void sppDisconnected(BluetoothDevice device);

    /**
     * One read of the link: the bytes, the same bytes as text, and as upper-case hex.
     */
    void packetReceived(byte[] data, String text, String hex);
}
