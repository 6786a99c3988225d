package ca.fenlenia.medlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Library to interface with and get data from an ECG device once the
 * proper bluetooth connection has been made.
 * To handle the samples of every packet in the reading thread, specify a Method
 * and the object containing the method in the constructor.
 * The method should take just one parameter, the EcgData object that it is
 * being passed.
 * If you do not specify a method, the data will be sent back in a
 * Message with what=ECG_SAMPLES, arg1=25
 */
public class EmotionEcg {

	private static final String TAG = "EmotionEcg"; // for logging
	
	private BluetoothDevice ecgDevice = null;
	private BluetoothSocket ecgSocket = null;
	private ConnectThread ecgConnectThread = null;
	private ConnectedEcgThread ecgConnectedThread = null;
	private ConnectedEcgOpThread ecgConnectedOpThread = null;
	private Handler mHandler = null;
	/** If you would like it, a user-specified method to be called
	 * with the samples of every packet */
	private Method sampleMethod = null;
	/** An object for the method to be used */
	private Object methodObject = null;
	private boolean batteryLow = false;
	/** how long to wait before connecting */
	private int howlongWait = 0;

	/**
	 * Service UUID for the RFCOMM socket unless ConnectThread is given another one.
	 */
	private static final String UUID_GENERAL = "00001101-0000-1000-8000-00805F9B34FB";

	/**
	 * Codes sent through mHandler, several also used as operation codes for doOperation. All
	 * values are distinct so they can be told apart.
	 */
	public static final int ECG_SAMPLES = 15550;
	public static final int GET_DATA = 15552;
	public static final int STOP_DATA = 15553;
	public static final int WBAOM0 = 15555;
	public static final int WBAOMS = 15556;
	public static final int NO_RESPONSE = 15557;
	public static final int CONNECTED_BT = 15558;
	public static final int CANNOT_CONNECT_BT = 15559;
	public static final int WBAOM1 = 15554;
	public static final int SENSOR_INACCURATE = 15551;
	public static final int BATTERY_LOW = 15549;
	public static final int SETUP = 15548;

	public static final int WBASG0 = 15547;
	public static final int WBASG1 = 15546;
	public static final int WBASH0 = 15545;
	public static final int WBASH1 = 15544;
	public static final int WBAFS1 = 15543;
	public static final int WBAFS2 = 15542;
	public static final int WBAFS4 = 15541;
	public static final int WBAFS8 = 15540;
	public static final int WBAFST = 15539;
	public static final int SETUP_AND_START = 15538;

	/** how long to wait between parts of a command */
	public static final int WAIT_BETWEEN_COMMANDS = 500;

	private int samplingFrequency = 100;  // default to 100 Hz
	private int signalResolution = 16;
	private int highPassFilter = 1; //default filter of 1 Hz
	
	/** How many hr values to store together for an average */
	private int[] ecgHrData = null;
	/** What index is now next */
	private int currentHrIndex = 0;
		
	
	/**
	 * Instantiate a connection to an Ecg device.
	 * The method is called with every packet of 25 samples received.
	 * USE WITH CAUTION. Make sure the method
	 * is low-cost. It will make for an inaccurate reading of data pacing
	 * if the method takes too long to run.
	 * @param ecg the Ecg case to connect to
	 * @param sh overall handler in main app
	 * @param tmpMethod - a method for samples to be sent to
	 * @param obj - the object where tmpMethod is local to
	 */
	public EmotionEcg(BluetoothDevice ecg, Handler sh, Method tmpMethod, Object obj) {
		Log.i(TAG, "making emotion ecg");
		ecgDevice = ecg;
		mHandler = sh;
		sampleMethod = tmpMethod;
		methodObject = obj;
	}
	
	/**
	 * Instantiate a connection to an Ecg device.
	 * @param ecg the Ecg case to connect to
	 * @param sh overall handler in main app
	 */
	public EmotionEcg(BluetoothDevice ecg, Handler sh) {
		this(ecg, sh, null, null);
	}
	
