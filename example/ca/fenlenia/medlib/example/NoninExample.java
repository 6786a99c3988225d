package ca.fenlenia.medlib.example;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import ca.fenlenia.medlib.NoninOximeter;
import ca.fenlenia.medlib.stubs.NoninOximeterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example: what an app does with the Nonin oximeter. Robolectric stands in for the phone, and
 * NoninOximeterStandIn for the oximeter. It asserts nothing and is not one of the tests; run it with
 * mvn -B -q test -Dtest=NoninExample
 */
@RunWith(RobolectricTestRunner.class)
public class NoninExample {
	/**
	 * Counted down once, by the third reading or by a give-up code; run() waits on it for at most
	 * 30 seconds.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	private NoninOximeterStandIn standIn;
	private NoninOximeter oximeter;
	/**
	 * Counts NONIN_GET_DATA messages; it is touched only from handle() on the app thread.
	 */
	private int readings = 0;

	private void handle(Message msg) {
		switch (msg.what) {
		case NoninOximeter.CONNECTED_BT:
			System.out.println("connected; asking for format 13");
			oximeter.setData13();
			break;
		case NoninOximeter.NONIN_SET_FORMAT_13:
			System.out.println("format 13 set; reading");
			oximeter.getData();
			// what the person's finger gives the oximeter
			standIn.sendReading(LocalDateTime.of(2026, 12, 16, 9, 30, 0), 97, 72, 0, 0);
			standIn.sendReading(LocalDateTime.of(2026, 12, 16, 9, 30, 1), 96, 74, 0, 0);
			standIn.sendReading(LocalDateTime.of(2026, 12, 16, 9, 30, 2), 98, 71, 0, 0);
			break;
		case NoninOximeter.NONIN_GET_DATA:
			NoninOximeter.NoninData data = (NoninOximeter.NoninData) msg.obj;
			System.out.println("SpO2 " + data.getSpO2() + "%, pulse " + data.getPulse() + " at "
					+ data.getTimeStamp());
			// The pre-increment makes the third reading end the session (1, 2, then 3 == 3); any
			// reading after that is only printed.
			if (++readings == 3) {
				oximeter.stopData();
				oximeter.disconnect();
				System.out.println("stopped and disconnected");
				done.countDown();
			}
			break;
		// Each of these codes ends the run early through the latch, without calling disconnect.
		case NoninOximeter.CANNOT_CONNECT_BT:
		case NoninOximeter.NONIN_FORMAT_NOT_CHANGED:
		case NoninOximeter.NO_RESPONSE:
			System.out.println("gave up on message " + msg.what);
			done.countDown();
			break;
		default:
			break;
		}
	}

	@Test
	public void run() throws Exception {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		standIn = new NoninOximeterStandIn(device, "501234567", "3150");
		HandlerThread app = new HandlerThread("app");
		app.start();
		// Every message is handled on the app thread, so handle() and the oximeter calls it makes
		// never run on the test thread blocked in await.
		Handler handler = new Handler(app.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handle(msg);
			}
		};
		oximeter = new NoninOximeter(device, handler);
		oximeter.connect();
		done.await(30, TimeUnit.SECONDS);
		standIn.switchOff();
	}
}
