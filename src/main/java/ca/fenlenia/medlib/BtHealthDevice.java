package ca.fenlenia.medlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Wraps one RFCOMM connection to a Bluetooth device and reports every outcome through the caller's
 * Handler. Call connect() first, wait for the success message, then call getData(), which needs
 * btSocket to be set.
 */
public class BtHealthDevice {
	// Serial Port Profile UUID
	public static final String UUID_GENERAL = "00001101-0000-1000-8000-00805F9B34FB";

	protected BluetoothDevice btHealthDevice = null;
	protected BluetoothSocket btSocket = null;
	protected ConnectThread btConnectThread = null;
	protected ConnectedThread btConnectedThread = null;
	
	protected Handler mHandler;
	
	protected String useUuid = UUID_GENERAL;
	private int howlongWait = 0;
	
	// *** The caller should use handler and read messages and decide what to do ***
	public final static int NO_RESPONSE = 5557;
	public final static int CONNECTED_BT = 5558;
	public final static int CANNOT_CONNECT_BT = 5559;
	public final static int GET_DATA = 5553;
	public final static int STOP_DATA = 5550;
	
	protected static final String TAG = "BtHealthDevice";
	
	public BtHealthDevice( BluetoothDevice hdevice, Handler handler){
		btHealthDevice = hdevice;
		mHandler = handler;
	}
	
	/**
	 * Every ConnectThread reads this when it runs, just before connecting. The default of 0 keeps
	 * the wait off.
	 */
	public void setWait( int howlong){
		howlongWait = howlong;
	}
	
	public class ConnectThread extends Thread {
	    private BluetoothDevice mmDevice;
	    private final BluetoothSocket mmSocket;
	    private int successMessage = 0;
	    private int nosuccessMessage = 0;
	    private String useuuid = "";
	    
	    /**
	     * success and unsuccess become the what codes of the result message, so callers can tell
	     * several devices or attempts apart.
	     */
	    public ConnectThread(BluetoothDevice device, int success, int unsuccess, String uuid) {
	        // Use a temporary object that is later assigned to mmSocket,
	        // because mmSocket is final
	        BluetoothSocket tmp = null;
	        mmDevice = device;
	        successMessage = success;
	        nosuccessMessage = unsuccess;
	        useuuid = uuid;
	 
	        // Get a BluetoothSocket to connect with the given BluetoothDevice
	        try {
	        	Log.i( TAG, "Trying with UUID " + useuuid);
	        	// If this throws, the failure message is posted here on the constructing thread
	        	// and mmSocket stays null. run() then only logs it.
	        	tmp = mmDevice.createRfcommSocketToServiceRecord( UUID.fromString( useuuid));
	        } catch (IOException e) {
	        	Log.e( TAG, "Could not create socket to device " + mmDevice.toString(), e);
	        	mHandler.obtainMessage( nosuccessMessage, 1, -1,  mmDevice)
                .sendToTarget();
			}
	        mmSocket = tmp;
	    }
	    public ConnectThread(BluetoothDevice device, int success, int unsuccess) {
	        this( device, success, unsuccess, UUID_GENERAL);
	    }
	    public ConnectThread(BluetoothDevice device, int success) {
	        this( device, success, BtHealthDevice.CANNOT_CONNECT_BT, UUID_GENERAL);
	    }
	    public ConnectThread(BluetoothDevice device) {
	        this( device, BtHealthDevice.CONNECTED_BT, BtHealthDevice.CANNOT_CONNECT_BT, UUID_GENERAL);
	    }
	 
	    public void run() {
	        // wait before doing actual things, only if the waiting field has been set.
	    	Utils.waitABit( howlongWait, TAG);
	    	if( mmSocket != null){
	    		// Connect the device through the socket. This will block
		        // until it succeeds or throws an exception
		        try {
		            mmSocket.connect();
		        } catch (IOException connectException) {
		        	// Unable to connect; close the socket and get out
		        	Log.e( TAG, "Could not connect to device " + mmDevice.toString(), connectException);
		           	mHandler.obtainMessage( nosuccessMessage, 1, -1,  mmDevice)
	                .sendToTarget();
		            try {
		                mmSocket.close();
		            } catch (IOException closeException) { 
		            	Log.e( TAG, "Could not close device " + mmDevice.toString(), closeException);
		            }
		            return;
		        }
		     
		        // Keep the connected socket and report success
				btSocket = mmSocket;
		       	// Sent only after btSocket is set, so a handler that calls getData() on this
		       	// message finds the socket ready.
		       	mHandler.obtainMessage( successMessage, 1, -1,  mmDevice)
	            .sendToTarget();
			} else {
				// This stores null, so a later getData() logs a warning and starts no reader.
				btSocket = mmSocket;
	        	Log.e( TAG, "Got socket null connecting to " + mmDevice.toString());
			}
	    }
	     