	/**
	 * A class to wrap possible data from an Ecg packet
	 */
	public class EcgData {
		/** how to interpret the data */ 
		public float dataFormat = 0.7f;
		public int ecg_data[] = null;
		/** heart rate interval in milliseconds between beats */
		public int rr_interval = 0;
		public boolean got_rr_interval = false;
		/** time when an R peak occurred */
		public int rpeak_time = 0;
		/** samples */
		public int[] sample_data = null;
		/** packet number */
		public int packetNumber = 0;
        /**
         * Constructor for a block of ecg data
         * @param got_rr true when an RR was received
         * @param rr the interval in milliseconds between heart beats
         */
        public EcgData(boolean got_rr, int rr) {
			rr_interval = rr;
			got_rr_interval = got_rr;
		}

		public void setSamples(int[] usesamples) {
			sample_data = usesamples;
		}
		
		public int[] getSamples() {
			return sample_data;
		}

		public void setPeak(int rpeak) {
			rpeak_time = rpeak;
		}
		
		public int getPeak() {
			return rpeak_time;
		}
		
		public float getDataFormat() {
			return dataFormat;
		}
		
		public int getRrInterval() {
			return rr_interval;
		}
		
		public boolean gotRrInterval() {
			return got_rr_interval;
		}
		
		public void setPacketNumber(int pnum) {
			packetNumber = pnum;
		}
		
		public int getPacketNumber() {
			return packetNumber;
		}
	}


	/*****************************************************************************
	 * 
	 * set properties of device
	 * 
	 *****************************************************************************/

	/**
	 * Set the signal resolution, to be done before doing the setupAndStartRead.
	 * @param resolution 100 selects wbasg1, any other value wbasg0
	 */
	public void setSignalResolution(int resolution) {
		signalResolution = resolution;
	}
	
	/**
	 * Set high pass filter, to be done before doing the setupAndStartRead.
	 * @param filter 1 or 10
	 */
	public void setHighPassFilter(int filter) {
		highPassFilter = filter;
	}
	
	/**
	 * Set heart rate sampling frequency, to be done before doing the setupAndStartRead.
	 * @param frequency 100, 125, 250, 500, or 1000
	 */
	public void setSamplingFrequency(int frequency) {
		samplingFrequency = frequency;
	}

	/**
	 * Set how long to wait before connecting, in milliseconds.
	 * @param howlong how many milliseconds
	 */
	public void setWait(int howlong) {
		howlongWait = howlong;
	}

	/*
	 * Connecting and reading data from bluetooth device thread
	 */

	/**
	 * Connect to Ecg
	 * 
	 *@param successFlag will be returned by the message if it is successful connecting
	 *@param nosuccessFlag will be returned by the message if cannot connect
	 */
	public void connect(int successFlag, int nosuccessFlag) {
		ecgConnectThread = new ConnectThread(ecgDevice, successFlag, nosuccessFlag);
		ecgConnectThread.start();
	}

	/**
	 * Connect to Ecg
	 * 
	 *@param successFlag will be returned by the message if it is successful connecting
	 */
	public void connect(int successFlag) {
		connect(successFlag, CANNOT_CONNECT_BT);
	}

	/**
	 * Connect to Ecg
	 * 
	 */
	public void connect() {
		connect(CONNECTED_BT, CANNOT_CONNECT_BT);
	}

	public void disconnect() {
		cleanup();
	}

	public class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		private int successMessage = 0;
		private int nosuccessMessage = 0;
		private String useUuid = "";


		public ConnectThread(BluetoothDevice ecg, int successFlag, int nosuccessFlag,
				String uuid) {
			// Use a temporary object that is later assigned to mmSocket,
			// because mmSocket is final
			BluetoothSocket tmp = null;
			mmDevice = ecg;
			successMessage = successFlag;
			nosuccessMessage = nosuccessFlag;
			useUuid = uuid;

			// Get a BluetoothSocket to connect with the given BluetoothDevice
			try {
				tmp = mmDevice.createRfcommSocketToServiceRecord(UUID
						.fromString(useUuid));
			} catch (IOException e) {
				Log.e(TAG, "Could not open socket to device "
						+ mmDevice.toString(), e);
				// Failure to create the socket is reported right away from the constructor, on the
				// caller's thread.
				mHandler.obtainMessage(nosuccessMessage, 1, -1, mmDevice)
				.sendToTarget();
			}
			mmSocket = tmp;
		}

