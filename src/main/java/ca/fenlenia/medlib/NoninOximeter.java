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
 * Interface to the Nonin Oximeter.
 * 
 * First connect to create the socket and then can do more operations with the socket.  
 * Call connect() , getTime(), setTime(), getSerial(), getModel(), and then 
 * setData2() or setData13().  To disconnect the socket call disconnect(). 
 * To begin reading data from the oximeter call getData() after setting the data format.
 * To stop the reading of data call stopData().
 * 
 * To reconnect after a disconnect you must always call connect() again.
 */

public class NoninOximeter {

	public static final int CANNOT_CONNECT_BT = 5559;
	public static final int CONNECTED_BT = 5558;
	public static final int NO_RESPONSE = 5557;
	public static final int NONIN_GET_TIME = 5555;
	public static final int NONIN_SET_TIME = 5554;
	public static final int NONIN_GET_DATA = 5553;
	public static final int NONIN_SET_FORMAT_8 = 5552;
	public static final int NONIN_SET_FORMAT_13 = 5551;
	public static final int NONIN_SET_FORMAT_2 = 55511;
	public static final int NONIN_STOP_DATA = 5550;
	public static final int NONIN_BATTERY_LOW = 5549;
	public static final int NONIN_SENSOR_INACCURATE = 5548;
	public static final int NONIN_REDO_MEASUREMENT = 5547;
	public static final int NONIN_FORMAT_NOT_CHANGED = 5546;
	public static final int NONIN_TIME_NOT_CHANGED = 5545;
	public static final int NONIN_GET_SERIAL = 5544;
	public static final int NONIN_GET_MODEL = 5543;
	
	private static final String TAG = "NoninOximeter";
	private static final String UUID_GENERAL = "00001101-0000-1000-8000-00805F9B34FB";
	
	private BluetoothDevice noninOximeterDevice = null;
	private BluetoothSocket noninSocket = null;
	private ConnectThread oxConnectThread = null;
	private ConnectedOxThread oxConnectedThread = null;
	private ConnectedOxOpThread oxConnectedOpThread = null;
	private Handler mHandler;
	private boolean wristOximeter = false;
	private boolean batteryLow = false;
	/**
	 * Updated only when setFormat gets an accepted reply.
	 */
	private int dataFormat = 13;
	private int howlongWait = 0;
		
	String model = "";

	/**
	 * Constructor
	 * 
	 * @param oximeterDevice Bluetooth device
	 * @param handler dealing with messages
	 * @param wristbody Whether this is a wrist oximeter model or not
	 */
	public NoninOximeter(BluetoothDevice oximeterDevice, Handler handler, boolean wristbody) {
		noninOximeterDevice = oximeterDevice;
		mHandler = handler;
		wristOximeter = wristbody;
	}
	
	/**
	 * Constructor
	 * 
	 * @param oximeterDevice Bluetooth device
	 * @param handler dealing with messages
	 */
	public NoninOximeter(BluetoothDevice oximeterDevice, Handler handler) {
		this(oximeterDevice, handler, false);
	}

	/**
	 * A class to keep together the data we get from the Oximeter
	 */
	public class NoninData {
		public int dataFormat = 0;
		public int spO2 = 0;
		public int pulse = 0;
		/**
		 * Only format 13 records carry a timestamp. Format 8 records keep the empty string.
		 */
		public String timestamp = "";
		public boolean error = false;
		
		/**
		 * Constructor
		 * 
		 * @param format of the data
		 * @param ox reading
		 * @param hr pulse reading
		 */
		public NoninData(int format, int ox, int hr) {
			dataFormat = format;
			spO2 = ox;
			pulse = hr;
		}

		/**
		 * @param tstring timestamp of the data
		 */
		public void setTimestamp(String tstring) {
			timestamp = tstring;
		}
		
		/**
		 * @return pulse reading
		 */
		public int getPulse() {
			return pulse;
		}

		/**
		 * @return oxygen saturation level
		 */
		public int getSpO2() {
			return spO2;
		}

		/**
		 * @return the timestamp
		 */
		public String getTimeStamp() {
			return timestamp;
		}

