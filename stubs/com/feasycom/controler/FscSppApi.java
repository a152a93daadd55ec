// Stand-in for the Feasycom SPP SDK (not served here): the SPP interface, with the members that
// DeviceConnectManager forwards.
package com.feasycom.controler;

import com.feasycom.bean.BluetoothDeviceWrapper;
import com.feasycom.bean.DfuFileInfo;
import com.feasycom.bean.QuickConnectionParam;

import java.util.Set;

public interface FscSppApi {
    boolean initialize();

    void setCallbacks(FscSppCallbacks callbacks);

    boolean isBtEnabled();

    void startScan(int time);

    void stopScan();

    boolean connect(String address);

    boolean connect(String address, String pin);

    boolean send(byte[] bytes);

    boolean sendFile(String filePath);

    boolean disconnect(String address);

    void disconnect();

    boolean clearDevice(BluetoothDeviceWrapper deviceWrapper);

    boolean isConnected();

    boolean isConnected(String address);

    void stopSend();

    boolean startOTA(byte[] bytes, boolean reset);

    DfuFileInfo checkDfuFile(byte[] bytes);

    boolean setSendInterval(int time);

    void sendATCommand(Set<String> command);

    boolean smartLink(QuickConnectionParam quickConnectionParam);
}