		public ConnectThread(BluetoothDevice ecg, int successFlag, int nosuccessFlag) {
			this(ecg, successFlag,nosuccessFlag, UUID_GENERAL);
		}

		public ConnectThread(BluetoothDevice ecg, int successFlag) {
			this(ecg, successFlag, CANNOT_CONNECT_BT, UUID_GENERAL);
		}

		public ConnectThread(BluetoothDevice ecg) {
			this(ecg, CONNECTED_BT, CANNOT_CONNECT_BT, UUID_GENERAL);
		}

		public void run() {
			// The optional delay from setWait runs before the blocking connect.
			Utils.waitABit(howlongWait, TAG);
			// With no socket the constructor has already sent the failure message.
			if (mmSocket == null) {
				return;
			}

			try {
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				mmSocket.connect();
			} catch (IOException connectException) {
				// Unable to connect; close the socket and get out
				Log.e(TAG, "Could not connect to device " + mmDevice.toString(),
						connectException);
				mHandler.obtainMessage(nosuccessMessage, 1, -1, mmDevice)
				.sendToTarget();

				try {
					mmSocket.close();
				} catch (IOException closeException) {
					Log.e(TAG, "Could not close device " + mmDevice.toString(),
							closeException);
				}
				return;
			}

			// Keep the connected socket for reading and operations
			ecgSocket = mmSocket;
			mHandler.obtainMessage(successMessage, 1, -1, mmDevice).sendToTarget();
		}