		/**
		 * @return the dataFormat
		 */
		public int getDataFormat() {
			return dataFormat;
		}

		/**
		 * @param err Whether the data contains errors
		 */
		public void setError(boolean err) {
			error = err;
		}
		
		/**
		 * @return whether the data contains errors
		 */
		public boolean getError() {
			return error;
		}
	}
	
	/**
	 * How long to wait before connecting to the oximeter
	 * 
	 * @param howlong to wait
	 */
	public void setWait(int howlong) {
		Log.i(TAG, "set wait to " + howlong);
		// Takes effect in the next ConnectThread run, before the socket connects.
		howlongWait = howlong;
	}
	
	/**
	 * Connect to the Bluetooth device
	 * 
	 * @param successFlag integer sent to handler on success
	 * @param nosuccessflag integer sent to handler on failure
	 */
	public void connect(int successFlag, int nosuccessflag) {
		oxConnectThread = new ConnectThread(noninOximeterDevice, successFlag, nosuccessflag);
		oxConnectThread.start();
	}
	
	/**
	 * Connect to the Bluetooth device
	 * 
	 * @param successFlag integer sent to handler on success
	 */
	public void connect(int successFlag) {
		connect(successFlag, CANNOT_CONNECT_BT);
	}
	
	/**
	 * Connect to the Bluetooth device
	 */
	public void connect() {
		connect(CONNECTED_BT, CANNOT_CONNECT_BT);
	}
	
	/**
	 * Disconnect from Bluetooth device
	 */
	public void disconnect() {
		cleanup();
	}

	/**
	 * This Thread tries to connect to the bluetooth device and if successful
	 * keeps its socket for later operations.
	 */
	public class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		private int successMessage = 0;
		private int nosuccessMessage = 0;
		private String useUuid = "";

