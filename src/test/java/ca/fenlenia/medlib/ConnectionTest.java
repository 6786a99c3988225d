/*
 * Checks connect() for the four device classes against Robolectric's Bluetooth. The tests check
 * that success and failure are posted to the caller's Handler with the BluetoothDevice as obj, and
 * that a device with no sockets gives one failure and no uncaught exception on any thread. They
 * also check that setWait holds back the connect. Each test collects replies in a Messages
 * instance and takes them by code, so the order in which the classes reply does not matter.
 */
package ca.fenlenia.medlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** connect() of each device class. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	private final Messages messages = new Messages();
	private final BluetoothDevice device = Messages.device();

	@Test
	public void connectPostsTheCallersCodeWithTheDevice() throws Exception {
		// The first int of each connect call is the code that the loop below takes back with the
		// device.
		new BtHealthDevice(device, messages.handler).connect(1, 2, BtHealthDevice.UUID_GENERAL);
		new EmotionEcg(device, messages.handler).connect(3, 4);
		new ForaBpGlucose(device, messages.handler).connect(5, 6, ForaBpGlucose.UUID_GENERAL);
		new NoninOximeter(device, messages.handler).connect(7, 8);
		// take removes the first message with that code and waits up to eight seconds, so each
		// code must arrive within that time.
		for (int code : new int[] { 1, 3, 5, 7 }) {
			assertSame(device, messages.take(code).obj);
		}
	}

	@Test
	public void unreachableDevicePostsCannotConnect() throws Exception {
		// Making and closing one socket first is what this test counts on to make every connect
		// below fail.
		device.createRfcommSocketToServiceRecord(UUID.fromString(BtHealthDevice.UUID_GENERAL)).close();
		new BtHealthDevice(device, messages.handler).connect();
		new EmotionEcg(device, messages.handler).connect();
		new ForaBpGlucose(device, messages.handler).connect();
		new NoninOximeter(device, messages.handler).connect();
		// BtHealthDevice and NoninOximeter share the code 5559.
		for (int code : new int[] { BtHealthDevice.CANNOT_CONNECT_BT, NoninOximeter.CANNOT_CONNECT_BT,
				EmotionEcg.CANNOT_CONNECT_BT, ForaBpGlucose.CANNOT_CONNECT_BT }) {
			// Because two classes share one code, the loop takes it twice and so needs both of
			// their failure messages.
			assertSame(device, messages.take(code).obj);
		}
	}

	/** A device that no socket can be made for. */
	@Implements(BluetoothDevice.class)
	public static class ShadowDeviceWithoutSockets extends ShadowBluetoothDevice {
		/**
		 * Every socket request throws, so each connect fails before any socket exists.
		 */
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			throw new IOException("no socket");
		}
	}

	@Test
	@Config(shadows = ShadowDeviceWithoutSockets.class)
	public void noSocketIsReportedOnceAndNoThreadFails() throws Exception {
		// A CopyOnWriteArrayList because the handler adds from whichever thread fails, while the
		// test thread reads it.
		List<Throwable> failed = new CopyOnWriteArrayList<>();
		// The default handler is swapped so that a failure on a library thread is recorded rather
		// than lost; finally puts the old one back for later tests.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failed.add(e));
		try {
			new EmotionEcg(device, messages.handler).connect();
			new NoninOximeter(device, messages.handler).connect();
			messages.take(EmotionEcg.CANNOT_CONNECT_BT);
			messages.take(NoninOximeter.CANNOT_CONNECT_BT);
			// The first failure was already taken, so a second ECG failure within another half
			// second would show up here.
			assertFalse(messages.cameWithin(EmotionEcg.CANNOT_CONNECT_BT, 500));
			assertEquals(Collections.emptyList(), failed);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void setWaitDelaysTheConnect() throws Exception {
		BtHealthDevice generic = new BtHealthDevice(device, messages.handler);
		EmotionEcg ecg = new EmotionEcg(device, messages.handler);
		ForaBpGlucose fora = new ForaBpGlucose(device, messages.handler);
		NoninOximeter nonin = new NoninOximeter(device, messages.handler);
		// Each start is measured from one time taken before all four connects, so each code's
		// Msg.at must be at least 400 ms after it.
		generic.setWait(400);
		ecg.setWait(400);
		fora.setWait(400);
		nonin.setWait(400);
		long start = System.currentTimeMillis();
		generic.connect(1);
		ecg.connect(2);
		fora.connect(3);
		nonin.connect(4);
		for (int code = 1; code <= 4; code++) {
			assertTrue("device " + code, messages.take(code).at - start >= 400);
		}
	}
}
