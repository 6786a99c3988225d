package ca.fenlenia.medlib.stubs;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Fora blood-pressure and glucose meter, for the tests and under Robolectric; not
 * the device. It answers each 8-byte request 51 CMD b2 b3 b4 b5 A3 CHK with an 8-byte reply that
 * carries the same checksum (the low eight bits of the sum of bytes 0-6): its serial number
 * (0x28 the first half, 0x27 the second, each from byte 5 down to 2), project code (0x22, bytes 5
 * and 4), clock (0x23; 0x33 sets it), the count of stored readings (0x2B, low byte first), a
 * reading's time (0x25; bit 7 of byte 4 marks blood pressure) and values (0x26), clearing (0x52)
 * and switching off (0x50: it answers, then goes silent). Times are packed as the meter does: byte
 * 2 the month's low three bits and the day, byte 3 the year after 2000 and the month's high bit,
 * byte 4 the minute, byte 5 the hour.
 */
public class ForaBpGlucoseStandIn extends SerialDeviceStandIn {
	private final byte[] serial;
	private final byte[] project;
	/** A stored reading: systolic, diastolic and pulse, or the glucose value alone. */
	private record Reading(LocalDateTime time, boolean bloodPressure, int... values) {
	}

	/** Index 0 is the latest reading. */
	private final List<Reading> readings = new CopyOnWriteArrayList<>();
	private volatile boolean corruptNext = false;

	public ForaBpGlucoseStandIn(BluetoothDevice device, byte[] serial, byte[] project)
			throws IOException {
		super(device);
		this.serial = serial;
		this.project = project;
		start();
	}

	public void storeBloodPressure(LocalDateTime time, int systolic, int diastolic, int pulse) {
		readings.add(0, new Reading(time, true, systolic, diastolic, pulse));
	}

	public void storeGlucose(LocalDateTime time, int glucose) {
		readings.add(0, new Reading(time, false, glucose));
	}

	public int storedCount() {
		return readings.size();
	}

	/** The next reply carries a wrong checksum. */
	public void corruptNextReply() {
		corruptNext = true;
	}

	@Override
	protected void received(byte[] bytes, int count) {
		for (int i = 0; i + 8 <= count; i += 8) {
			answer(bytes, i);
		}
	}

	private void answer(byte[] req, int at) {
		int command = req[at + 1] & 0xFF;
		int index = (req[at + 2] & 0xFF) + 256 * (req[at + 3] & 0xFF);
		byte[] r = { 0x51, (byte) command, 0, 0, 0, 0, (byte) 0xA5, 0 };
		Reading reading = index < readings.size() ? readings.get(index) : null;
		switch (command) {
		case 0x27:
		case 0x28:
			int half = command == 0x28 ? 0 : 4;
			for (int k = 0; k < 4; k++) {
				r[5 - k] = serial[half + k];
			}
			break;
		case 0x22:
			r[5] = project[0];
			r[4] = project[1];
			break;
		case 0x33:
			int month = ((req[at + 3] & 1) << 3) | ((req[at + 2] >> 5) & 7);
			setClock(LocalDateTime.of(2000 + ((req[at + 3] & 0xFF) >> 1), month, req[at + 2] & 31,
					req[at + 5] & 31, req[at + 4] & 63));
			packTime(clock(), false, r);
			break;
		case 0x23:
			packTime(clock(), false, r);
			break;
		case 0x2B:
			r[2] = (byte) readings.size();
			r[3] = (byte) (readings.size() >> 8);
			break;
		case 0x25:
			if (reading != null) {
				packTime(reading.time(), reading.bloodPressure(), r);
			}
			break;
		case 0x26:
			if (reading != null) {
				int[] v = reading.values();
				r[2] = (byte) v[0];
				r[3] = (byte) (v[0] >> 8);
				if (reading.bloodPressure()) {
					r[4] = (byte) v[1];
					r[5] = (byte) v[2];
				}
			}
			break;
		case 0x52:
			readings.clear();
			break;
		default:
			break;
		}
		r[7] = (byte) (checksum(r, 7) + (corruptNext ? 1 : 0));
		corruptNext = false;
		if (command == 0x50) {
			lastReply(r);
		} else {
			reply(r);
		}
	}

	private static void packTime(LocalDateTime t, boolean bloodPressure, byte[] r) {
		r[2] = (byte) (((t.getMonthValue() & 7) << 5) | t.getDayOfMonth());
		r[3] = (byte) (((t.getYear() - 2000) << 1) | (t.getMonthValue() >> 3));
		r[4] = (byte) (t.getMinute() | (bloodPressure ? 0x80 : 0));
		r[5] = (byte) t.getHour();
	}
}