		/**
		 * Connects to the device
		 * 
		 * @param device the device to connect to
		 * @param successFlag flag to pass to Handler on success
		 * @param nosuccessFlag flag to pass to Handler on failure
		 * @param uuid of the bluetooth protocol to use
		 */
		public ConnectThread(BluetoothDevice device, int successFlag, int nosuccessFlag, String uuid) {
			// Use a temporary object that is later assigned to mmSocket,
			// because mmSocket is final
			BluetoothSocket tmp = null;
			mmDevice = device;
			successMessage = successFlag;
			nosuccessMessage = nosuccessFlag;
			useUuid = uuid;

			// Get a BluetoothSocket to connect with the given BluetoothDevice
			try {
				tmp = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString(useUuid));
			} catch (IOException ex) {
				Log.e(TAG, "Could not open socket to device " + mmDevice.toString(), ex);
				// This failure is reported from the constructor, on the thread that called
				// connect, not from run.
				mHandler.obtainMessage(nosuccessMessage, 1, -1, mmDevice).sendToTarget();
			}
			mmSocket = tmp;
		}

		/**
		 * Connects to the device
		 * 
		 * @param device bluetooth
		 * @param successFlag flag to pass to Handler on success
		 * @param nosuccessFlag flag to pass to Handler on failure
		 */
		public ConnectThread(BluetoothDevice device, int successFlag, int nosuccessFlag) {
			
			this(device, successFlag, nosuccessFlag, UUID_GENERAL);
		}

		/**
		 * Connects to the device
		 * 
		 * @param device bluetooth
		 * @param successFlag flag to pass to Handler on success
		 */
		public ConnectThread(BluetoothDevice device, int successFlag) {
			
			this(device, successFlag, CANNOT_CONNECT_BT, UUID_GENERAL);
		}
		
		/**
		 * Connects to the device
		 * 
		 * @param device the device to connect to
		 */
		public ConnectThread(BluetoothDevice device) {
			
			this(device, CONNECTED_BT, CANNOT_CONNECT_BT, UUID_GENERAL);
		}

		public void run() {

			// Waits the time set by setWait before the blocking connect.
			Utils.waitABit(howlongWait, TAG);
			// With no socket the constructor has already sent the failure message.
			if (mmSocket == null) {
				return;
			}
			
			// Connect the device through the socket. This will block
			// until it succeeds or throws an exception
			try {
				mmSocket.connect();
			} catch (IOException connectException) {
				Log.e(TAG, "Could not connect to device " + mmDevice.toString(), connectException);
				
				// Unable to connect; close the socket and get out
				mHandler.obtainMessage(nosuccessMessage, 1, -1, mmDevice).sendToTarget();
				try {
					mmSocket.close();
				} catch (IOException closeException) {
					Log.e(TAG, "Could not close device " + mmDevice.toString(), closeException);
				}
				return;
			}
			
			// keep the connected socket for later operations
			noninSocket = mmSocket;

			// Done with this thread - inform calling code - 1 is for status
			mHandler.obtainMessage(successMessage, 1, -1, mmDevice).sendToTarget();
		}

		/**
		 * Will cancel an in-progress connection, and close the socket
		 */
		public void cancel() {
			if (mmSocket != null) {
				try {
					mmSocket.close();
				} catch (IOException e) {
					Log.e(TAG, "Could not close device " + mmDevice.toString(), e);
				}
			}
		}
	}

	public void setNoninSocket(BluetoothSocket sock) {
		this.noninSocket = sock;
	}
	
	/**
	 * Start reading data from the oximeter
	 */
	public void getData() {
		
		Log.i(TAG, "in get data");
		// this assumes the connect and potentially setting the date has already been done
		
		
		// Start the thread to manage the connection and perform transmissions
		if (noninSocket != null) {
			// Needs a successful connect or a setNoninSocket call first. Otherwise only a warning
			// is logged.
			oxConnectedThread = new ConnectedOxThread(noninSocket);
			
			if (oxConnectedThread != null)
				oxConnectedThread.start();  // loops reading data from socket until stopped
		} else {
			Log.w(TAG, "Socket is null");
		}
	}

	/**
	 * Stop reading data from the oximeter 
	 */
	public void stopData() {
		
		if (oxConnectedThread != null) {
			oxConnectedThread.stopRead();
		}
	}

	/**
	 * Deals with reading data from active oximeter connection
	 */
	private class ConnectedOxThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private volatile boolean gettingData = false;

		/**
		 * Constructor to start reading from information for the connected
		 * oximeter
		 * 
		 * @param socket Bluetooth socket
		 */
		public ConnectedOxThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;

			// Get the input stream; using a temp object because
			// the member stream is final
			Log.i(TAG, "inside connected ox thread create");
			try {
				tmpIn = socket.getInputStream();
			} catch (IOException ex) {
				Log.e(TAG, "Could not get input or output stream", ex);
			}
			Log.i(TAG, "done connected thread create");
			mmInStream = tmpIn;
		}

		/**
		 * Read data from the Oximeter in a loop; terminates when stopRead called
		 */
		public void run() {
			byte[] buffer = new byte[128];
			int bytes;
			// bytes of a record that the last read ended inside, kept at the start of buffer
			int kept = 0;

			Log.i(TAG, "inside connected ox thread run");
			
			gettingData = true;
			// Keep listening to the InputStream while connected
			while (gettingData) {
				try {
					// Read from the InputStream
					bytes = mmInStream.read(buffer, kept, buffer.length - kept);
					if (bytes < 0) {
						throw new IOException("end of stream");
					}
					bytes += kept;

					// The kept bytes and this read are parsed together, starting from offset 0.
					kept = bytes - interpretAllOxData(buffer, bytes);
					System.arraycopy(buffer, bytes - kept, buffer, 0, kept);
				} catch (IOException ex) {
					Log.e(TAG, "Read problem", ex);
					
					// get out
					mHandler.obtainMessage(NONIN_STOP_DATA, 0, -1).sendToTarget();
					gettingData = false;
				}
			}
		}
		
		/**
		 * Stop reading by turning off the boolean flag
		 */
		public void stopRead() {
			gettingData = false;
		}

		/**
		 * To close the input stream
		 */
		public void cancel() {
			try {
				mmInStream.close();
			} catch (IOException e) {
				Log.e(TAG, "Could not close input stream", e);
			}
		}
	}

	/**
	 * Get the current time of the oximeter clock
	 */
	public void getTime() {
		
		Log.i(TAG, "in get time");
				
		doOperation(NONIN_GET_TIME);
	}

	/**
	 * Get the serial of the oximeter
	 */
	public void getSerial() {
		
		Log.i(TAG, "in get serial");
				
		doOperation(NONIN_GET_SERIAL);
	}

	/**
	 * Get the model of the oximeter
	 */
	public void getModel() {
		
		Log.i(TAG, "in get model");
				
		doOperation(NONIN_GET_MODEL);
	}

	/**
	 * Set time on the oximeter
	 */
	public void setTime() {
		
		Log.i(TAG, "in set time");
				
		doOperation(NONIN_SET_TIME);		
	}

	/**
	 * Set the data format of the oximeter to format 8
	 */
	public void setData8() {
		
		Log.i(TAG, "in set data8");
				
		doOperation(NONIN_SET_FORMAT_8);		
	}

	/**
	 * Set the data format of the oximeter to format 2
	 */
	public void setData2() {
		
		Log.i(TAG, "in set data2");
				
		doOperation(NONIN_SET_FORMAT_2);		
	}

	/**
	 * Set the data format of the oximeter to format 13
	 */
	public void setData13() {
		
		Log.i(TAG, "in set data13");
				
		doOperation(NONIN_SET_FORMAT_13);		
	}

	/**
	 * Start a thread to do this operation
	 * 
	 * @param operation to be done on the oximeter
	 */
	public void doOperation(int operation) {
		
		Log.i(TAG, "in do op " + operation);
				
		if (noninSocket != null) {
			// Each call starts a new thread on the shared socket, and only the latest one is kept
			// for cleanup. Operation threads and the getData thread read the same input stream, so
			// run operations one at a time and before getData.
			oxConnectedOpThread = new ConnectedOxOpThread(noninSocket, operation);
			
			if (oxConnectedOpThread != null)
				oxConnectedOpThread.start();  // does the op once on the socket
		} else {
			Log.w(TAG, "Socket is null");
		}
	}

	/**
	 * Deals with doing basic operations with the connected oximeter
	 */
	private class ConnectedOxOpThread extends Thread {
		private BluetoothSocket mmSocket;
		private InputStream mmInStream = null;
		private OutputStream mmOutStream = null;
		private int operation = 0;
		byte[] res;

		/**
		 * Constructor to do an operation on the connected oximeter
		 * 
		 * @param socket Bluetooth socket
		 * @param op operation to be done
		 */
		public ConnectedOxOpThread(BluetoothSocket socket, int op) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			operation = op;

			// Get the input and output streams
			Log.i(TAG, "inside connected ox op thread create");
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException ex) {
				Log.e(TAG, "Could not get input or output stream", ex);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		/**
		 * Do chosen operation once then terminate
		 */
		public void run() {

			Log.i(TAG, "inside connected ox op thread run");
			
			switch (operation) {
			case NONIN_GET_SERIAL:
				getSerial();
				break;
			case NONIN_GET_MODEL:
				getModel();
				break;
			case NONIN_GET_TIME:
				getTime();
				break;
			case NONIN_SET_TIME:
				setTime();
				break;
			case NONIN_SET_FORMAT_8:
				setConfigDD();
				break;
			case NONIN_SET_FORMAT_13:
				setFormat(13, NONIN_SET_FORMAT_13);
				break;
			case NONIN_SET_FORMAT_2:
				setFormat(2, NONIN_SET_FORMAT_2);
				break;
			default:
				Log.i(TAG, "unknown op " + operation);
				break;
			}
			
		}

		/**
		 * Read the time on the oximeter clock
		 */
		public void getTime() {
			
			Log.i(TAG, "in get time");
					
			byte[] req = {0x02, 0x72, 0x00, 0x03};
			
			res = sendCommand(req);
			
			if (res != null) {
				
				// A time reply is recognised only by its first two bytes. Any other reply is
				// logged, and nothing is sent to the handler.
				if ((res[0] & 0xFF) == 0x02 &&
					(res[1] & 0xFF) == 0xF2)  {


					// Year through second are taken from bytes 3 to 8 as plain byte values,
					// without convertDec.
					byte year = res[3];
					byte month = res[4];
					byte day = res[5];
					byte hour = res[6];
					byte minute = res[7];
					byte second = res[8];
								
					Time gottime = new Time();
					// Time months are 0-based, and the device year is counted from 2000.
					gottime.set(second, minute, hour, day, month - 1, year + 2000);
					String timestring = gottime.format("%Y-%m-%d %H:%M:%S"); 
					Log.i(TAG, "got time " + timestring + Utils.hexString(res, res.length));
					mHandler.obtainMessage(NONIN_GET_TIME, timestring.length(), -1, timestring).sendToTarget();
				} else {
					Log.i (TAG, "expected time got " + Utils.hexString(res, 22));
				}

			}
		}

		/**
		 * Set the time of the oximter clock
		 */
		public void setTime() {
			
			Log.i(TAG, "in set time");
					
			Time now = new Time();
			now.setToNow();
			Log.i(TAG, "got time " + now.toString());
			int year = now.year;
			int month = now.month;
			int day = now.monthDay;
			int hour = now.hour;
			int minute = now.minute;
			int second = now.second;
			
			Log.i(TAG, "year " + year + " month " + month + " day " + day +
					" hour " + hour + " minute " + minute + " second " + second);
			
			// Time.month is 0-based, so it is sent plus one. The year is sent as its offset from
			// 2000 in a single byte.
			byte[] req = {0x02, 
					  0x72, 
					  0x06, 
					  (byte) (year - 2000), 
					  (byte) (month + 1), 
					  (byte) day,
					  (byte) hour,
					  (byte) minute,
					  (byte) second,
					  0x03};
			
			Log.i(TAG, "going to write " + req.toString() + Utils.hexString(req, 10));
			
			if (mmOutStream != null) {
				write(req);
			}
		}

		/**
		 * Get the serial of the oximeter
		 */
		public void getSerial() {
			
			Log.i(TAG, "in get tserial");
					
			byte[] req = {0x02, 0x74, 0x02, 0x02, 0x02, 0x03};
			
			res = sendCommand(req);
			
			if (res != null) {
				Log.i(TAG, "got serial " + Utils.hexString(res, res.length));
			}

		}

		/**
		 * Get the model of the oximeter
		 */
		public void getModel() {
			
			Log.i(TAG, "in get model");
					
			byte[] req = {0x02, 0x74, 0x02, 0x05, 0x05, 0x03};
			
			res = sendCommand(req);
			
			if (res != null) {
				Log.i(TAG, "got model " + Utils.hexString(res, res.length));
				// model name is in bytes 4 to 7 of the response
				byte[] modelb = {res[4], res[5], res[6], res[7]};
				try {
					model = new String(modelb, "ASCII");
				} catch (Exception ex) {
					Log.e(TAG, "Could not get ascii", ex);
					// Falls back to the platform default charset if ASCII decoding throws.
					model = new String(modelb);
				}
				Log.i(TAG, "model " + model);
			}
		}

		/**
		 * Configure the oximeter for the 8 bit data format
		 */
		public void setConfigDD() {
			
			// Send "DD" to configure the data format
			// D = 0x44
			byte[] req = {0x44, 0x44};
			
			Log.i(TAG, "sending command " + Utils.hexString(req, 2));
			byte[] res = sendCommand(req);

			if (checkAck(res)) {
				Log.i(TAG, "ok config");
			} else {
				Log.i(TAG, "not ok config");
			}
		}


		/**
		 * Change the oximeter format to 13 or 2 version
		 *
		 * @param format to set oximeter to
		 * @param message to return to caller
		 */
		public void setFormat(int format, int message) {
			
			Log.i(TAG, "in set format");
					
			byte bformat = (byte) format;
			
			byte[] req = null;
			
			if (wristOximeter) {
				byte formatCode = 0;
				if (format == 13) {
					formatCode = 0x01;
				} else {
					formatCode = 0x21;
				}
				req = new byte[8];
				req[0] = 0x02;
				req[1] = 0x70;
				req[2] = 0x04;
				req[3] = 0x02;
				req[4] = bformat;
				req[5] = formatCode;
				req[7] = 0x03;
				// Wrist models take an 8-byte request. The checksum covers bytes 0 to 5 and goes
				// in byte 6, before the trailing 0x03. E.g. for format 13 the bytes 02 70 04 02 0D
				// 01 give 0x86.
				req[6] = checkSum(req, 6);
				
				Log.i(TAG, "using new 3150 req format " + Utils.hexString(req, 8));
			} else {
				// Other models take a 6-byte request with no checksum.
				byte lengthbyte = 2;
				req = new byte[] { 0x02, 0x70, lengthbyte, 0x02, bformat, 0x03};
				Log.i(TAG, "using old req format " + Utils.hexString(req, 6));
			}
			byte[] res = sendCommand(req);
			
			if (checkAck(res)) {
				// dataFormat changes only when checkAck accepts the reply. Otherwise it is left as
				// it was and NONIN_FORMAT_NOT_CHANGED is sent.
				dataFormat = format;
				mHandler.obtainMessage(message, 0, -1).sendToTarget();
			} else {
				mHandler.obtainMessage(NONIN_FORMAT_NOT_CHANGED, 0, -1).sendToTarget();
			}
		}

		/**
		 * Write to the connected OutStream.
		 * 
		 * @param bytes
		 *            The bytes to write
		 */
		public void write(byte[] bytes) {

			try {
				mmOutStream.write(bytes);
			} catch (IOException e) {
				Log.e(TAG, "write problem", e);
			}
		}

		/**
		 * Send a command and return the response
		 */
		private byte[] sendCommand(byte[] req) {
			
			byte[] res0 = null;
			
			// Returns null without writing when the output stream could not be obtained.
			if (mmOutStream != null) {
				write(req);
				res0 = read_response();
			}

			return res0;
		}
		
		/**
		 * @return the response from the oximeter
		 */
		public byte[] read_response() {
			
			int bytes = 0;
			byte[] buffer = new byte[128];
			
			try {
				// One read returns whatever has arrived, up to 128 bytes. The whole 128-byte
				// buffer is returned, not trimmed to the count, so bytes past the count are zero
				// and callers index fixed offsets.
				bytes = mmInStream.read(buffer);
				Log.i(TAG, "read " + Utils.hexString(buffer, bytes));
			} catch (IOException ex) {
				Log.e(TAG, "Read problem", ex);
				
				// get out
				mHandler.obtainMessage(NO_RESPONSE, 0, -1).sendToTarget();
				// On a read failure the handler gets NO_RESPONSE and callers get null. Each
				// operation checks for null before indexing.
				buffer = null;
			}
			
			return buffer;
		}

		/**
		 * To close the input and output streams
		 */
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
	 * Calculate a check sum from specified length of given byte array
	 * 
	 * @param command buffer to check
	 * @param length to check
	 * @return sum of array elements 0-length
	 */
	private byte checkSum(byte[] command, int length) {

		int count = 0;
		byte chk = 0;

		for (int i = 0; i < length; i++) {
			// Bytes are signed, but only the low 8 bits of the sum are kept, so the result equals
			// the unsigned sum modulo 256. E.g. 2 + 112 + 4 + 2 + 13 + 1 = 134, giving 0x86.
			count += command[i];
		}
		chk = (byte) count;
		Log.i(TAG, "checksum for " + Utils.hexString(command, length) + " is "
				+ count + " " + chk + " " + String.format("%02X ", chk));
		return (chk);
	}

	/**
	 * Interpret the records read from the oximeter and pass them to the handler
	 *
	 * @param buffer array of data-like bytes
	 * @param len length of buffer
	 * @return where the first record that is not whole yet starts, or len
	 */
	private int interpretAllOxData(byte[] buffer, int len) {
		
		int bindex = 0;
		boolean stillData = true;
		boolean errorData = false;
		
		NoninData newdata = null;
	
		// iterate over buffer checking message header and
		// guessing message type by length
		while (bindex < len && stillData) {
			
			int usingFormat = 8;
			int dataSize = 0;
			errorData = false;
			
			// 00 02 marker for format 13 data
			if ((buffer[bindex] & 0xFF) == 0x00 && bindex + 1 < len &&
				(buffer[bindex + 1] & 0xFF) == 0x02) {
				usingFormat = 13;
				dataSize = 22;
			} else if (buffer[bindex] == 6 || buffer[bindex] == 21) {
				// ack or nonack
				usingFormat = 0;
				dataSize = 1;
			} else if (buffer[bindex] == 02 || buffer[bindex] == 242) {
				// assume time indicated
				usingFormat = 1;
				dataSize = 10;
			} else {
				// otherwise assume a 4 byte, 8 bit format record
				usingFormat = 8;
				dataSize = 4;
			}
			
			// A record that would run past the bytes actually read ends the loop; the reader
			// keeps its bytes and parses them with the next read. E.g. with len 30 and a 22-byte
			// format 13 record starting at bindex 22, bytes 22 to 29 are kept.
			if (bindex + dataSize > len) {
				break;
			}
			
			switch (usingFormat) {
			
			case 0:
				
				break;

			case 1:
			
				String timestring = deciferTime(buffer, bindex);
				Log.i(TAG, "got timestring out of sync " + timestring);
				mHandler.obtainMessage(NONIN_GET_TIME, timestring.length(), -1, timestring).sendToTarget();
			
				break;

			case 8:
				
				// In a format 8 record, status is at 0, pulse at 1, SpO2 at 2 and the second
				// status byte at 3.
				int hr = buffer[bindex + 1] & 0xFF;
				int spo2 = buffer[bindex + 2];
				
				byte status1 = buffer[bindex + 0];
				byte status2 = buffer[bindex + 3];
				
				if ((status1 & 0x20) == 0x20 ||
					(status1 & 0x10) == 0x10 ||
					(status1 & 0x08) == 0x08 ||
					(status1 & 0x04) == 0x04 ||
					(status2 & 0x08) == 0x08) {
				
					// near error cases
					Log.e(TAG, "Warning about oximeter reading accuracy");
					errorData = true;
					mHandler.obtainMessage(NONIN_SENSOR_INACCURATE, 0, -1).sendToTarget();
				}

				// battery low
				if ((status2 & 0x01) == 0x01 && ! batteryLow) {
					Log.i(TAG, "battery low");
					batteryLow = true;
					mHandler.obtainMessage(NONIN_BATTERY_LOW, 0, -1).sendToTarget();
				}

				newdata = new NoninData(usingFormat, spo2, hr);
				newdata.setError(errorData);
				mHandler.obtainMessage(NONIN_GET_DATA, 1, -1, newdata).sendToTarget();
			
				break;

			case 13:
				
				// The format 13 fields sit at fixed offsets in the 22-byte record: status at 14
				// and 15, pulse at 17, SpO2 at 19, and six time bytes starting at 7.
				hr = buffer[bindex + 17] & 0xFF;
				spo2 = buffer[bindex + 19];

				byte statusMSB = buffer[bindex + 14];
				byte statusLSB = buffer[bindex + 15];
				
				if ((statusMSB & 0x01) == 0x01 ||
					(statusLSB & 0x10) == 0x10) {
					
					Log.w(TAG, "Not current measurement");
					errorData = true;
					mHandler.obtainMessage(NONIN_REDO_MEASUREMENT, 0, -1).sendToTarget();
				}

				// battery low
				if ((statusLSB & 0x01) == 0x01 && ! batteryLow) {
					Log.i(TAG, "battery low");
					batteryLow = true;
					mHandler.obtainMessage(NONIN_BATTERY_LOW, 0, -1).sendToTarget();
				}

				timestring = deciferTime(buffer, bindex + 7);
				
				newdata = new NoninData(usingFormat, spo2, hr);
				newdata.setTimestamp(timestring);
				newdata.setError(errorData);
				mHandler.obtainMessage(NONIN_GET_DATA, 1, -1, newdata).sendToTarget();

				Log.i(TAG, "hr " + hr + " spo2 " + spo2);
			
				break;

			default:
				
				Log.w(TAG, "unknown data format " + Utils.hexString(buffer, len));
				spo2 = hr = 0;
				break;
			}
			
			// Each pass moves past exactly one record. Ack and nak bytes are skipped without
			// sending a message.
			bindex += dataSize;
		}

		return bindex;
	}
	
	/**
	 * Convert decimal stored as Hex back to decimal
	 * 
	 * @param bgiven byte to be converted
	 * @return converted int
	 */
	private int convertDec(byte bgiven) {
		
		// Each nibble holds one decimal digit. E.g. 0x59 (89) gives 5 * 10 + 9 = 59.
		return ((bgiven / 16) * 10) + (bgiven % 16);	
	}
	
	/**
	 * Deciphers the time given by the oximeter
	 * 
	 * @param res from oximeter
	 * @param offset in buffer
	 * @return formatted time string
	 */
	private String deciferTime(byte[] res, int offset) {
		
		byte year = res[offset];
		byte month = res[offset + 1];
		byte day = res[offset + 2];
		byte hour = res[offset + 3];
		byte minute = res[offset + 4];
		byte second = res[offset + 5];
		
		Log.i(TAG, year + " " + month + " " + day + " " + hour + " " + minute + " " + second);

		// Each field goes through convertDec before use, so a month byte of 0x12 becomes 12.
		int yr = convertDec(year);
		int mn = convertDec(month);
		int dy = convertDec(day);
		int hr = convertDec(hour);
		int mt = convertDec(minute);
		int sc = convertDec(second);
		
		Log.i(TAG, yr + " " + mn + " " + dy + " " + hr + " " + mt + " " + sc);
		
		// The device month is 1-based and Time months are 0-based. The year is counted from 2000,
		// so a month of 12 is set as index 11.
		Time gottime = new Time();
		
		// year must be 2000+
		gottime.set(sc, mt, hr, dy, mn - 1, yr + 2000);
		
		String tstring = gottime.format("%Y-%m-%d %H:%M:%S");
		
		return tstring;
	}

	/**
	 * @param buffer response from the oximeter
	 * @return true only if the oximeter answered with an ack
	 */
	private boolean checkAck(byte[] buffer) {
		
		// Starts false, so a null buffer (no answer), or a first byte that is neither 0x06 nor
		// 0x15, counts as failure. Only an ack returns true.
		boolean success = false;

		// check ack in buffer to see if command succeeded
		if (buffer != null) {

			Log.i(TAG, "ack is " + buffer[0]);
			if ((buffer[0] & 0xFF) == 0x06) {
				// do nothing, reception ok
				Log.i(TAG, "successful operation");
				success = true;
			} else if ((buffer[0] & 0xFF) == 0x15) {
				Log.w(TAG, "unsuccessful operation");
				success = false;
			} else {
				// neither ack nor nak
				Log.w(TAG, "got odd ack from device "
						+ String.format("%02X ", buffer[0]));
			}
		}
		
		return success;
	}

	/**
	 * General housekeeping finishing off of the Bluetooth connection
	 */
	public void cleanup() {

		// close threads and sockets
		if (oxConnectedThread != null) {
			// interrupt the connected thread
			oxConnectedThread.interrupt();
			// An interrupt alone does not end a blocked stream read. Closing the input stream
			// makes the read fail, which sends NONIN_STOP_DATA and ends the loop.
			oxConnectedThread.cancel();
		}

		if (oxConnectedOpThread != null) {
			oxConnectedOpThread.cancel();
		}
		
		// A socket made by connect() belongs to oxConnectThread, and its cancel closes that
		// socket. A socket supplied only through setNoninSocket is closed directly.
		if (oxConnectThread != null) {
			oxConnectThread.cancel();
		} else if (noninSocket != null) {
			try {
				noninSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Could not close device ", e);
			}
		}
	}
}
