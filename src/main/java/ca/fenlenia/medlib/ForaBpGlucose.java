package ca.fenlenia.medlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Usage: create a new ForaBpGlucose with the paired bp device and an activity
 * handler as arguments. Connect to the device with connect, which runs in a
 * separate thread. Read the latest reading with getLatestData, or read it,
 * clear the data and turn off the device with readClearTurnOff. The mass
 * readings (using getData) return one message for each stored reading.
 * Status messages return serial number, time, and so on, as required. Make
 * sure to cleanup when finished.
 */
public class ForaBpGlucose {

	/**
	 * Strings, messages, variables
	 */

	public static final String UUID_GENERAL = "00001101-0000-1000-8000-00805F9B34FB";

	public static final int CANNOT_CONNECT_BT = 7777;

	public static final int CONNECTED_BT = 7776;

	// message to the activity
	public static final int NO_RESPONSE = 7775;

	// message to the activity
	public static final int CHECKSUM_ERROR = 7774;

	/**
	 * Constants to use for our operations
	 */
	public static final int FORA_GET_PROJECT = 8999;

	public static final int FORA_GET_SERIAL = 8998;

	public static final int FORA_GET_TIME = 8997;

	public static final int FORA_SET_TIME = 8996;

	public static final int FORA_CHECK_FOR_DATA = 8995;

	public static final int FORA_GET_ALL_DATA = 8994;

	public static final int FORA_WAIT_DATA = 8993;

	public static final int FORA_CLEAR_DATA = 8992;

	public static final int FORA_TURN_OFF = 8991;

	public static final int FORA_GET_CLEAR_TURN_OFF = 8990;

	public static final int FORA_GET_LATEST_DATA = 8989;
	
	public static final int FORA_SOCKET_NULL = 8988;

	// Type of reading
	public static final int BLOOD_PRESSURE = 1;

	public static final int BLOOD_GLUCOSE = 0;

	// Debugging
	private static final String TAG = "ForaBpGlucose";

	protected BluetoothDevice bpDevice = null;

	protected ConnectBpThread bpConnectThread = null;

	private ConnectedBpOpThread bpConnectedOpThread = null;

	private BluetoothSocket bpSocket = null;

	// mHandle of activity
	private Handler mHandler = null;

	// wait this long after connecting socket
	private int howlongWait = 0;

	/* Fields that are read by the operations */
	private int numData = 0;

	private int typeOfReading = 0;

	private byte serial[] = null;

	private byte project[] = null;

	private String timestring = "";

	/**
	 * Constructor. Prepares a new ForaBpGlucose session.
	 * 
	 * @param device
	 * 
	 * @param handle
	 */
	public ForaBpGlucose(BluetoothDevice device, Handler handle) {
		bpDevice = device;
		mHandler = handle;
	}

	/**
	 * Holds data read from the device. Can be string or int.
	 * 
	 */
	public class ForaData {
		public int typeOfReading = 0;

		public int diastolic = 0;

		public int systolic = 0;

		public int pulse = 0;

		public int glucose = 0;

		public String timestamp = "";

		public String dataString = "";

		public ForaData(int type, String time) {
			timestamp = time;
			typeOfReading = type;
		}

		public void setBpData(int sys, int dia, int p) {
			diastolic = dia;
			systolic = sys;
			pulse = p;
		}

		public void setGlucoseData(int glu) {
			glucose = glu;
		}

		public int getSystolic() {
			return systolic;
		}

		public int getDiastolic() {
			return diastolic;
		}

		public int getPulse() {
			return pulse;
		}

		public int getGlucose() {
			return glucose;
		}

		public int getTypeOfReading() {
			return typeOfReading;
		}

		public String getTimeStamp() {
			return timestamp;
		}

		public String getDataString() {
			return dataString;
		}
	}

	public void setWait(int howlong) {
		howlongWait = howlong;
	}

	/**
	 * Start ConnectBpThread to connect to the device.
	 */
	public void connect(int successFlag, int nosuccessflag, String givenuuid) {

		bpConnectThread = new ConnectBpThread(bpDevice, successFlag,
				nosuccessflag, givenuuid);
		bpConnectThread.start();
	}

