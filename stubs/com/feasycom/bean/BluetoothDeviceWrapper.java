// Stand-in for the Feasycom SPP SDK's BluetoothDeviceWrapper (not served here): this project only passes it through.
package com.feasycom.bean;

public class BluetoothDeviceWrapper {
}
