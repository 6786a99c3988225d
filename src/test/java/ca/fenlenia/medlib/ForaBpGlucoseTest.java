package ca.fenlenia.medlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import ca.fenlenia.medlib.stubs.ForaBpGlucoseStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.util.Arrays;

/** ForaBpGlucose against the meter's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForaBpGlucoseTest {
	private static final byte[] SERIAL = { 1, 2, 3, 4, 5, 6, 7, 8 };
	private static final byte[] PROJECT = { 0x42, 0x13 };
	/**
	 * The expected text for the stored blood-pressure reading, compared in two tests.
	 */
	private static final String BP = "2026-10-15 08:30:00 bp: 300/80 p: 66";
	private final Messages messages = new Messages();
	private ForaBpGlucoseStandIn meter;

	@Before
	public void switchOn() throws Exception {
		meter = new ForaBpGlucoseStandIn(Messages.device(), SERIAL, PROJECT);
	}

	@After
	public void switchOff() throws Exception {
		meter.switchOff();
	}

	/**
	 * Returns only after CONNECTED_BT has been taken.
	 */
	private ForaBpGlucose fora() throws InterruptedException {
		ForaBpGlucose fora = new ForaBpGlucose(Messages.device(), messages.handler);
		fora.connect();
		messages.take(ForaBpGlucose.CONNECTED_BT);
		return fora;
	}

	private ForaBpGlucose.ForaData reading(int what) throws InterruptedException {
		return (ForaBpGlucose.ForaData) messages.take(what).obj;
	}

	/**
	 * Glucose is stored first and at the earlier time, so blood pressure is the newer reading both
	 * ways, and the tests expect it first.
	 */
	private void storeTwo() {
		meter.storeGlucose(LocalDateTime.of(2026, 3, 2, 21, 5), 105);
		meter.storeBloodPressure(LocalDateTime.of(2026, 10, 15, 8, 30), 300, 80, 66);
	}

	@Test
	public void serialAndProjectCode() throws Exception {
		ForaBpGlucose fora = fora();
		fora.getSerial();
		Messages.Msg serial = messages.take(ForaBpGlucose.FORA_GET_SERIAL);
		// arg1 carries the byte count (eight here, then two for the project code) and obj carries
		// the bytes.
		assertEquals(8, serial.arg1);
		assertArrayEquals(SERIAL, (byte[]) serial.obj);
		fora.getProject();
		Messages.Msg project = messages.take(ForaBpGlucose.FORA_GET_PROJECT);
		assertEquals(2, project.arg1);
		assertArrayEquals(PROJECT, (byte[]) project.obj);
	}

	@Test
	public void clockIsReadAndSetToNow() throws Exception {
		ForaBpGlucose fora = fora();
		meter.setClock(LocalDateTime.of(2026, 10, 15, 8, 30, 10));
		fora.getTime();
		assertEquals("2026-10-15 08:30:00", messages.take(ForaBpGlucose.FORA_GET_TIME).obj);
		// Robolectric's clock is set to real time so the library reads "now". The result is
		// matched against the minute both before and after, in case setTime crosses a minute.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		String before = Messages.now("%Y-%m-%d %H:%M:00");
		fora.setTime();
		Object set = messages.take(ForaBpGlucose.FORA_SET_TIME).obj;
		assertTrue(set + " " + before, set.equals(before) || set.equals(Messages.now("%Y-%m-%d %H:%M:00")));
	}

	@Test
	public void storedReadingsAreCountedAndReadLatestFirst() throws Exception {
		storeTwo();
		ForaBpGlucose fora = fora();
		fora.checkForData();
		// checkForData reports the stored count in arg1, two here.
		assertEquals(2, messages.take(ForaBpGlucose.FORA_CHECK_FOR_DATA).arg1);
		fora.getData();
		// Two FORA_GET_ALL_DATA messages arrive newest first; the glucose text has two spaces
		// before "glucose".
		ForaBpGlucose.ForaData bp = reading(ForaBpGlucose.FORA_GET_ALL_DATA);
		assertEquals(BP, bp.getDataString());
		assertEquals(ForaBpGlucose.BLOOD_PRESSURE, bp.getTypeOfReading());
		assertEquals(Arrays.asList(300, 80, 66), Arrays.asList(bp.getSystolic(), bp.getDiastolic(), bp.getPulse()));
		ForaBpGlucose.ForaData glucose = reading(ForaBpGlucose.FORA_GET_ALL_DATA);
		assertEquals("2026-03-02 21:05:00  glucose: 105 mg/dL", glucose.getDataString());
		assertEquals(ForaBpGlucose.BLOOD_GLUCOSE, glucose.getTypeOfReading());
		assertEquals("2026-03-02 21:05:00", glucose.getTimeStamp());
		fora.getLatestData();
		assertEquals(BP, reading(ForaBpGlucose.FORA_GET_LATEST_DATA).getDataString());
	}

	@Test
	public void latestOfAnEmptyMeterIsNull() throws Exception {
		fora().getLatestData();
		// With nothing stored the reply still comes, with a null obj.
		assertNull(messages.take(ForaBpGlucose.FORA_GET_LATEST_DATA).obj);
	}

	@Test
	public void readClearTurnOffReadsTheLatestThenEmptiesAndSwitchesOffTheMeter() throws Exception {
		storeTwo();
		ForaBpGlucose fora = fora();
		fora.readClearTurnOff();
		assertEquals(BP, reading(ForaBpGlucose.FORA_GET_CLEAR_TURN_OFF).getDataString());
		// Only the newest reading is posted. The meter is then empty and answers nothing more, so
		// the next request gets NO_RESPONSE with that request's code in arg1.
		assertEquals(0, meter.storedCount());
		fora.getTime();
		assertEquals(ForaBpGlucose.FORA_GET_TIME, messages.take(ForaBpGlucose.NO_RESPONSE).arg1);
	}

	@Test
	public void clearDataEmptiesAndTurnOffSilencesTheMeter() throws Exception {
		storeTwo();
		ForaBpGlucose fora = fora();
		fora.clearData();
		messages.take(ForaBpGlucose.FORA_CLEAR_DATA);
		assertEquals(0, meter.storedCount());
		fora.turnOffDevice();
		messages.take(ForaBpGlucose.FORA_TURN_OFF);
		fora.getProject();
		// After turnOffDevice the same NO_RESPONSE rule holds, here with FORA_GET_PROJECT in arg1.
		assertEquals(ForaBpGlucose.FORA_GET_PROJECT, messages.take(ForaBpGlucose.NO_RESPONSE).arg1);
	}

	@Test
	public void noSocketAndAWrongChecksumPostErrorsInPlaceOfResults() throws Exception {
		// Without connect there is no socket, so the request posts FORA_SOCKET_NULL in place of a
		// reply.
		new ForaBpGlucose(Messages.device(), messages.handler).getTime();
		messages.take(ForaBpGlucose.FORA_SOCKET_NULL);
		ForaBpGlucose fora = fora();
		// Only the next reply is corrupted: the project request gets CHECKSUM_ERROR and no
		// FORA_GET_PROJECT, while the time request after it is answered as usual.
		meter.corruptNextReply();
		fora.getProject();
		messages.take(ForaBpGlucose.CHECKSUM_ERROR);
		fora.getTime();
		messages.take(ForaBpGlucose.FORA_GET_TIME);
		assertFalse(messages.cameWithin(ForaBpGlucose.FORA_GET_PROJECT, 0));
	}

	@Test
	public void disconnectClosesTheSocket() throws Exception {
		fora().disconnect();
		assertFalse(meter.getSocket().isConnected());
	}
}
