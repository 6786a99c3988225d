package ca.fenlenia.medlib.stubs;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;

/**
 * Stand-in for the Polar heart-rate monitor, for the tests and under Robolectric; not the device.
 * A serial-port device that sends one packet per heart rate it is given: FE, the length 8, the
 * check byte 255 - 8, a sequence number counting 0 to 15, a status byte with bit 0x10 (good skin
 * contact) set unless it is told the contact is poor, the heart rate and two zero bytes. It serves
 * BtHealthDevice's raw reads too.
 */
public class PolarHeartMonitorStandIn extends SerialDeviceStandIn {
	private int sequence = 0;
	private volatile boolean poorContact = false;

	public PolarHeartMonitorStandIn(BluetoothDevice device) throws IOException {
		super(device);
		streaming = true;
		start();
	}

	public void setPoorContact(boolean poor) {
		poorContact = poor;
	}

	public void sendHeartRate(int rate) {
		sendRaw(new byte[] { (byte) 0xFE, 8, (byte) 0xF7, (byte) sequence,
				(byte) (poorContact ? 0 : 0x10), (byte) rate, 0, 0 });
		sequence = (sequence + 1) % 16;
	}

	@Override
	protected void received(byte[] bytes, int count) {
		// the monitor only sends
	}
}