	public void connect(int successFlag, int nosuccessflag) {

		connect(successFlag, nosuccessflag, UUID_GENERAL);
	}

	public void connect(int successFlag) {
		connect(successFlag, CANNOT_CONNECT_BT);


	}

	public void connect() {

		connect(CONNECTED_BT, CANNOT_CONNECT_BT);


	}

	/**
	 * Disconnect other threads
	 */
	public void disconnect() {
		cleanup();
	}

	/**
	 * This class is used to connect to a remote device
	 */
	public class ConnectBpThread extends Thread {
		private final BluetoothSocket mmSocket;

		private BluetoothDevice mmDevice;

		private int successMessage = 0;

		private int nosuccessMessage = 0;

		private String useuuid = "";

		public ConnectBpThread(BluetoothDevice device, int successFlag,
				int nosuccessFlag, String uuid) {
			// Use a temporary object that is later assigned to mmSocket,
			// because mmSocket is final
			BluetoothSocket tmp = null;
			mmDevice = device;
			successMessage = successFlag;
			nosuccessMessage = nosuccessFlag;
			useuuid = uuid;

			// Get a BluetoothSocket to connect with the given BluetoothDevice
			try {
				Log.i(TAG, "Trying with UUID " + useuuid);

				tmp = mmDevice
						.createRfcommSocketToServiceRecord(UUID
								.fromString(useuuid));

			} catch (IOException ex) {

				Log.e(TAG, "Could not create socket to device "
						+ mmDevice.toString(), ex);

				// Failure is reported with the device as obj, arg1 1 and arg2 -1, the same layout
				// as the messages from run.
				mHandler.obtainMessage(nosuccessMessage, 1, -1, mmDevice)
						.sendToTarget();

			}
			mmSocket = tmp;
		}

		public ConnectBpThread(BluetoothDevice device, int successFlag,
				int nosuccessFlag) {
			this(device, successFlag, nosuccessFlag, UUID_GENERAL);

		}

		public ConnectBpThread(BluetoothDevice device, int successFlag) {
			this(device, successFlag, CANNOT_CONNECT_BT, UUID_GENERAL);

		}

		public ConnectBpThread(BluetoothDevice device) {
			this(device, CONNECTED_BT, CANNOT_CONNECT_BT, UUID_GENERAL);

		}

		public void run() {

			// bpSocket is set before connect finishes. Operations started before the success
			// message would use a socket that is not yet connected.
			bpSocket = mmSocket;
			// howlongWait is read here, so setWait only takes effect if called before the thread
			// reaches this point.
			Utils.waitABit(howlongWait, TAG);
			// Connect the device through the socket
			// This will block until it succeeds or throws an exception
			if (mmSocket != null) {
				try {
					Log.i(TAG, "got socket - try to connect bp device ");
					mmSocket.connect();

				} catch (IOException connectException) {

					// Unable to connect; close the socket and get out

					Log.e(TAG, "Could not connect to device "
							+ mmDevice.toString(), connectException);

					try {
						mmSocket.close();
					} catch (IOException closeException) {

						Log.e(TAG, "Could not close device "
								+ mmDevice.toString(), closeException);
					}

					// can't connect, return fail message to activity
					mHandler.obtainMessage(nosuccessMessage, 1, -1, mmDevice)
							.sendToTarget();

					return;
				}

				mHandler.obtainMessage(successMessage, 1, -1, mmDevice)
						.sendToTarget();
			} else {
				// The constructor has already sent the failure message.
				Log.e(TAG, "Got socket null connecting to "
						+ mmDevice.toString());

			}
		}

		/* Call this from the main activity to shutdown the connection */
		public void cancel() {
			if (mmSocket != null) {
				try {
					Log.i(TAG, "closing socket");
					mmSocket.close();
					Log.i(TAG, "finished closing socket");
				} catch (IOException e) {
					Log.e(TAG,
							"Could not close device " + mmDevice.toString(), e);
				} catch (Exception e) {
					Log.e(TAG, "Could not close device not ioex"
							+ mmDevice.toString(), e);
				}
			}
		}
	}

	/**
	 * public operation requests. Send messages to the device. The results of
	 * the operations are sent to the activity's handler as messages.
	 */

