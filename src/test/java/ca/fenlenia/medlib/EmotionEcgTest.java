package ca.fenlenia.medlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ca.fenlenia.medlib.stubs.EmotionEcgStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** EmotionEcg against the ECG's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmotionEcgTest {
	/**
	 * Twenty-five samples, all zero but the first, second and last, so a packet's decoding shows
	 * both signs and both ends of the array.
	 */
	private static final int[] SAMPLES = new int[25];
	static {
		SAMPLES[0] = -2;
		SAMPLES[1] = 1000;
		SAMPLES[24] = -300;
	}
	private final Messages messages = new Messages();
	private final BlockingQueue<EmotionEcg.EcgData> methodGot = new LinkedBlockingQueue<>();
	private EmotionEcgStandIn device;

	@Before
	public void switchOn() throws Exception {
		device = new EmotionEcgStandIn(Messages.device());
	}

	@After
	public void switchOff() throws Exception {
		device.switchOff();
	}

	/**
	 * Returns only after CONNECTED_BT has been taken, so callers send commands on a live
	 * connection.
	 */
	private EmotionEcg connected(EmotionEcg ecg) throws InterruptedException {
		ecg.connect();
		messages.take(EmotionEcg.CONNECTED_BT);
		return ecg;
	}

	private EmotionEcg reading(EmotionEcg ecg) throws InterruptedException {
		connected(ecg).startReadFormat07();
		commandsGot(2);
		ecg.getData();
		return ecg;
	}

	/**
	 * Polls every 20 ms for at most 400 rounds, about eight seconds. It returns the list even
	 * short of count, so the caller's assert reports what did arrive.
	 */
	private List<String> commandsGot(int count) throws InterruptedException {
		for (int i = 0; i < 400 && device.commands().size() < count; i++) {
			Thread.sleep(20);
		}
		return device.commands();
	}

	/** Called by EmotionEcg in place of ECG_SAMPLES when given as its method. */
	public void samples(EmotionEcg.EcgData data) {
		methodGot.add(data);
	}

	@Test
	public void setupAndStartReadSendsTheSettingsInOrderThenReads() throws Exception {
		EmotionEcg ecg = connected(new EmotionEcg(Messages.device(), messages.handler));
		ecg.setSignalResolution(100);
		ecg.setHighPassFilter(10);
		ecg.setSamplingFrequency(500);
		ecg.setupAndStartRead();
		device.sendPacket(SAMPLES, 800, 0xC1);
		device.sendPacket(SAMPLES, 600, 0xC1);
		device.sendPacket(SAMPLES, 600, 0xC1);
		// Three packets are sent, but the test expects two GET_DATA values and takes two
		// ECG_SAMPLES, the second with packet number 1.
		assertEquals(75, messages.take(EmotionEcg.GET_DATA).arg1);
		assertEquals(80, messages.take(EmotionEcg.GET_DATA).arg1);
		// The list is compared unsorted: resolution, filter and frequency in that order, then the
		// start command.
		assertEquals(Arrays.asList("wbasg1", "wbash1", "wbafs2", "wbaom1"), device.commands());
		Messages.Msg first = messages.take(EmotionEcg.ECG_SAMPLES);
		assertEquals(25, first.arg1);
		assertArrayEquals(SAMPLES, ((EmotionEcg.EcgData) first.obj).getSamples());
		assertEquals(1, ((EmotionEcg.EcgData) messages.take(EmotionEcg.ECG_SAMPLES).obj).getPacketNumber());
	}

	@Test
	public void setupEcgSendsOnlyTheSettingsAndNoneForAnUnknownFrequency() throws Exception {
		EmotionEcg ecg = connected(new EmotionEcg(Messages.device(), messages.handler));
		ecg.setupEcg();
		commandsGot(3);
		ecg.setSamplingFrequency(300);
		ecg.setupEcg();
		// The fixed sleep gives any late command time to arrive; with 300, which has no command of
		// its own, the second round sends only two commands.
		Thread.sleep(2000);
		assertEquals(Arrays.asList("wbasg0", "wbash0", "wbafst", "wbasg0", "wbash0"), device.commands());
	}

	@Test
	public void aGivenMethodGetsTheSamplesInPlaceOfTheMessage() throws Exception {
		reading(new EmotionEcg(Messages.device(), messages.handler,
				getClass().getMethod("samples", EmotionEcg.EcgData.class), this));
		device.sendPacket(SAMPLES, 800, 0xC1);
		device.sendPacket(SAMPLES, 800, 0xC1);
		// Both packets go to the given method; only the first is checked here, and no ECG_SAMPLES
		// message is expected.
		EmotionEcg.EcgData data = methodGot.poll(8, TimeUnit.SECONDS);
		assertArrayEquals(SAMPLES, data.getSamples());
		assertEquals(800, data.getRrInterval());
		assertFalse(messages.cameWithin(EmotionEcg.ECG_SAMPLES, 300));
	}

	@Test
	public void statusBitsAreReportedAndTheDeviceGoingAwayStopsTheReading() throws Exception {
		reading(new EmotionEcg(Messages.device(), messages.handler));
		device.sendPacket(SAMPLES, 700, 0x21); // RR error, battery low
		device.sendPacket(SAMPLES, 0, 0xC8); // weak signal
		device.sendPacket(SAMPLES, 800, 0x01); // battery low again
		device.sendPacket(SAMPLES, 800, 0xC1);
		// The two battery-low packets give a single BATTERY_LOW, and the two others give one
		// SENSOR_INACCURATE each; cameWithin with 0 then checks that nothing more is queued.
		assertEquals(75, messages.take(EmotionEcg.GET_DATA).arg1);
		messages.take(EmotionEcg.SENSOR_INACCURATE);
		messages.take(EmotionEcg.SENSOR_INACCURATE);
		messages.take(EmotionEcg.BATTERY_LOW);
		assertFalse(messages.cameWithin(EmotionEcg.BATTERY_LOW, 0));
		assertFalse(messages.cameWithin(EmotionEcg.SENSOR_INACCURATE, 0));
		device.switchOff();
		messages.take(EmotionEcg.STOP_DATA);
	}

	@Test
	public void eachSingleCommandIsSentOnlyWhenConnected() throws Exception {
		// On an unconnected ECG this only logs and sends nothing, so the sorted list below holds
		// no command from it.
		new EmotionEcg(Messages.device(), messages.handler).stopAndIdle();
		Messages.logged("EmotionEcg", "Socket is null");
		EmotionEcg ecg = connected(new EmotionEcg(Messages.device(), messages.handler));
		ecg.startReadFormat07();
		ecg.stopAndIdle();
		ecg.stopAndTurnOff();
		ecg.setSignalResolution020();
		ecg.setSignalResolution100();
		ecg.setHighPassFilter1();
		ecg.setHighPassFilter10();
		ecg.setSamplingFrequency1000();
		ecg.setSamplingFrequency500();
		ecg.setSamplingFrequency250();
		ecg.setSamplingFrequency125();
		ecg.setSamplingFrequency100();
		// Twelve calls give thirteen commands because startReadFormat07 sends two; sorting drops
		// the order, so only which commands were sent is checked.
		commandsGot(13);
		Thread.sleep(300);
		List<String> got = new ArrayList<>(device.commands());
		Collections.sort(got);
		assertEquals(Arrays.asList("wbafs1", "wbafs2", "wbafs4", "wbafs8", "wbafst", "wbaom0", "wbaom1",
				"wbaom1", "wbaoms", "wbasg0", "wbasg1", "wbash0", "wbash1"), got);
	}

	@Test
	public void stopDataEndsTheReadingAndIdlesTheDevice() throws Exception {
		EmotionEcg ecg = reading(new EmotionEcg(Messages.device(), messages.handler));
		device.sendPacket(SAMPLES, 800, 0xC1);
		device.sendPacket(SAMPLES, 800, 0xC1);
		messages.take(EmotionEcg.ECG_SAMPLES);
		// stopData sends one command, the third after the two that started the reading.
		ecg.stopData();
		assertEquals("wbaoms", commandsGot(3).get(2));
		// The reader sees its flag before its next read, or once that read returns.
		device.sendPacket(SAMPLES, 800, 0xC1);
		// Reading is started again without getData, so no reader is running, and the switch-off
		// must bring no STOP_DATA within four seconds.
		ecg.startReadFormat07();
		commandsGot(5);
		Thread.sleep(500);
		device.switchOff();
		assertFalse(messages.cameWithin(EmotionEcg.STOP_DATA, 4000));
	}

	@Test
	public void disconnectIdlesTheDeviceAndClosesTheSocket() throws Exception {
		connected(new EmotionEcg(Messages.device(), messages.handler)).disconnect();
		// The list holds only the idle command, so connect itself sends none.
		assertEquals(Arrays.asList("wbaoms"), device.commands());
		assertFalse(device.getSocket().isConnected());
	}
}
