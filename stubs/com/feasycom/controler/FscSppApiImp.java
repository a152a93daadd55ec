// Stand-in for the Feasycom SPP SDK (not served here): a small SPP link of its own over
// android.bluetooth, an RFCOMM socket to the serial-port UUID, one link at a time. Callbacks come
// on the main thread. There is no module firmware behind it, so the OTA, AT-command and
// smart-link members do nothing and answer false.
package com.feasycom.controler;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.feasycom.bean.BluetoothDeviceWrapper;
import com.feasycom.bean.DfuFileInfo;
import com.feasycom.bean.QuickConnectionParam;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class FscSppApiImp implements FscSppApi {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static FscSppApiImp sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mAdapter;
    private FscSppCallbacks mCallbacks;
    // The link: its socket and device from connect() until it closes; up once the socket connected.
    private BluetoothSocket mSocket;
    private BluetoothDevice mDevice;
    private volatile boolean mLinkUp;

    private FscSppApiImp(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized FscSppApiImp getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FscSppApiImp(context);
        }
        return sInstance;
    }

    @Override
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
        return mAdapter != null;
    }

    @Override
    public void setCallbacks(FscSppCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public boolean isBtEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    /**
     * Discovery runs until stopScan(); time is not used.
     */
    @Override
    public void startScan(int time) {
        if (mAdapter != null) {
            mAdapter.startDiscovery();
        }
    }

    @Override
    public void stopScan() {
        if (mAdapter != null) {
            mAdapter.cancelDiscovery();
        }
    }

    /**
     * Opens the link on a worker thread: sppConnected once the socket is up, then packetReceived
     * for each read until the stream ends, then sppDisconnected. False when a link is already
     * open, Bluetooth is off or the address is not valid.
     */
    @Override
    public synchronized boolean connect(String address) {
        if (mSocket != null || !isBtEnabled() || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            return false;
        }
        mSocket = socket;
        mDevice = device;
        new Thread(() -> readLink(socket, device), "spp-" + address).start();
        return true;
    }

    private void readLink(BluetoothSocket socket, BluetoothDevice device) {
        try {
            socket.connect();
            InputStream input = socket.getInputStream();
            synchronized (this) {
                if (mSocket != socket) {
                    return;
                }
                mLinkUp = true;
            }
            post(() -> mCallbacks.sppConnected(device));
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) > 0) {
                byte[] data = Arrays.copyOf(buffer, count);
                StringBuilder hex = new StringBuilder();
                for (byte b : data) {
                    hex.append(String.format("%02X", b));
                }
                post(() -> mCallbacks.packetReceived(data, new String(data), hex.toString()));
            }
        } catch (IOException e) {
            // the link failed or was closed
        }
        closeLink(socket);
    }

    /**
     * Closes the given link if it is still the current one, and reports it once.
     */
    private synchronized boolean closeLink(BluetoothSocket socket) {
        if (socket == null || mSocket != socket) {
            return false;
        }
        BluetoothDevice device = mDevice;
        mSocket = null;
        mDevice = null;
        mLinkUp = false;
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
        post(() -> mCallbacks.sppDisconnected(device));
        return true;
    }

    private void post(Runnable callback) {
        mMainHandler.post(() -> {
            if (mCallbacks != null) {
                callback.run();
            }
        });
    }

    /**
     * Pairing is left to the system, so the pin is not used.
     */
    @Override
    public boolean connect(String address, String pin) {
        return connect(address);
    }

    @Override
    public boolean send(byte[] bytes) {
        BluetoothSocket socket = mSocket;
        if (!mLinkUp || socket == null || bytes == null) {
            return false;
        }
        try {
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean sendFile(String filePath) {
        try {
            return send(Files.readAllBytes(Paths.get(filePath)));
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public synchronized boolean disconnect(String address) {
        return mDevice != null && mDevice.getAddress().equals(address) && closeLink(mSocket);
    }

    @Override
    public synchronized void disconnect() {
        closeLink(mSocket);
    }

    @Override
    public boolean clearDevice(BluetoothDeviceWrapper deviceWrapper) {
        return false;
    }

    @Override
    public boolean isConnected() {
        return mLinkUp;
    }

    @Override
    public synchronized boolean isConnected(String address) {
        return mLinkUp && mDevice != null && mDevice.getAddress().equals(address);
    }

    /**
     * send() writes at once, so nothing is left to stop.
     */
    @Override
    public void stopSend() {
    }

    @Override
    public boolean startOTA(byte[] bytes, boolean reset) {
        return false;
    }

    @Override
    public DfuFileInfo checkDfuFile(byte[] bytes) {
        return new DfuFileInfo();
    }

    @Override
    public boolean setSendInterval(int time) {
        return false;
    }

    @Override
    public void sendATCommand(Set<String> command) {
    }

    @Override
    public boolean smartLink(QuickConnectionParam quickConnectionParam) {
        return false;
    }
}