	/**
	 * gets the serial number of the connected device
	 */
	public void getSerial() {

		doOperation(FORA_GET_SERIAL);
	}

	/**
	 * gets a "project code" for the connected device
	 */
	public void getProject() {
		doOperation(FORA_GET_PROJECT);
	}

	/**
	 * gets the current time as recorded by the device
	 */
	public void getTime() {

		doOperation(FORA_GET_TIME);

	}

	/**
	 * sets the time on the device to the current time. Also returns the message
	 * with the new time.
	 */
	public void setTime() {
		doOperation(FORA_SET_TIME);
	}

	/**
	 * returns a message with the number of data readings in memory. Sets the
	 * field numData to the correct number of readings.
	 */
	public void checkForData() {
		// Reset before the request so a failed check does not leave the old count.
		numData = 0;
		doOperation(FORA_CHECK_FOR_DATA);
	}

	/**
	 * clears all data from the device. Message returned has 0 as argument.
	 */
	public void clearData() {
		numData = 0;
		doOperation(FORA_CLEAR_DATA);
	}

	/**
	 * turns the device off. Message 0 returned.
	 */
	public void turnOffDevice() {
		doOperation(FORA_TURN_OFF);
	}

	/**
	 * gets all data on the device. Each returns is another message
	 */
	public void getData() {
		Log.i(TAG, "in get data");
		doOperation(FORA_GET_ALL_DATA);
	}

	/**
	 * gets the last data reading. return value is 1, handler will receive a
	 * message with ForaBpGlucose.ForaData.
	 */
	public void getLatestData() {
		Log.i(TAG, "in get single data");
		doOperation(FORA_GET_LATEST_DATA);
	}

	/**
	 * gets the last data reading, then clears all data from the device, then
	 * turns the device off. If the activity does not want to do more than
	 * this, then after sending this message do cleanup().
	 */
	public void readClearTurnOff() {
		Log.i(TAG, "in get data");
		doOperation(FORA_GET_CLEAR_TURN_OFF);
	}

	/**
	 * create a ConnectBpOpThread and tell it to run the requested operation.
	 * 
	 * @param operation
	 *            to perform
	 */
	public void doOperation(int operation) {
		Log.i(TAG, "in do op " + operation);
		if (bpSocket != null) {
			// Each operation runs on its own thread over the same socket. Only the newest thread
			// is kept for cleanup, so one operation should finish before the next starts.
			bpConnectedOpThread = new ConnectedBpOpThread(bpSocket, operation);
			if (bpConnectedOpThread != null) {
				bpConnectedOpThread.start();
			}
		} else {
			Log.w(TAG, "Socket is null");
			mHandler.obtainMessage(FORA_SOCKET_NULL, 1, -1).sendToTarget();
		}
	}

	/**
	 * This thread runs during a connection with a remote device. It handles all
	 * incoming and outgoing transmissions.
	 */
	private class ConnectedBpOpThread extends Thread {

		private BluetoothSocket mmSocket;

		private InputStream mmInStream;

		private OutputStream mmOutStream;

		/* To store the data */
		private byte[] req = null;

		private byte[] res1 = null;

		private byte[] res2 = null;

		private int operation = 0;

		public ConnectedBpOpThread(BluetoothSocket socket, int op) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			operation = op;

