package ca.fenlenia.medlib.stubs;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * Stand-in for the Nonin pulse oximeter, for the tests and under Robolectric; not the device.
 * Requests are 02 CMD LEN, LEN bytes, 03, or "DD". It answers 02 72 00 03 with its clock,
 * 02 F2 06 YY MM DD hh mm ss 03 in plain binary, and takes 02 72 06 YY MM DD hh mm ss 03 as its
 * new time with no reply. 02 74 02 02 02 03 gets its serial number and 02 74 02 05 05 03 its model,
 * each as 02 F4 LEN item ASCII 03. A format request, 02 70 02 02 FF 03 or the wrist form
 * 02 70 04 02 FF code CHK 03 (CHK the low eight bits of the sum of bytes 0-5), and "DD" for format
 * 8, get ACK (06) for a supported format (13, 2, 8; the wrist form only with a right checksum),
 * else NAK (15), and a NAK for any while it is told to refuse. Once a format is set it sends a
 * record per reading it is given: format 13 as 22 bytes 00 02 ... with the BCD date and time in
 * bytes 7-12, status bytes 14 and 15, pulse 17 and SpO2 19; format 8 as 4 bytes, the first status
 * byte with bit 0x80, pulse, SpO2, the second status byte. Format 2 records are not modelled.
 */
public class NoninOximeterStandIn extends SerialDeviceStandIn {
	private final String serial;
	private final String model;
	private volatile int format = 0;
	private volatile boolean refusing = false;

	public NoninOximeterStandIn(BluetoothDevice device, String serial, String model)
			throws IOException {
		super(device);
		this.serial = serial;
		this.model = model;
		start();
	}

	/** While true, every format request gets a NAK. */
	public void refuseFormats(boolean refuse) {
		refusing = refuse;
	}

	/** statusA and statusB are bytes 14 and 15 of a format 13 record, or the two format 8 status bytes. */
	public void sendReading(LocalDateTime time, int spO2, int pulse, int statusA, int statusB) {
		byte[] record = record(time, spO2, pulse, statusA, statusB);
		if (record != null) {
			sendRaw(record);
		}
	}

	/** The record that sendReading sends in the format set, or null in a format not modelled. */
	public byte[] record(LocalDateTime time, int spO2, int pulse, int statusA, int statusB) {
		if (format == 13) {
			byte[] r = new byte[22];
			r[1] = 0x02;
			int[] fields = { time.getYear() - 2000, time.getMonthValue(), time.getDayOfMonth(),
					time.getHour(), time.getMinute(), time.getSecond() };
			for (int i = 0; i < 6; i++) {
				r[7 + i] = (byte) ((fields[i] / 10) * 16 + fields[i] % 10);
			}
			r[14] = (byte) statusA;
			r[15] = (byte) statusB;
			r[17] = (byte) pulse;
			r[19] = (byte) spO2;
			r[21] = 0x03;
			return r;
		} else if (format == 8) {
			return new byte[] { (byte) (statusA | 0x80), (byte) pulse, (byte) spO2, (byte) statusB };
		}
		return null;
	}

	@Override
	protected void received(byte[] bytes, int count) {
		int i = 0;
		while (i + 1 < count) {
			if (bytes[i] == 0x44 && bytes[i + 1] == 0x44) {
				setFormat(8, true);
				i += 2;
			} else if (bytes[i] == 0x02 && i + 2 < count) {
				int length = (bytes[i + 2] & 0xFF) + 4;
				answer(Arrays.copyOfRange(bytes, i, i + length));
				i += length;
			} else {
				i++;
			}
		}
	}

	private void answer(byte[] req) {
		switch (req[1]) {
		case 0x72:
			if (req[2] == 0) {
				LocalDateTime t = clock();
				reply(new byte[] { 0x02, (byte) 0xF2, 0x06, (byte) (t.getYear() - 2000),
						(byte) t.getMonthValue(), (byte) t.getDayOfMonth(), (byte) t.getHour(),
						(byte) t.getMinute(), (byte) t.getSecond(), 0x03 });
			} else {
				setClock(LocalDateTime.of(2000 + req[3], req[4], req[5], req[6], req[7], req[8]));
			}
			break;
		case 0x74:
			byte[] text = (req[3] == 0x05 ? model : serial).getBytes(StandardCharsets.US_ASCII);
			byte[] r = new byte[text.length + 5];
			r[0] = 0x02;
			r[1] = (byte) 0xF4;
			r[2] = (byte) (text.length + 1);
			r[3] = req[3];
			System.arraycopy(text, 0, r, 4, text.length);
			r[r.length - 1] = 0x03;
			reply(r);
			break;
		case 0x70:
			setFormat(req[4], req[2] != 0x04 || req[6] == checksum(req, 6));
			break;
		default:
			break;
		}
	}

	private void setFormat(int wanted, boolean rightForm) {
		boolean ok = rightForm && !refusing && (wanted == 13 || wanted == 2 || wanted == 8);
		if (ok) {
			format = wanted;
			streaming = true;
		}
		reply(new byte[] { (byte) (ok ? 0x06 : 0x15) });
	}
}