		/** Will cancel an in-progress connection, and close the socket */
		public void cancel() {
			Log.i(TAG, "in connect cancel");
			if (mmSocket != null) {
				try {
					mmSocket.close();
				} catch (IOException e) {
					Log.e(TAG, "Could not close device " + mmDevice.toString(), e);
				}
			}
		}
	}

	/*
	 * Reading data
	 */

	/**
	 * Get data from the connected Ecg case,
	 * and go back to Activity to do what it wants with it.
	 */

	public void getData() {
		Log.i(TAG, "in get data");
		if (ecgSocket != null) {
			ecgConnectedThread = new ConnectedEcgThread(ecgSocket);

			if (ecgConnectedThread != null) {
				ecgConnectedThread.start();
			}
		} else {
			Log.w(TAG, "Socket is null");
		}
	}

	public void stopData() {
		Log.i(TAG, "in stopData");
		if (ecgConnectedThread != null) {
			// The reader is stopped before the device is told to stop sending.
			ecgConnectedThread.stopRead();
			stopAndIdle();
				
		}
	}

	/**
	 * A class to make the connection to input stream
	 * and read data packets.
	 */
	private class ConnectedEcgThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private volatile boolean gettingData;

		/**
		 * Constructor for a connected ecg thread
		 * @param socket the Bluetooth socket
		 */
		public ConnectedEcgThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;

			// Get the input stream, using a temp object
			// because the member stream is final
			try {
				tmpIn = socket.getInputStream();
			} catch (IOException e) {
				Log.e(TAG, "Could not get input or output stream", e);
			}

			mmInStream = tmpIn;
		}

		/**
		 * Read packets of data.
		 * For every complete packet,
		 * calculate heart rate from the RR interval present
		 * and if this was specified by the user,
		 * run sampleMethod on the ecg data, otherwise
		 * send the samples in a message.
		 */
		public void run() {
			byte[] buffer; // buffer store for the stream
			byte[] packet; // buffer for whole packet
			int packet_index = 0;
			buffer = new byte[1024];
			packet = new byte[256];
			int bytes; // bytes returned from read()
			EcgData newdata = null;
			int pulse = 0;

			gettingData = true;
			// Keep listening to the InputStream while connected
			while (gettingData) {
				try {
					// Read from the InputStream

					bytes = mmInStream.read(buffer);
					if (bytes < 0) {
						throw new IOException("end of stream");
					}

					for (int i = 0; i < bytes; i++) {
						//check for new packet
						if (haveNewPacket(buffer, bytes, i, packet, packet_index)) {
							// interpret the packet collected so far
							newdata = interpretEcgPacket(packet, packet_index);
							if (newdata != null) {
								pulse = calcHeartRate(newdata);
								// Zero means this packet had no usable RR interval, so no heart
								// rate message is sent.
								if (pulse != 0) {
									mHandler.obtainMessage(GET_DATA, pulse, -1).sendToTarget();
								}
								int[] sampl = newdata.getSamples();
								if (sampl != null) {
									if (sampleMethod != null && methodObject != null) {
										try {
											Object[] parameters = new Object[1];
											parameters[0] = newdata;
											// The user method runs on the reader thread, so a slow
											// method delays reading. Any exception is caught and
											// logged so reading goes on.
											sampleMethod.invoke(methodObject, parameters);
										} catch (Exception e) {
											Log.e(TAG, "problem calling ecg method " + e);
										}
									} else {
										// arg1 is 25 because each packet carries 25 samples.
										mHandler.obtainMessage(ECG_SAMPLES, 25, -1, newdata).sendToTarget();
									}
								}
							}
							packet_index = 0;
							packet = new byte[256];
							// The start byte that closed the previous packet becomes byte 0 of the
							// new one.
							packet[packet_index] = buffer[i];
							packet_index++;
						} else {
							// Bytes past 256 are dropped and logged. The packet then fails the
							// 64-byte check when it is closed.
							if (packet_index > 255) {
								Log.e(TAG, "oops packet index too big " + i + " "
										+ Utils.hexString(buffer, bytes));
							} else {
								packet[packet_index] = buffer[i];
								packet_index++;
							}
						}

					}
				} catch (IOException e) {
					Log.e(TAG, "Read ecg problem", e);
					// A read failure ends the loop and tells the handler with STOP_DATA.
					mHandler.obtainMessage(STOP_DATA, 0, -1).sendToTarget();
					gettingData = false;
				}
			}
		}

		/**
		 * Look at the buffer and decide if there is a new packet starting.
		 * A packet starts with two 0xCF bytes.
		 * @param buffer
		 * @param bytes length of buffer
		 * @param i index in buffer ot check
		 * @param packet - a packet being saved
		 * @param packet_index index in packet
		 * @return true if there is a new packet
		 */
		private boolean haveNewPacket(byte buffer[], int bytes, int i, byte packet[], int packet_index) {
			boolean newp = false;
			// A 0xCF byte starts a new packet when the read returned only that one byte, when 64
			// bytes (one full packet) are already collected, or when the next byte is also 0xCF.
			// Otherwise it is kept as packet data.
			if ((buffer[i] & 0xFF) == 0xCF) {
				if (bytes == 1) {
					newp = true;
				} else if (packet_index == 64) {
					newp = true;
				} else if ((bytes > 1) && (i < bytes - 1) && ((buffer[i+1]&0xFF) == 0xCF)) {
					newp = true;
				} 
			}
			return newp;
		}

		public void stopRead() {
			gettingData = false;
		}

		/* Call this from the main activity to shutdown the connection */
		public void cancel() {
			Log.i(TAG, "in connected cancel");
			try {
				mmInStream.close();
			} catch (IOException e) {
				Log.e(TAG, "Could not close input stream", e);
			}
		}
	}

	/*
	 * Operations thread
	 */

	/**
	 * wbaom1
	 */
	public void startReadFormat07() {
		Log.i(TAG, "in set wbaom1");
		doOperation(WBAOM1);
	}
	
	public void setupAndStartRead() {
		Log.i(TAG, "in setupandStartEcg");
		doOperation(SETUP_AND_START);
	}

	public void stopAndIdle() {
		Log.i(TAG, "in stop and idle");
		doOperation(WBAOMS);
	}

	public void setupEcg() {
		Log.i(TAG, "in setupEcg");
		doOperation(SETUP);
	}

	public void stopAndTurnOff() {
		Log.i(TAG, "in stop and turn off");
		doOperation(WBAOM0);
	}
	
	public void setSignalResolution020() {
		Log.i(TAG, "in set signal res 0.20");
		doOperation(WBASG0);
	}
	
	public void setSignalResolution100() {
		Log.i(TAG, "in set signal res 1.00");
		doOperation(WBASG1);
	}
	
	public void setHighPassFilter1() {
		Log.i(TAG, "in set high pass filter 1");
		doOperation(WBASH0);
	}
	
	public void setHighPassFilter10() {
		Log.i(TAG, "in set high pass filter 10");
		doOperation(WBASH1);
	}
	
	public void setSamplingFrequency1000() {
		Log.i(TAG, "in set sampling frequency 1000");
		doOperation(WBAFS1);
	}
	
	public void setSamplingFrequency500() {
		Log.i(TAG, "in set sampling frequency 500");
		doOperation(WBAFS2);
	}
	
	public void setSamplingFrequency250() {
		Log.i(TAG, "in set sampling frequency 250");
		doOperation(WBAFS4);
	}
	
	public void setSamplingFrequency125() {
		Log.i(TAG, "in set sampling frequency 125");
		doOperation(WBAFS8);
	}
	
	public void setSamplingFrequency100() {
		Log.i(TAG, "in set sampling frequency 100");
		doOperation(WBAFST);
	}

	/**
	 * Run an operation on the device in a separate thread.
	 * @param operation
	 */
	public void doOperation(int operation) {
		Log.i(TAG, "in do op " + operation);
		if (ecgSocket != null) {
			// Each call starts its own thread on the shared socket, and nothing orders separate
			// calls. Commands that must keep their order belong in one operation, as in
			// SETUP_AND_START.
			ecgConnectedOpThread = new ConnectedEcgOpThread(ecgSocket, operation);

			if (ecgConnectedOpThread != null) {
				ecgConnectedOpThread.start();
			}
		} else {
			Log.w(TAG, "Socket is null");
		}
	}

	/**
	 * Inner class to do an operation
	 */
	private class ConnectedEcgOpThread extends Thread {
		private BluetoothSocket mmSocket = null;
		private InputStream mmInStream = null;
		private OutputStream mmOutStream = null;
		private int operation = 0;
		byte[] res = null;

		public ConnectedEcgOpThread(BluetoothSocket socket, int op) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			operation = op;

			// Get the input and output streams, using temp objects
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "Could not get input or output stream", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			switch (operation) {
			case SETUP_AND_START:
				// setupDevice already waits between its three commands. With the two waits here,
				// reading starts at least 2 seconds after the first command.
				this.setupDevice();
				Utils.waitABit(WAIT_BETWEEN_COMMANDS, "ECG");
				this.setFormatWbaom1();
				Utils.waitABit(WAIT_BETWEEN_COMMANDS, "ECG");
				// Reading is started from this thread so that it begins only after the setup
				// commands have been written.
				EmotionEcg.this.getData();
				break;
			case WBAOMS:
				this.stopAndIdle();
				break;
			case WBAOM1:
				this.setFormatWbaom1();
				this.setFormatWbaom1();
				break;
			case WBAOM0:
				this.stopAndTurnOff();
				break;
			case SETUP:
				this.setupDevice();
				break;
			case WBASG0:
				prepareCommand("wbasg0\r"); //signal range 0.20
				break;
			case WBASG1:
				prepareCommand("wbasg1\r"); //signal range 1.00
				break;
			case WBASH0:
				prepareCommand("wbash0\r"); //high pass filter 1 Hz
				break;
			case WBASH1:
				prepareCommand("wbash1\r"); //high pass filter 10 Hz
				break;
			case WBAFS1:
				prepareCommand("wbafs1\r");
				break;
			case WBAFS2:
				prepareCommand("wbafs2\r");
				break;
			case WBAFS4:
				prepareCommand("wbafs4\r");
				break;
			case WBAFS8:
				prepareCommand("wbafs8\r");
				break;
			case WBAFST:
				prepareCommand("wbafst\r"); //same as default
				break;
			default:
				Log.i(TAG, "unknown op " + operation);
			}

		}

		public void stopAndIdle() {
			Log.i(TAG, "in set wbaomS");
			//put the device into a stopped mode
			String com = "wbaoms\r";
			byte[] req;
			try {
				// getBytes("ASCII") throws UnsupportedEncodingException if that charset is
				// missing; the fallback uses the platform default charset.
				req = com.getBytes("ASCII");
			} catch(Exception ex) {
				Log.e(TAG, "Could not get ascii", ex);
				req = com.getBytes();
			}
			String news = new String(req);
			Log.i(TAG, "req " + req + " " + "'" + news + "'"  + "\n");
			sendCommand(req, false);
		}

		public void stopAndTurnOff() {
			Log.i(TAG, "in set wbaom0");
			//stop and turn the device off
			String com = "wbaom0\r";
			byte[] req;
			try {
				req = com.getBytes("ASCII");
			} catch(Exception ex) {
				Log.e(TAG, "Could not get ascii", ex);
				req = com.getBytes();
			}
			String news = new String(req);
			Log.i(TAG, "req " + req + " " + "'" + news + "'"  + "\n");
			sendCommand(req, false);
		}

		public void setupDevice() {
			Log.i(TAG, "in setup ecg " + signalResolution + " " + highPassFilter + " " + samplingFrequency);
			
			//wbasg (0 = 0.20, 1 = 1.00)
			if (signalResolution == 100) {
				prepareCommand("wbasg1\r"); //signal range 1.00
			} else {
				prepareCommand("wbasg0\r"); //signal range 0.20
			}
			Utils.waitABit(WAIT_BETWEEN_COMMANDS, "ECG");
			//wbash (0 = 1 Hz, 1 = 10 Hz)
			if (highPassFilter == 1) {
				prepareCommand("wbash0\r"); //high pass filter 1 Hz
			} else {
				prepareCommand("wbash1\r"); //high pass filter 10 Hz
			}
			Utils.waitABit(WAIT_BETWEEN_COMMANDS, "ECG");
			//wbafsn (1 = 1000 Hz, 2 = 500 Hz, 4 = 250 Hz, 8 = 125 Hz, t = 100 Hz)
			switch (samplingFrequency) {
			case 1000:
				prepareCommand("wbafs1\r");
				break;
			case 500:
				prepareCommand("wbafs2\r");
				break;
			case 250:
				prepareCommand("wbafs4\r");
				break;
			case 125:
				prepareCommand("wbafs8\r");
				break;
			case 100:
				prepareCommand("wbafst\r");
				break;
			// Any other frequency sends no command, leaving the device at its current rate.
			default:
				Log.i(TAG, "unknown sampling frequency " + samplingFrequency);
				
			}
		}

		public void setFormatWbaom1() {
			Log.i(TAG, "in set wbaom1");
			//send format 07 packets
			String com = "wbaom1\r";
			byte[] req;
			try {
				req = com.getBytes("ASCII");
			} catch(Exception ex) {
				Log.e(TAG, "Could not get ascii", ex);
				req = com.getBytes();
			}
			String news = new String(req);
			Log.i(TAG, "req " + req + " " + "'" + news + "'"  + "\n");
			sendCommand(req, false);
		}


		/* Call this from the main activity to send data to the remote device */
		public void write(byte[] bytes) {
			try {
				Log.i(TAG, "writing to device " + bytes.toString() + " "
						+ Utils.hexString(bytes, bytes.length));
				mmOutStream.write(bytes);
			} catch (IOException e) {
				Log.e(TAG, "write problem", e);
			}
		}

		public void prepareCommand(String command) {
			Log.i(TAG, "in prepare command " + command);
			byte[] req;
			try {
				req = command.getBytes("ASCII");
			} catch(Exception ex) {
				Log.e(TAG, "Could not get ascii", ex);
				req = command.getBytes();
			}
			String news = new String(req);
			Log.i(TAG, "req " + req + " " + "'" + news + "'"  + "\n");
			sendCommand(req, false);
		}
		
		private byte[] sendCommand(byte[] req, boolean response) {
			byte[] res = null;
			// No command is written when the output stream could not be obtained. Every call here
			// passes false, so replies are not read by this thread and stay in the input stream
			// for the reader.
			if (mmOutStream != null)
			{
				write(req);
				if (response) {
					res = read_response();
				}
			}
			return res;
		}
		
		public byte[] oread_response() {
			byte[] buffer = null;
			int bytes = 0;
			buffer = new byte[128];
			try {
				// Read from the InputStream

					bytes = mmInStream.read(buffer);
					Log.i(TAG, "read " + Utils.hexString(buffer, bytes));

			} catch (IOException e) {
				Log.e(TAG, "Read problem", e);
				mHandler.obtainMessage(NO_RESPONSE, 0, -1).sendToTarget();
				buffer = null;
			}
			return buffer;
		}

		public byte[] read_response() {
			Log.i(TAG, "inside read response");
			byte[] response = new byte[256];
			int response_index = 0;
			byte[] buffer = null;
			boolean notDone = true;
			int bytes = 0;

			buffer = new byte[128];
			try {
				// Read from the InputStream until a carriage return arrives
				while (notDone) {
					bytes = mmInStream.read(buffer);
					if (bytes < 0) {
						throw new IOException("end of stream in read response");
					}
					Log.i(TAG, "read response part " + bytes + " "
							+ Utils.hexString(buffer, bytes)
							+ ((buffer[bytes-1]&0xFF)==0x0D));

					for (int j = 0; j < bytes; j++) {
						if (response_index < response.length) {
							response[response_index] = buffer[j];
							response_index++;
						}
						if ((buffer[j]&0xFF) == 0x0D) {
							notDone = false;
							Log.i(TAG, "whole response "
									+ Utils.hexString(response,
											response_index));
						}
					}

				}
			} catch (IOException e) {
				Log.e(TAG, "Read problem in read response", e);
				mHandler.obtainMessage(NO_RESPONSE, 0, -1).sendToTarget();
				buffer = null;
			}
			return buffer;
		}


		/* Call this from the main activity to shutdown the connection */
		public void cancel() {
			Log.i(TAG, "in connected op cancel");
			try {
				mmInStream.close();
				mmOutStream.close();
			} catch (IOException e) {
				Log.e(TAG, "Could not close input or output stream", e);
			}
		}

	}

	

	/**
	 * Interpret an Ecg raw data packet.
	 * @param buffer the raw packet
	 * @param len length of buffer
	 * @return the EcgData object, or null if the packet is not valid
	 */
	private EcgData interpretEcgPacket(byte[] buffer, int len) {
		EcgData newdata = null;
		byte flag;
		boolean rrerror = false;
		boolean got_rr = false;
		int rr = 0;
		boolean packetOK = ecgPacketValid(buffer, len);


		if (packetOK) {
			// Byte 7 holds the status bits tested below.
			flag = buffer[7];
			// RR interval error bit
			if ((flag & 0x20) == 0x20) {
				Log.w(TAG, "Warning - error with RR interval");
				rrerror = true;
				mHandler.obtainMessage(SENSOR_INACCURATE, 0, -1).sendToTarget();
			}
			// neither battery signal bit set means the battery is low
			if ((!(((flag & 0x80) == 0x80)
					||((flag & 0x40) == 0x40)))
					&& (!batteryLow)) {
				//battery low
				batteryLow = true;
				mHandler.obtainMessage(BATTERY_LOW, 0, -1).sendToTarget();
			}
			// ECG lead bit
			if (((flag & 0x08) == 0x08)) {
				Log.w(TAG, "Warning - ECG signal too weak");
				mHandler.obtainMessage(SENSOR_INACCURATE, 0, -1).sendToTarget();
			}
			// RR valid bit
			if (((flag & 0x01) == 0x01) && (! rrerror)) {
				//get rr data
				got_rr = true;
				byte rnums[] = new byte[2];
				// The RR interval sits in bytes 58 and 59, right after the samples, and byte 59 is
				// passed first.
				rnums[0] = buffer[59];
				rnums[1] = buffer[58];
				rr = Utils.bytesToInteger(rnums, false);
			}
			
			//packet number from bytes 6, 5 and 4
			byte[] pknums;
			// Byte 6 is passed first, so the three bytes are read in reverse of their order in the
			// packet.
			pknums = new byte[3];
			pknums[0] = buffer[6];
			pknums[1] = buffer[5];
			pknums[2] = buffer[4];
			int packet = Utils.bytesToInteger(pknums, false);
			//get samples
			int sindex = 0;
			int[] samples = new int[25];
			// 25 samples of two bytes each fill bytes 8 to 57 (8 + 25 * 2 = 58). Each pair arrives
			// low byte first and is swapped so the high byte is passed first.
			for (int i = 8; i <= 57; i+=2) {
				byte[] nums = new byte[2];
				nums[0] = buffer[i+1];
				nums[1] = buffer[i];
				samples[sindex] = Utils.bytesToInteger(nums, true);
				sindex++;
			}
			newdata = new EcgData(got_rr, rr);
			newdata.setSamples(samples);
			newdata.setPacketNumber(packet);
			
		} else {
			Log.w(TAG, "packet NOT okay (" + len + ")" + Utils.hexString(buffer, len));
		}

		return newdata;
	}
	
	/**
	 * Check that the ecg data packet is valid.
	 * It should be 64 bytes long and the first 2 bytes should be 0xCF 0xCF
	 * @param buffer
	 * @param len length of buffer
	 */
	private boolean ecgPacketValid(byte[] buffer, int len) {
		
		// A valid packet is exactly 64 bytes and starts with 0xCF 0xCF.
		if ((len == 64) && 
				(((buffer[0]&0xFF) == 0xCF) && ((buffer[1]&0xFF) == 0xCF))) {
				return true;
		} else {
			return false;
		}
	}
	

	/**
	 * Calculate heart rate from rr interval
	 * @return the heart rate, heart beats per minute
	 */
	private int calcHeartRate(EcgData edata) {
		int pulse = 0;
		if (edata.gotRrInterval() && edata.getRrInterval() > 0) {
			int rr = edata.getRrInterval();
			// Example: rr = 800 ms gives 60000 / 800 = 75 beats per minute. The rr > 0 check keeps
			// this division away from zero.
			pulse = 60000/rr;
			if (ecgHrData == null) {
				//fill up with first one
				ecgHrData = new int[5];
				for (int i = 0; i < 5; i++) {
					ecgHrData[i] = pulse;
				}
				currentHrIndex = 1;
			} else {
				//add and compute average
				ecgHrData[currentHrIndex] = pulse;
				// Slots are overwritten in a ring of five. For example, after 75 fills the array,
				// a reading of 100 gives (4 * 75 + 100) / 5 = 80.
				currentHrIndex = (currentHrIndex + 1) % 5;
				//now average all values
				pulse = averageItems(ecgHrData, 5);
			}
		}
		
		return pulse;
	}
	
	/**
	 * Average all elements in an integer array
	 * @param items
	 * @param len
	 * @return the average
	 */
	private int averageItems(int[] items, int len) {
		int sum = 0;
		for (int i = 0; i < len; i++) {
			sum = sum + items[i];
		}
		// Integer division truncates the average. len must not be zero; here it is always 5.
		return sum/len;
	}

	
	/**
	 * Clean up the connection and everything else.
	 * Should be done when leaving an activity.
	 */
	public void cleanup() {

		Log.i(TAG, "in cleanup ecg ");
		// connection receive thread cleanup
		if (ecgConnectedThread != null) {
			ecgConnectedThread.stopRead();
			// stopRead only ends the loop after the current read returns.
			ecgConnectedThread.interrupt();
		}
		if (ecgConnectThread != null) {
			// stopAndIdle writes its command on a separate thread, so the wait gives it time to go
			// out before cancel closes the socket.
			stopAndIdle();
			Utils.waitABit(WAIT_BETWEEN_COMMANDS);
			ecgConnectThread.cancel();
		}
	}

}