	    /** Will cancel an in-progress connection, and close the socket */
	    public void cancel() {
	        if( mmSocket != null ){
			    try{
			    	Log.i( TAG, "closing socket");
			    	mmSocket.close();
			    	Log.i( TAG, "finished closing socket");
			    } catch (IOException closeException) {
			    	Log.e( TAG, "Could not close device " + mmDevice.toString(), closeException);
				} catch (Exception closeException) {
			    	Log.e( TAG, "Could not close device not ioex" + mmDevice.toString(), closeException);
				}
		    }
	    }
	}
	
	// ========== NOW IT STARTS A COMMUNICATION WITH IT
	public void connect( int success, int notsuccess, String uuid) {
		btConnectThread = new ConnectThread( btHealthDevice, success, notsuccess, uuid);
		btConnectThread.start();
	}
	public void connect( int success, int notsuccess) {
		connect( success, notsuccess, UUID_GENERAL);
	} 
	public void connect( int success) {
		connect( success, BtHealthDevice.CANNOT_CONNECT_BT);
	} 
	public void connect() {
		connect( BtHealthDevice.CONNECTED_BT, BtHealthDevice.CANNOT_CONNECT_BT);
	}
	
	// ========== CLOSING COMMUNICATION
	public void disconnect(){
		cleanup();
	}
	
	public void setBtSocket(BluetoothSocket sock) {
		btSocket = sock;
	}
	
	// ========== HANDLING INCOMING DATA
	private class ConnectedThread extends Thread {
	    private final BluetoothSocket mmSocket;
	    private final InputStream mmInStream;
	     
	    private volatile boolean gettingData;
	 
	    public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
	        InputStream tmpIn = null;
	        
	        Log.i( TAG, "inside connected thread create");
	        // Get the input stream, using a temp object
	        try {
	        	tmpIn = socket.getInputStream();
	        } catch (IOException e) {
	        	Log.e( TAG, "Could not get input or output stream", e);
			}
	        Log.i( TAG, "done connected thread create");
	        mmInStream = tmpIn;
	    }
	 
	    public void run() {
	        byte[] buffer = new byte[128]; // buffer store for the stream
	        int bytes = 0; // bytes returned from read()
	        
	        Log.i( TAG, "inside connected thread run");
	        
	        // Keep reading as long as flag is true
	        gettingData = true;
	        while( gettingData) {
	            try {
	            	// Read from the InputStream
	                bytes = mmInStream.read(buffer);
	                if( bytes < 0) {
	                	throw new IOException( "end of stream");
	                }
	                Log.i( TAG, "got data " + Utils.hexString( buffer, bytes));
	                // Send a copy of the obtained bytes to the handler, as the next read reuses buffer
	            	mHandler.obtainMessage( GET_DATA, bytes, -1,  buffer.clone())
	                .sendToTarget();
	            } catch (IOException e) {
	            	Log.e( TAG, "Read problem", e);
	            	mHandler.obtainMessage( STOP_DATA, 0, -1)
		                .sendToTarget();
	            	gettingData = false;
	            }
	        }
	    }
	     
	    /* Stops the read loop without closing the stream. */
	    public void stopRead() {
	    	// The loop only sees the flag after the blocked read returns, so this stops reading at
	    	// the next incoming data, not at once.
	    	gettingData = false;
	    }
	    
	    /* Stops the read loop and closes the input stream. */
	    public void cancel() {
	    	gettingData = false;
	        try {
	        	// Closing the stream makes a pending read throw, so the reader also posts
	        	// STOP_DATA as it exits.
	        	mmInStream.close();
	        } catch (IOException e) { 
	        	Log.e( TAG, "Could not close input stream", e);
	        }
	    }
	}
	
	public void stopData() {
		if( btConnectedThread != null){
			btConnectedThread.stopRead();
		}
	}
	
	public void getData() {
		Log.i( TAG, "in get data");
		if( btSocket != null ) {
			btConnectedThread = new ConnectedThread( btSocket);
			if( btConnectedThread != null ) {
				btConnectedThread.start();
			}
		} else {
			Log.w( TAG, "Socket is null");
		}
	}
		
	public void cleanup() {
		Log.i( TAG, "in cleanup");
		// we must cleanup things!
		if( btConnectedThread != null ) {
			Log.i( TAG, "cleaning up connected thread");
			btConnectedThread.interrupt();
			btConnectedThread.cancel();
		}
		if( btConnectThread != null ) {
			Log.i( TAG, "cleaning up connect thread");
			// Once a connection succeeds, btSocket is the ConnectThread's own socket, so cancel()
			// closes it. The else branch covers a socket given through setBtSocket without any
			// connect() call.
			btConnectThread.cancel();
		} else {
			// cleanup the bt socket.
			if( btSocket != null ) {
				Log.i( TAG, "cleaning up socket");
				try {
					btSocket.close();
				} catch (IOException e) {
					Log.e( TAG, "Could not close device ",  e);
				}
			}
		}
		
		Log.i( TAG, "finished cleanup");
	}
}