			Log.i(TAG, "inside connected bp op thread create");
			// Get the input and output streams, using temp objects
			try {

				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();

			} catch (IOException ex) {
				Log.e(TAG, "Could not get input or output stream", ex);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		/*
		 * This just receives a connected device and selects the correct
		 * operation to perform
		 */
		public void run() {
			Log.i(TAG, "inside connected bp op thread run");

			// run the correct operation

			switch (operation) {
			case FORA_GET_SERIAL:
				getSerial(operation);
				break;
			case FORA_GET_PROJECT:
				getProject(operation);
				break;
			case FORA_GET_TIME:
				getTime(operation);
				break;
			case FORA_SET_TIME:
				setTime(operation);
				break;
			case FORA_CHECK_FOR_DATA:
				checkForData(operation, true);
				break;
			case FORA_GET_LATEST_DATA:
				readLatestData(operation);
				break;
			case FORA_GET_ALL_DATA:
				readData(operation);
				break;
			case FORA_GET_CLEAR_TURN_OFF:
				readClearTurnOff(operation);
				break;
			case FORA_CLEAR_DATA:
				clearData(operation, true);
				break;
			case FORA_TURN_OFF:
				turnOff(operation, true);
				break;
			default:
				Log.i(TAG, "unknown op " + operation);
			}
		}

		public void getSerial(int operation) {
			Log.i(TAG, "in get serial");
			// get serial number - is split across two commands
			// this one gives the second half of the code
			req = new byte[] { 0x51, 0x27, 0, 0, 0, 0, (byte) 0xA3, 0 };
			req = prepareCommand(req);
			res1 = sendCommand(req);

			// now get first part of code

			req = new byte[] { 0x51, 0x28, 0, 0, 0, 0, (byte) 0xA3, 0 };
			req = prepareCommand(req);
			// The 0x28 reply holds the first half. Each half is taken from bytes 5 down to 2, so
			// the serial is res2[5..2] followed by res1[5..2].
			res2 = sendCommand(req);

			// make sure we got one

			if (res1 != null & res2 != null) {
				// got the serial number in two halfs - put them together
				serial = new byte[] { res2[5], res2[4], res2[3], res2[2],
						res1[5], res1[4], res1[3], res1[2] };
				Log.i(TAG, "read serial " + Utils.hexString(serial, 8));
				mHandler.obtainMessage(operation, 8, -1, serial)
						.sendToTarget();
			}
		}

		public void getProject(int operation) {
			Log.i(TAG, "in get project");
			req = new byte[] { 0x51, 0x22, 0x02, 0, 0, 0, (byte) 0xA3, 0 };
			req = prepareCommand(req);
			res1 = sendCommand(req);

			// make sure we got one

			if (res1 != null) {
				project = new byte[] { res1[5], res1[4] };
				Log.i(TAG, "read serial " + Utils.hexString(project, 2));
				mHandler.obtainMessage(operation, 2, -1, project)
						.sendToTarget();
			}

		}

		public void getTime(int operation) {
			Log.i(TAG, "in get time");
			req = new byte[] { 0x51, 0x23, 0, 0, 0, 0, (byte) 0xA3, 0 };
			req = prepareCommand(req);
			res1 = sendCommand(req);

			if (res1 != null) {
				timestring = deciferTime(res1, false);
				Log.i(TAG, "read time " + timestring);

				mHandler.obtainMessage(operation, timestring.length(), -1,
						timestring).sendToTarget();
			}
		}

		public void setTime(int operation) {
			Log.i(TAG, "in set time");
			/*
			 * To set the time, the device wants: years after 2000 shifted one
			 * left with the high bit of the month, the low three month bits
			 * with the day, then minute and hour.
			 */

			Time now = new Time();
			now.setToNow();

			Log.i(TAG, "got time " + now.toString());

			int year = now.year - 2000;

			// month is zero based and we need to set so add one

			int month = now.month + 1;

			int day = now.monthDay;

			int hour = now.hour;

			int minute = now.minute;

			int second = now.second;

			Log.i(TAG, "year " + year + " month " + month + " day " + day
					+ " hour " + hour + " minute " + minute + " second "
					+ second);

			byte bymd1;

			byte bymd2;

			byte bhr;

			byte bmin;

			// need to shift year one left, then add any month bit.

			int ymd1 = year << 1;

			// Months 8-12 set the low bit of the year byte and keep only their low three bits
			// here. For month 10, day 15: month becomes 2 and ymd2 = (2 << 5) + 15 = 79 (0x4F).
			if (month > 7) {
				month = month - 8;
				ymd1++;
			}

			bymd1 = (byte) ymd1;

			int ymd2 = month << 5;

			// need to add the day

			ymd2 = ymd2 + day;

			bymd2 = (byte) ymd2;

			bhr = (byte) hour;

			bmin = (byte) minute;

			// The date bytes go in as ymd2 then ymd1, then minute then hour. These are the same
			// positions deciferTime reads back.
			byte[] req = new byte[] { 0x51, 0x33, bymd2, bymd1, bmin, bhr, (byte) 0xA3,
					0 };

			req = prepareCommand(req);

			Log.i(TAG,
					"about to set time " + Utils.hexString(req, 8) + "\n"

							+ Utils.bitString(bymd2) + " "
							+ Utils.bitString(bymd1) + " "
							+ Utils.bitString(bmin) + " "
							+ Utils.bitString(bhr));

			res1 = sendCommand(req);

			if (res1 != null) {
				timestring = deciferTime(res1, false);
				Log.i(TAG, "set time to " + timestring);
				mHandler.obtainMessage(operation, timestring.length(), -1,
						timestring).sendToTarget();
			}
		}

		private void checkForData(int operation, boolean sendmessage) {
			Log.i(TAG, "in check data " + sendmessage);

			byte[] req = new byte[] { 0x51, 0x2B, 0, 0, 0, 0, (byte) 0xA3, 0 };
			req = prepareCommand(req);
			res1 = sendCommand(req);

			if (res1 != null) {
				int num1 = res1[3] & 0xFF;
				int num2 = res1[2] & 0xFF;
				// The count is little endian in bytes 2 and 3, so 0x05, 0x01 gives 261. Masking
				// with 0xFF stops bytes of 128 or more turning negative.
				numData = (num1 * 256) + num2;
				Log.i(TAG, "got " + numData + " data readings");
				if (sendmessage) {
					mHandler.obtainMessage(operation, numData, -1)
							.sendToTarget();
				}
			}
		}

		public void clearData(int operation, boolean sendmessage) {
			Log.i(TAG, "in clear data");
			byte[] req = new byte[] { 0x51, 0x52, 0, 0, 0, 0, (byte) 0xA3, 0 };
			req = prepareCommand(req);
			res1 = sendCommand(req);

			if (res1 != null) {

				Log.i(TAG, "clear data ");
				if (sendmessage) {
					mHandler.obtainMessage(operation, 0, -1).sendToTarget();
				}
			}
		}

		public void turnOff(int operation, boolean sendmessage) {
			Log.i(TAG, "in turn off");
			byte[] req = new byte[] { 0x51, 0x50, 0, 0, 0, 0,
					(byte) 0xa3, 0 };

			req = prepareCommand(req);
			res1 = sendCommand(req);
			if (res1 != null) {
				Log.i(TAG, "turned off ");
				if (sendmessage) {
					mHandler.obtainMessage(operation, 0, -1).sendToTarget();
				}
			}
		}

		public void readClearTurnOff(int operation) {
			Log.i(TAG, "in read clear turn off  ");

			ForaData newdata = null;

			checkForData(operation, false);
			// Data is cleared only after a reading was requested, and only when the device
			// reported readings. The turn-off is sent in every case.
			if (numData > 0) {
				newdata = readSingle(0);
				clearData(operation, false);
			}

			turnOff(operation, false);

			// One message is always sent. Its ForaData is null when there was no reading or it
			// could not be read.
			mHandler.obtainMessage(operation, 1, -1, newdata).sendToTarget();

		}

		public void readLatestData(int operation) {
			ForaData newdata = null;
			checkForData(operation, false);

			if (numData > 0) {
				newdata = readSingle(0);
			}

			// Index 0 is taken as the latest reading. The message is sent even when newdata is
			// null.
			mHandler.obtainMessage(operation, 1, -1, newdata).sendToTarget();

		}

		public void readData(int operation) {
			Log.i(TAG, "in read data ");

			checkForData(operation, false);

			// One message is sent per reading that decoded. Failed readings are skipped, and no
			// message marks the end.
			for (int i = 0; i < numData; i++) {
				ForaData newdata = readSingle(i);
				if (newdata != null) {
					mHandler.obtainMessage(operation, 1, -1, newdata)
							.sendToTarget();
				}
			}
		}

		/* data in the device as an index */
		private ForaData readSingle(int useindex) {
			Log.i(TAG, "in read single " + useindex);
			// The index is sent little endian in bytes 2 and 3; 300 gives lo 44, hi 1. Indexes
			// above 65535 do not fit.
			int hi = useindex / 256;
			int lo = useindex % 256;
			byte lobyte = (byte) lo;
			byte hibyte = (byte) hi;
			ForaData newdata = null;

			// repeat twice - once to get time stamp, once to get data
			byte[] req = new byte[] { 0x51, 0x25, lobyte, hibyte, 0, 0, (byte) 0xA3, 0 };
			req = prepareCommand(req);
			// Command 0x25 returns the time stamp and type flag, and 0x26 returns the values. Both
			// must succeed or null is returned.
			byte[] res1 = sendCommand(req);

			req = new byte[] { 0x51, 0x26, lobyte, hibyte, 0, 0, (byte) 0xA3, 0 };

			req = prepareCommand(req);
			byte[] res2 = sendCommand(req);
			if (res1 != null & res2 != null) {

				// This must run before ForaData is built, because it sets typeOfReading, which
				// picks the constructor type and the branch below.
				String tstring = deciferTime(res1, true);
				int low;
				int high;
				int systol;
				int dystol;
				int pulse;
				String datastring = "";
				newdata = new ForaData(typeOfReading, tstring);
				if (typeOfReading == BLOOD_PRESSURE) {
					// Systolic is 16 bits in bytes 2 and 3, little endian. Diastolic and pulse are
					// one byte each, in bytes 4 and 5.
					high = res2[3] & 0xFF;
					low = res2[2] & 0xFF;
					dystol = res2[4] & 0xFF;
					pulse = res2[5] & 0xFF;

					systol = high * 256 + low;
					datastring = tstring + " bp: " + systol + "/" + dystol
							+ " p: " + pulse;
					newdata.setBpData(systol, dystol, pulse);
				} else {

					// Glucose is 16 bits in bytes 2 and 3, little endian.
					high = res2[3] & 0xFF;
					low = res2[2] & 0xFF;
					int glucose = high * 256 + low;
					datastring = tstring + "  glucose: " + glucose + " mg/dL";
					newdata.setGlucoseData(glucose);
				}
				newdata.dataString = datastring;
				Log.i(TAG, "read data " + datastring);
			}
			return newdata;
		}

		private byte[] sendCommand(byte[] req) {
			byte[] x = null;

			// Returns null when there is no output stream or no valid response. Every caller must
			// check for null before indexing bytes 2 to 5.
			if (mmOutStream != null) {
				write(req);
				x = read_response();
			}

			return x;
		}

		/* Sends data to the remote device */
		public void write(byte[] bytes) {
			try {

				Log.i(TAG, "writing to device " + Utils.hexString(bytes, bytes.length));
				mmOutStream.write(bytes);

			} catch (IOException e) {
				Log.e(TAG, "write problem", e);
			}
		}

		public byte[] read_response() {
			byte[] buffer = new byte[1024]; // buffer store for the stream
			byte[] packet = new byte[1024];
			int packet_index = 0;
			int bytes; // bytes returned from read()
			boolean gettingData = true;
			boolean result = false;

			while (gettingData) {
				try {
					// read into the buffer
					bytes = mmInStream.read(buffer);
					if (bytes < 0) {
						throw new IOException("end of stream");
					}

					for (int i = 0; i < bytes; i++) {
						packet[packet_index] = buffer[i];
						packet_index++;
						// A response is complete after eight bytes, even when they arrive over
						// several reads. Bytes past the eighth from the same read are not kept for
						// the next command.
						if (packet_index > 7) {
							Log.i(TAG, "got whole packet " + Utils.hexString(packet, 8));
							if (responseOkay(packet)) {
								result = true;
							} else {
								Log.i(TAG, "packet checksum failed " + Utils.hexString(packet, 8));
								// The handler gets the whole buffer with the byte count, but only
								// the first eight bytes are the response. The caller then sees
								// null.
								mHandler.obtainMessage(CHECKSUM_ERROR,
										packet_index, -1,
										packet).sendToTarget();
							}
							// in any case we stop getting data here
							gettingData = false;
						}
					}
				} catch (IOException ex) {
					Log.e(TAG, "Read problem", ex);
					// arg1 carries the operation that was waiting, so the activity can tell which
					// request got no answer.
					mHandler.obtainMessage(NO_RESPONSE,
							operation, -1).sendToTarget();
					gettingData = false;
					result = false;
				}

			}
			if (result) {
				return packet;
			} else {
				return null;
			}

		}

		/* Call this from the main activity to shutdown the connection */
		public void cancel() {
			try {
				mmInStream.close();
				mmOutStream.close();
			} catch (IOException e) {
				Log.e(TAG, "Could not close input or output stream", e);
			}
		}
	}

