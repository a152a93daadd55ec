// Stand-in for the Feasycom SPP SDK (not served here): empty callbacks to override.
package com.feasycom.controler;

import android.bluetooth.BluetoothDevice;

public class FscSppCallbacksImp implements FscSppCallbacks {
    @Override
    public void sppConnected(BluetoothDevice device) {
    }

    @Override
    public void sppDisconnected(BluetoothDevice device) {
    }

    @Override
    public void packetReceived(byte[] data, String text, String hex) {
    }
}
