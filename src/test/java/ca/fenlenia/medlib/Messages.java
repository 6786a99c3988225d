package ca.fenlenia.medlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.format.Time;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The caller's side of the tests: a Handler on its own thread that keeps a copy of each Message. */
class Messages {
	static class Msg {
		final int what;
		final int arg1;
		final Object obj;
		final long at = System.currentTimeMillis();

		Msg(Message m) {
			what = m.what;
			arg1 = m.arg1;
			obj = m.obj;
		}
	}

	private static final long WAIT = 8000;
	private final List<Msg> got = new ArrayList<>();
	final Handler handler;

	Messages() {
		HandlerThread thread = new HandlerThread("caller");
		thread.start();
		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message m) {
				synchronized (Messages.this) {
					got.add(new Msg(m));
					Messages.this.notifyAll();
				}
			}
		};
	}

	static BluetoothDevice device() {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
	}

	/** Robolectric's clock read the way the library reads it. */
	static String now(String format) {
		Time now = new Time();
		now.setToNow();
		return now.format(format);
	}

	/** Takes the first message with this what, waiting for it if need be. */
	synchronized Msg take(int what) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT;
		while (true) {
			for (Iterator<Msg> it = got.iterator(); it.hasNext();) {
				Msg m = it.next();
				if (m.what == what) {
					it.remove();
					return m;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new AssertionError("no message " + what);
			}
			wait(left);
		}
	}

	/** Waits this long, then tells whether a message with this what is there. */
	synchronized boolean cameWithin(int what, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
			wait(left);
		}
		return got.stream().anyMatch(m -> m.what == what);
	}

	/** Waits until the library has logged a line under tag that starts with text. */
	static void logged(String tag, String text) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT;
		while (ShadowLog.getLogsForTag(tag).stream().noneMatch(l -> l.msg.startsWith(text))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not logged: " + text);
			}
			Thread.sleep(20);
		}
	}
}
