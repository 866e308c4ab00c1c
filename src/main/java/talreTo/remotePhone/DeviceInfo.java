/*
 * Describes the remote end of a connection, built either from a Bluetooth device or from a socket
 * address with an optional host name supplied by the peer. Display name and address come from
 * whichever source was given, and Bluetooth takes precedence. Two TCP peers are equal when their
 * resolved host names match. hashCode hashes that same host name, so equals and hashCode agree
 * when entries are kept in sets or maps.
 */
package talreTo.remotePhone;

import android.bluetooth.BluetoothDevice;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

class DeviceInfo {
    private BluetoothDevice bluetoothDevice;
    private SocketAddress socketAddress;
    private String hostName;

    public DeviceInfo(BluetoothDevice device) {
	bluetoothDevice = device;
    }

    public DeviceInfo(SocketAddress socketAddress, String hostName) {
	this.socketAddress = socketAddress;
	this.hostName = hostName;
    }

    /**
     * Returns the Bluetooth name if there is one, else the peer-supplied host name, else the
     * textual IP, and null for a socket address that is not an InetSocketAddress.
     */
    public String getDisplayName() {
	if (bluetoothDevice != null) {
	    return bluetoothDevice.getName();
	}

	if (socketAddress instanceof InetSocketAddress) {
	    if (hostName != null) {
		return hostName;
	    }
	    InetSocketAddress addr = (InetSocketAddress) socketAddress;
	    return addr.getAddress().getHostAddress();
	}

	return null;
    }

    public String getAddress() {
	if (bluetoothDevice != null) {
	    return bluetoothDevice.getAddress();
	}

	if (socketAddress instanceof InetSocketAddress) {
	    InetSocketAddress addr = (InetSocketAddress) socketAddress;
	    return addr.getAddress().getHostAddress();
	}

	return null;
    }

    public boolean isBluetooth() {
	return bluetoothDevice != null;
    }

    @Override
    public boolean equals(Object obj) {
	boolean b = false;

	if (obj instanceof DeviceInfo) {
	    DeviceInfo other = (DeviceInfo) obj;
	    // The socket comparison applies only when both sides carry an address; a TCP entry
	    // compared with a Bluetooth one falls to the else branch and is unequal.
	    if (socketAddress != null && other.socketAddress != null) {
		if (socketAddress instanceof InetSocketAddress &&
			other.socketAddress instanceof InetSocketAddress) {
		    InetSocketAddress r1 = (InetSocketAddress) socketAddress;
		    InetSocketAddress r2 = (InetSocketAddress) other.socketAddress;
		    b = r1.getAddress().getHostName().equals(r2.getAddress()
			    .getHostName());
		}
	    } else {
		if (bluetoothDevice != null && other.bluetoothDevice != null) {
		    b = bluetoothDevice.equals(other.bluetoothDevice);
		}
	    }
	}

	return b;
    }

    @Override
    public int hashCode() {
	if (socketAddress instanceof InetSocketAddress) {
	    return ((InetSocketAddress) socketAddress).getAddress().getHostName().hashCode();
	}
	return bluetoothDevice != null ? bluetoothDevice.hashCode() : 0;
    }
}
