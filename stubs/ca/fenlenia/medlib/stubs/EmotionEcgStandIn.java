package ca.fenlenia.medlib.stubs;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Emotion ECG, for the tests and under Robolectric; not the device. It reads the
 * ASCII commands that end in \r, keeps the settings they choose (wbasg, wbash, wbafs) and the list
 * of commands it got, starts sending the format-07 packets it is given after wbaom1 and stops on
 * wbaoms or wbaom0. A packet is 64 bytes: CF CF, the packet number in bytes 4-6, the status byte
 * 7, 25 signed 16-bit samples in bytes 8-57 and the RR interval in ms in bytes 58-59, each low
 * byte first. Packets go out 25 samples' time apart at the chosen sampling frequency.
 */
public class EmotionEcgStandIn extends SerialDeviceStandIn {
	private final List<String> commands = new CopyOnWriteArrayList<>();
	private final Map<String, String> settings = new ConcurrentHashMap<>();
	private final StringBuilder command = new StringBuilder();
	private int packetNumber = 0;

	public EmotionEcgStandIn(BluetoothDevice device) throws IOException {
		super(device);
		settings.put("wbafs", "t");
		start();
	}

	/** The commands got so far, without their \r. */
	public List<String> commands() {
		return commands;
	}

	public void sendPacket(int[] samples, int rrMillis, int status) {
		byte[] p = new byte[64];
		p[0] = (byte) 0xCF;
		p[1] = (byte) 0xCF;
		for (int i = 0; i < 3; i++) {
			p[4 + i] = (byte) (packetNumber >> (8 * i));
		}
		p[7] = (byte) status;
		for (int i = 0; i < 25; i++) {
			p[8 + 2 * i] = (byte) samples[i];
			p[9 + 2 * i] = (byte) (samples[i] >> 8);
		}
		p[58] = (byte) rrMillis;
		p[59] = (byte) (rrMillis >> 8);
		packetNumber++;
		sendRaw(p);
	}

	@Override
	protected void received(byte[] bytes, int count) {
		for (int i = 0; i < count; i++) {
			if (bytes[i] != '\r') {
				command.append((char) bytes[i]);
				continue;
			}
			String got = command.toString();
			command.setLength(0);
			commands.add(got);
			if (got.length() == 6) {
				settings.put(got.substring(0, 5), got.substring(5));
			}
			if (got.startsWith("wbaom")) {
				streaming = got.equals("wbaom1");
			}
		}
	}

	@Override
	protected int dataGap() {
		switch (settings.get("wbafs")) {
		case "1": return 25;
		case "2": return 50;
		case "4": return 100;
		case "8": return 200;
		default: return 250;
		}
	}
}
