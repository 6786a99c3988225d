/*
 * Feeds heart-rate packets from PolarHeartMonitorStandIn to BtHealthDevice, which posts raw reads,
 * and to PolarHeartMonitor, which posts parsed pulses. connected() connects, waits for
 * CONNECTED_BT and starts reading. Tests check the raw bytes of a read, reading a socket handed
 * over without connect, and that nothing starts without a socket. They also check that stopping,
 * disconnecting or the monitor going away ends reading, and how PolarHeartMonitor handles poor
 * contact and bad packets.
 */
package ca.fenlenia.medlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothSocket;

import ca.fenlenia.medlib.stubs.PolarHeartMonitorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** BtHealthDevice's raw reads and PolarHeartMonitor's heart rates, from the monitor's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PolarHeartMonitorTest {
	private final Messages messages = new Messages();
	private PolarHeartMonitorStandIn monitor;

	@Before
	public void switchOn() throws Exception {
		monitor = new PolarHeartMonitorStandIn(Messages.device());
	}

	@After
	public void switchOff() throws Exception {
		monitor.switchOff();
	}

	/**
	 * Generic, so the Polar tests get their subclass back with reading already started.
	 */
	private <T extends BtHealthDevice> T connected(T device) throws InterruptedException {
		device.connect();
		messages.take(BtHealthDevice.CONNECTED_BT);
		device.getData();
		return device;
	}

	private PolarHeartMonitor polar() throws InterruptedException {
		return connected(new PolarHeartMonitor(Messages.device(), messages.handler));
	}

	/**
	 * Takes the next POLAR_GET_DATA and returns only its pulse.
	 */
	private int nextPulse() throws InterruptedException {
		return ((PolarHeartMonitor.PolarData) messages.take(PolarHeartMonitor.POLAR_GET_DATA).obj).getPulse();
	}

	@Test
	public void rawReadsArePostedUntilTheDeviceGoes() throws Exception {
		connected(new BtHealthDevice(Messages.device(), messages.handler));
		monitor.sendHeartRate(75);
		Messages.Msg read = messages.take(BtHealthDevice.GET_DATA);
		monitor.sendHeartRate(76);
		messages.take(BtHealthDevice.GET_DATA); // the next read leaves this one's bytes as they were
		// arg1 is the byte count, while obj is the read buffer, which may be longer, so only its
		// first eight bytes are compared.
		assertEquals(8, read.arg1);
		byte[] expected = { (byte) 0xFE, 8, (byte) 0xF7, 0, 0x10, 75, 0, 0 };
		assertArrayEquals(expected, Arrays.copyOf((byte[]) read.obj, 8));
		monitor.switchOff();
		messages.take(BtHealthDevice.STOP_DATA);
	}

	@Test
	public void getDataReadsASocketGivenWithoutConnectAndDisconnectClosesIt() throws Exception {
		BtHealthDevice device = new BtHealthDevice(Messages.device(), messages.handler);
		BluetoothSocket socket = monitor.getSocket();
		socket.connect();
		// Handing over a connected socket with setBtSocket lets getData read without connect().
		device.setBtSocket(socket);
		device.getData();
		monitor.sendHeartRate(80);
		assertEquals(8, messages.take(BtHealthDevice.GET_DATA).arg1);
		device.disconnect();
		assertFalse(socket.isConnected());
	}

	@Test
	public void getDataWithNoSocketStartsNothing() throws Exception {
		new BtHealthDevice(Messages.device(), messages.handler).getData();
		Messages.logged("BtHealthDevice", "Socket is null");
		monitor.sendHeartRate(70);
		// Without a socket getData only logs, so half a second passes with no GET_DATA even though
		// a rate was sent.
		assertFalse(messages.cameWithin(BtHealthDevice.GET_DATA, 500));
	}

	@Test
	public void stopDataEndsTheReading() throws Exception {
		BtHealthDevice generic = connected(new BtHealthDevice(Messages.device(), messages.handler));
		monitor.sendHeartRate(70);
		messages.take(BtHealthDevice.GET_DATA);
		generic.stopData();
		// A reader sees the flag before its next read, or once that read returns.
		monitor.sendHeartRate(71);
		Thread.sleep(300);
		PolarHeartMonitor polar = new PolarHeartMonitor(Messages.device(), messages.handler);
		polar.setBtSocket(monitor.getSocket());
		polar.getData();
		monitor.sendHeartRate(72);
		monitor.sendHeartRate(73);
		nextPulse();
		polar.stopData();
		monitor.sendHeartRate(74);
		Thread.sleep(500);
		monitor.switchOff();
		// After both stops, switching off must post neither stop code within four seconds.
		assertFalse(messages.cameWithin(PolarHeartMonitor.POLAR_STOP_DATA, 4000));
		assertFalse(messages.cameWithin(BtHealthDevice.STOP_DATA, 0));
	}

	@Test
	public void heartRatesArePostedAsEachNextPacketStarts() throws Exception {
		polar();
		monitor.sendHeartRate(75);
		// Each pulse is posted only when the next packet starts: 75 appears once 200 is sent, and
		// 200 once 60 is sent.
		monitor.sendHeartRate(200);
		assertEquals(75, nextPulse());
		monitor.sendHeartRate(60);
		assertEquals(200, nextPulse());
		assertFalse(messages.cameWithin(PolarHeartMonitor.POLAR_SENSOR_INACCURATE, 0));
	}

	@Test
	public void poorContactIsReportedWithTheRate() throws Exception {
		polar();
		// With poor contact the first rate is still posted, along with a POLAR_SENSOR_INACCURATE.
		monitor.setPoorContact(true);
		monitor.sendHeartRate(70);
		monitor.sendHeartRate(71);
		messages.take(PolarHeartMonitor.POLAR_SENSOR_INACCURATE);
		assertEquals(70, nextPulse());
	}

	@Test
	public void packetsWithAWrongCheckByteOrSequenceAreDropped() throws Exception {
		polar();
		// Next to the good packet FE 08 F7 00 10, these have F6 in the third byte or 16 in the
		// fourth; both are dropped, so 72 is the first pulse posted.
		monitor.sendRaw(new byte[] { (byte) 0xFE, 8, (byte) 0xF6, 0, 0x10, 90, 0, 0 });
		monitor.sendRaw(new byte[] { (byte) 0xFE, 8, (byte) 0xF7, 16, 0x10, 91, 0, 0 });
		monitor.sendHeartRate(72);
		monitor.sendHeartRate(73);
		assertEquals(72, nextPulse());
	}

	@Test
	public void theMonitorGoingAwayAndDisconnectStopTheReading() throws Exception {
		PolarHeartMonitor polar = polar();
		monitor.sendHeartRate(70);
		monitor.sendHeartRate(71);
		nextPulse();
		// Switching off after a pulse posts POLAR_STOP_DATA, and disconnect afterwards still
		// closes the socket.
		monitor.switchOff();
		messages.take(PolarHeartMonitor.POLAR_STOP_DATA);
		polar.disconnect();
		assertFalse(monitor.getSocket().isConnected());
	}
}
