package ca.fenlenia.medlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import ca.fenlenia.medlib.stubs.NoninOximeterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

/** NoninOximeter against the oximeter's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NoninOximeterTest {
	/**
	 * One fixed time for every reading; format 13 records bring it back as text with seconds.
	 */
	private static final LocalDateTime TIME = LocalDateTime.of(2026, 5, 6, 7, 8, 9);
	private final Messages messages = new Messages();
	private NoninOximeterStandIn oximeter;

	@Before
	public void switchOn() throws Exception {
		oximeter = new NoninOximeterStandIn(Messages.device(), "501234567", "3150");
	}

	@After
	public void switchOff() throws Exception {
		oximeter.switchOff();
	}

	private NoninOximeter nonin(boolean wrist) throws InterruptedException {
		NoninOximeter nonin = new NoninOximeter(Messages.device(), messages.handler, wrist);
		nonin.connect();
		messages.take(NoninOximeter.CONNECTED_BT);
		return nonin;
	}

	private NoninOximeter.NoninData data() throws InterruptedException {
		// Takes the next reading in posting order and casts its obj.
		return (NoninOximeter.NoninData) messages.take(NoninOximeter.NONIN_GET_DATA).obj;
	}

	/** A reading's format, SpO2 and pulse. */
	private static List<Integer> values(NoninOximeter.NoninData d) {
		// The format comes first, so one list compares all three values.
		return Arrays.asList(d.getDataFormat(), d.getSpO2(), d.getPulse());
	}

	@Test
	public void clockIsReadAndSetToNow() throws Exception {
		NoninOximeter nonin = nonin(false);
		oximeter.setClock(TIME);
		nonin.getTime();
		assertEquals("2026-05-06 07:08:09", messages.take(NoninOximeter.NONIN_GET_TIME).obj);
		// setTime has no reply, so the time is read back and cut to minutes with substring(0, 16),
		// then matched against the minute before and after.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		String before = Messages.now("%Y-%m-%d %H:%M");
		nonin.setTime();
		Thread.sleep(300); // no reply to wait for
		nonin.getTime();
		String got = ((String) messages.take(NoninOximeter.NONIN_GET_TIME).obj).substring(0, 16);
		assertTrue(got + " " + before, got.equals(before) || got.equals(Messages.now("%Y-%m-%d %H:%M")));
	}

	@Test
	public void serialIsLoggedAndModelKept() throws Exception {
		NoninOximeter nonin = nonin(false);
		nonin.getSerial();
		// The serial is only logged, so the test waits for the log line with the reply's bytes.
		Messages.logged("NoninOximeter", "got serial 02 F4 0A 02 35 30 31 32 33 34 35 36 37 03");
		nonin.getModel();
		// The model is read straight from the field, polled for up to about eight seconds until it
		// is not empty.
		for (int i = 0; i < 400 && nonin.model.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals("3150", nonin.model);
	}

	@Test
	public void formatRequestsAreAcceptedOnAnAckOnly() throws Exception {
		nonin(true).setData13();
		messages.take(NoninOximeter.NONIN_SET_FORMAT_13);
		NoninOximeter nonin = nonin(false);
		nonin.setData2();
		messages.take(NoninOximeter.NONIN_SET_FORMAT_2);
		// Once formats are refused, setData13 posts NONIN_FORMAT_NOT_CHANGED, while setData8 only
		// logs, so the test waits for the log line.
		oximeter.refuseFormats(true);
		nonin.setData13();
		messages.take(NoninOximeter.NONIN_FORMAT_NOT_CHANGED);
		nonin.setData8();
		Messages.logged("NoninOximeter", "not ok config");
		nonin.disconnect();
		assertFalse(oximeter.getSocket().isConnected());
	}

	@Test
	public void noAnswerToAFormatRequestLeavesTheFormatUnchanged() throws Exception {
		NoninOximeter nonin = nonin(false);
		nonin.getTime();
		messages.take(NoninOximeter.NONIN_GET_TIME);
		// Switching off after a request has been answered makes the next format request post
		// NO_RESPONSE, then NONIN_FORMAT_NOT_CHANGED, and no success.
		oximeter.switchOff();
		nonin.setData13();
		messages.take(NoninOximeter.NO_RESPONSE);
		messages.take(NoninOximeter.NONIN_FORMAT_NOT_CHANGED);
		assertFalse(messages.cameWithin(NoninOximeter.NONIN_SET_FORMAT_13, 0));
	}

	@Test
	public void format13ReadingsCarryTimeAndMarkMeasurementsToRedo() throws Exception {
		NoninOximeter nonin = nonin(false);
		nonin.setData13();
		messages.take(NoninOximeter.NONIN_SET_FORMAT_13);
		nonin.getData();
		// The second and third readings carry status bits. The test expects both to be flagged as
		// errors, with two NONIN_REDO_MEASUREMENT but only one NONIN_BATTERY_LOW.
		oximeter.sendReading(TIME, 97, 72, 0, 0);
		oximeter.sendReading(TIME, 90, 80, 0x01, 0x01);
		oximeter.sendReading(TIME, 91, 81, 0, 0x11);
		NoninOximeter.NoninData good = data();
		assertEquals(Arrays.asList(13, 97, 72), values(good));
		assertEquals("2026-05-06 07:08:09", good.getTimeStamp());
		assertFalse(good.getError());
		assertTrue(data().getError());
		assertTrue(data().getError());
		messages.take(NoninOximeter.NONIN_REDO_MEASUREMENT);
		messages.take(NoninOximeter.NONIN_REDO_MEASUREMENT);
		messages.take(NoninOximeter.NONIN_BATTERY_LOW);
		assertFalse(messages.cameWithin(NoninOximeter.NONIN_BATTERY_LOW, 0));
	}

	@Test
	public void format8ReadingsMarkInaccurateOnesUntilTheOximeterGoes() throws Exception {
		NoninOximeter nonin = nonin(false);
		nonin.setData8();
		// Logs are matched with startsWith, so a "not ok config" line cannot satisfy this wait.
		Messages.logged("NoninOximeter", "ok config");
		nonin.getData();
		oximeter.sendReading(TIME, 95, 80, 0, 0);
		NoninOximeter.NoninData good = data();
		assertEquals(Arrays.asList(8, 95, 80), values(good));
		// Format 8 records carry no time, so the time stamp is the empty string.
		assertEquals("", good.getTimeStamp());
		assertFalse(good.getError());
		oximeter.sendReading(TIME, 94, 81, 0x20, 0);
		assertTrue(data().getError());
		oximeter.sendReading(TIME, 93, 82, 0, 0x09);
		assertTrue(data().getError());
		messages.take(NoninOximeter.NONIN_SENSOR_INACCURATE);
		messages.take(NoninOximeter.NONIN_SENSOR_INACCURATE);
		messages.take(NoninOximeter.NONIN_BATTERY_LOW);
		oximeter.switchOff();
		messages.take(NoninOximeter.NONIN_STOP_DATA);
	}

	@Test
	public void eachRecordIsReadFromItsOwnStartAcrossReads() throws Exception {
		NoninOximeter nonin = nonin(false);
		nonin.setData13();
		messages.take(NoninOximeter.NONIN_SET_FORMAT_13);
		nonin.getData();
		// in one read: an ACK, an inaccurate format 8 record, then a good one
		oximeter.sendRaw(new byte[] { 0x06, (byte) 0xA0, 81, 94, 0, (byte) 0x80, (byte) 150, 95, 0 });
		// Each record is decoded from its own start within the same buffer, so the flagged record
		// and the good one after it come out as two format 8 readings.
		assertTrue(data().getError());
		NoninOximeter.NoninData good = data();
		assertEquals(Arrays.asList(8, 95, 150), values(good));
		assertFalse(good.getError());
		// a format 13 record over two reads
		byte[] record = oximeter.record(TIME, 96, 180, 0, 0);
		// The record is split at byte 10, so the reader must keep the first part and finish the
		// record on the next read.
		oximeter.sendRaw(Arrays.copyOfRange(record, 0, 10));
		oximeter.sendRaw(Arrays.copyOfRange(record, 10, 22));
		NoninOximeter.NoninData split = data();
		assertEquals(Arrays.asList(13, 96, 180), values(split));
		assertEquals("2026-05-06 07:08:09", split.getTimeStamp());
	}

	@Test
	public void aGivenSocketIsReadUntilStopDataAndClosedOnDisconnect() throws Exception {
		// The socket is connected here and handed over with setNoninSocket, so connect() is never
		// called and no CONNECTED_BT is taken.
		BluetoothSocket socket = oximeter.getSocket();
		socket.connect();
		NoninOximeter nonin = new NoninOximeter(Messages.device(), messages.handler);
		nonin.setNoninSocket(socket);
		nonin.setData13();
		messages.take(NoninOximeter.NONIN_SET_FORMAT_13);
		nonin.getData();
		oximeter.sendReading(TIME, 97, 72, 0, 0);
		data();
		nonin.stopData();
		// The reader sees its flag before its next read, or once that read returns.
		oximeter.sendReading(TIME, 96, 73, 0, 0);
		Thread.sleep(500);
		nonin.disconnect();
		assertFalse(socket.isConnected());
		// Four seconds gives a late NONIN_STOP_DATA time to show; stopData followed by disconnect
		// must end the reader without one.
		assertFalse(messages.cameWithin(NoninOximeter.NONIN_STOP_DATA, 4000));
	}
}