	/**
	 * *** COMMAND SYSTEM RELATED ***
	 */

	/**
	 * we have build question, it adds the check sum here
	 * 
	 * @param command
	 *            request to send to device
	 * @return
	 */
	private byte[] prepareCommand(byte[] command) {
		byte chk = checkSum(command);

		// The array is changed in place and returned, with byte 7 overwritten. Callers must pass a
		// fresh array of at least eight bytes.
		command[7] = chk;
		return command;
	}

	/**
	 * check the device response, look to see if it's okay
	 * 
	 * @param command
	 *            response from device
	 * @return
	 */
	private boolean responseOkay(byte[] command) {
		byte chk = checkSum(command);
		// A response is accepted only when its byte 7 matches the sum of its first seven bytes,
		// the same rule used for requests.
		if (command[7] == chk) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * adds up bytes of data
	 * 
	 * @param command
	 * @return
	 */
	private byte checkSum(byte[] command) {
		byte chk = 0x00;
		int count = 0;

		// The checksum is the sum of bytes 0 to 6 kept to its low eight bits. Signed bytes give
		// the same low bits as unsigned ones. For 51 27 00 00 00 00 A3 the sum is 81 + 39 + 163 =
		// 283, which is stored as 0x1B.
		for (int i = 0; i < 7; i++) {
			count = count + command[i];
		}

		chk = (byte) count;

		return chk;
	}

	/*
	 * somebody sent a string of bytes - this takes the bytes that represent the
	 * time and extracts the messy numbers and returns them as a string - also
	 * returns the value of the reading type (blood glucose or blood pressure)
	 */
	private String deciferTime(byte[] tbuffer, boolean alsoType) {
		// the year and month are packed into bit flags

		byte ymd1;
		byte ymd2;
		byte hr;
		byte min;

		ymd1 = tbuffer[3];
		ymd2 = tbuffer[2];
		hr = tbuffer[5];
		min = tbuffer[4];

		Log.i(TAG, "ymd1 " + Utils.bitString(ymd1) + 
				" " + " ymd2 " + Utils.bitString(ymd2) + "\n" + 
				" hr " + Utils.bitString(hr) + " min "
				+ Utils.bitString(min));
		
		
		int year;
		int month;
		int day;

		// This reverses the packing done in setTime. Bits 1-7 of byte 3 are the year after 2000,
		// and bit 0 of byte 3 is the high month bit. Bits 5-7 of byte 2 are the low month bits and
		// bits 0-4 are the day. Byte 3 = 0x31 with byte 2 = 0x4F gives year 24, month 8 + 2 = 10,
		// day 15. The & 127 drops the sign bits that >>> keeps after the byte is widened to int.
		year = (ymd1 >>> 1) & 127;
		month = ((ymd1 & 1) * 8) + ((ymd2 >>> 5) & 7);
		day = ymd2 & 31;

		// The masks strip flag bits that share these bytes. Bit 7 of the minute byte marks the
		// reading type.
		hr = (byte) (hr & 31);
		min = (byte) (min & 63);

		// Only stored readings carry the type flag. readSingle relies on this call setting
		// typeOfReading before it builds ForaData.
		if (alsoType) {
			if ((tbuffer[4] & 128) == 128) {
				typeOfReading = BLOOD_PRESSURE;
			} else {
				typeOfReading = BLOOD_GLUCOSE;
			}
		}

		Time gottime = new Time();

		// all done - we build the time in the correct format
		gottime.set(0, min, hr, day, month - 1, year + 2000);

		String time = gottime.format("%Y-%m-%d %H:%M:%S");
		return time;
	}

	/**
	 * if things seem to go wrong
	 */
	public void cleanup() {
		if (bpConnectedOpThread != null) {
			// The operation thread's streams are closed first. Closing the socket is what ends a
			// blocked connect, since interrupt alone does not.
			bpConnectedOpThread.cancel();
		}
		if (bpConnectThread != null) {
			Log.i(TAG, "cleaning up bp connect thread");
			bpConnectThread.interrupt();
			bpConnectThread.cancel();
		}
	}
}
