package ca.fenlenia.medlib.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import static org.robolectric.Shadows.shadowOf;

import ca.fenlenia.medlib.BtHealthDevice;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.LocalDateTime;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in plumbing, not a device: what the device stand-ins in this folder share. Under
 * Robolectric every RFCOMM socket is the same one, so a stand-in takes it before the library
 * connects. From one long-lived thread it reads what the library writes, answers it, and sends its
 * data. When that thread ends (switchOff, or the library closed the socket) the library's reads
 * fail, as they do when a real device goes away.
 */
public abstract class SerialDeviceStandIn {
	protected final BluetoothSocket socket;
	private final PipedInputStream fromLibrary;
	private final PipedOutputStream toLibrary;
	private final Queue<byte[]> replies = new ConcurrentLinkedQueue<>();
	private final Queue<byte[]> data = new ConcurrentLinkedQueue<>();
	private final Thread thread = new Thread(this::run, getClass().getSimpleName());
	private volatile boolean on = true;
	private volatile boolean offAfterReplies = false;
	/** Data is held back until the device is told to send it. */
	protected volatile boolean streaming = false;
	private volatile LocalDateTime clockSetTo = LocalDateTime.of(2026, 1, 1, 12, 0, 10);
	private volatile long clockSetAt = System.currentTimeMillis();

	protected SerialDeviceStandIn(BluetoothDevice device) throws IOException {
		socket = device.createRfcommSocketToServiceRecord(UUID.fromString(BtHealthDevice.UUID_GENERAL));
		fromLibrary = shadowOf(socket).getOutputStreamSink();
		toLibrary = shadowOf(socket).getInputStreamFeeder();
	}

	/** Subclass constructors call this last. */
	protected void start() {
		thread.setDaemon(true);
		thread.start();
	}

	/** Switches the device off: its thread ends, and the library's readers see it gone. */
	public void switchOff() throws InterruptedException {
		on = false;
		thread.join();
	}

	/** Sends these bytes as data, as they are; a test uses it for packets the device would not make. */
	public void sendRaw(byte[] bytes) {
		data.add(bytes);
	}

	public BluetoothSocket getSocket() {
		return socket;
	}

	public LocalDateTime clock() {
		return clockSetTo.plusNanos((System.currentTimeMillis() - clockSetAt) * 1000000L);
	}

	public void setClock(LocalDateTime time) {
		clockSetAt = System.currentTimeMillis();
		clockSetTo = time;
	}

	/** The low eight bits of the sum of the first count bytes: the devices' checksum. */
	protected static byte checksum(byte[] frame, int count) {
		int sum = 0;
		for (int i = 0; i < count; i++) {
			sum += frame[i];
		}
		return (byte) sum;
	}

	/** Handles bytes that the library wrote; called on the device's thread. */
	protected abstract void received(byte[] bytes, int count);

	/** Milliseconds between two pieces of data. */
	protected int dataGap() {
		return 50;
	}

	protected void reply(byte[] bytes) {
		replies.add(bytes);
	}

	/** Sends this reply, then goes silent for good. */
	protected void lastReply(byte[] bytes) {
		replies.add(bytes);
		offAfterReplies = true;
	}

	private void run() {
		boolean wasConnected = false;
		try {
			while (on && !(offAfterReplies && replies.isEmpty())) {
				if (socket.isConnected()) {
					wasConnected = true;
				} else if (wasConnected) {
					break; // the library closed the socket
				}
				// available() first: a read fails each time one of the library's writers has ended.
				int waiting = fromLibrary.available();
				if (waiting > 0) {
					byte[] got = new byte[waiting];
					received(got, fromLibrary.read(got));
				} else if (!sendNext()) {
					Thread.sleep(5);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the device is gone
		}
	}

	private boolean sendNext() throws InterruptedException {
		Queue<byte[]> from = !replies.isEmpty() ? replies : streaming ? data : null;
		if (from == null || from.isEmpty()) {
			return false;
		}
		try {
			toLibrary.write(from.peek());
			toLibrary.flush(); // wakes a reader now, not at its next one-second check
		} catch (IOException noReaderNow) {
			// The library's last reader has ended and the next has not started: try again later.
			return false;
		}
		from.remove();
		if (from == data) {
			Thread.sleep(dataGap());
		}
		return true;
	}
}
