/*
 * Reads heart-rate packets from the Bluetooth socket held by the BtHealthDevice base class and
 * reports them to its Handler. getData starts a reader thread on a non-null btSocket; the thread
 * splits the byte stream into packets at each 0xfe byte, validates each finished packet and posts
 * POLAR_GET_DATA messages carrying the pulse. stopData only clears the loop flag. cleanup also
 * interrupts the thread and closes its input stream before the base class cleans up.
 */
package ca.fenlenia.medlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class PolarHeartMonitor extends BtHealthDevice{
	
	private static final String TAG = "PolarHeartMonitor";
	private ConnectedHrThread hrConnectedThread=null;
    private boolean batteryLow=false;

	/**
	 * Message "what" codes posted to the handler; only POLAR_GET_DATA carries an object, a
	 * PolarData.
	 */
	static public final int POLAR_BATTERY_LOW=4444;
	static public final int POLAR_STOP_DATA=4445;
	static public final int POLAR_GET_DATA=4446;
	static public final int POLAR_SENSOR_INACCURATE=4443;

	public class PolarData{
		public int pulse=0;
		
		public PolarData(int hr){
			pulse=hr;
		}
		public int getPulse(){
			return pulse;
		}
	}
	
	public PolarHeartMonitor(BluetoothDevice device, Handler handler){
		super(device, handler);
	}
	
	public void getData(){
		Log.i(TAG, "in get data");
		
		//now wait for data
		if (btSocket != null){
			hrConnectedThread = new ConnectedHrThread(btSocket); 
			if (hrConnectedThread!=null){
				hrConnectedThread.start();
			}
		}
		else{
			Log.w(TAG, "Socket is null");
		}
		
	}
	
	public void stopData(){
		if (hrConnectedThread!=null){
			hrConnectedThread.stopRead();
		}
	}

	private class ConnectedHrThread extends Thread{
		private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        /**
         * Volatile so that stopRead and cancel, called from another thread, are seen by the run
         * loop.
         */
        private volatile boolean gettingData;
        
		public ConnectedHrThread(BluetoothSocket socket){
			InputStream tmpIn = null;
			mmSocket = socket;
			gettingData=false;
			
			Log.i(TAG,"inside connected hr thread create");
			try {
                tmpIn = socket.getInputStream();
            } catch (IOException e) {
                Log.e(TAG, "Could not get input stream", e);
            }

            mmInStream = tmpIn;
		}
		
		public void run(){
			byte[] packet = new byte[256];
			byte[] buffer = new byte[256];
			int bytes;
			PolarData newdata;
			int i;
			int j;
			
			Log.i(TAG,"inside connected hr thread run");
			gettingData=true;
			
			i=0;
			// The flag is only checked between reads, so stopping takes effect after the current
			// read returns.
			while(gettingData){
				try {
					bytes = mmInStream.read(buffer);
					if (bytes < 0) {
						throw new IOException("end of stream");
					}
					for(j=0;j<bytes;j++) {
						// A header byte closes the previous packet; since i indexes its last
						// stored byte, the length is i+1, so a header plus five bytes gives i=5
						// and len 6. A packet is only interpreted once the next header arrives.
						if ((buffer[j]&0xff) == 0xfe)	// New packet
						{
							if (i > 0)
							{
								newdata = interpretPolarPacket(packet,i+1);
								if (newdata != null) {
									mHandler.obtainMessage(POLAR_GET_DATA, 1, -1, newdata).sendToTarget();
								}
							}
							i = 0;
							packet = new byte[256];
							packet[i] = buffer[j];
						}
						else if (i < packet.length - 1)
						{
							// Bytes that would go past index 255 are dropped until the next
							// header.
							i++;
							packet[i] = buffer[j];
						}
					}
				} catch (IOException e) {
					Log.e(TAG,"Read polar problem",e);
					// Errors and end of stream both end the loop after posting POLAR_STOP_DATA.
					mHandler.obtainMessage(POLAR_STOP_DATA, 0, -1).sendToTarget(); 
					gettingData=false;
					}

			}
		}
		
		 public void stopRead(){
			 gettingData=false;
		 }
		 
		 public void cancel(){

				Log.i(TAG,"in hr connected thread cancel");
		        gettingData=false;
		        try {
		        	mmInStream.close();
		        } catch (IOException e) {
		            Log.e(TAG, "Could not close input stream", e);
		        }
		    }		
	}
	
	private boolean polarPacketValid(byte[] buffer,int j){
		boolean status1, status2, status3;
		
		//Test packet validity: header 0xfe, check byte is 255 minus length byte, sequence below 16
		status1 = (buffer[j] & 0xff) == 0xfe;
		// For example, a length byte of 8 needs a check byte of 247.
		status2 = (buffer[j+2] & 0xff) == 255 - (buffer[j+1] & 0xff);
		status3 = (buffer[j+3] & 0xff) < 16;

		 if (status1 && status2 && status3){
			 return true;
		 }
			
		return false;
	}
	
	private PolarData interpretPolarPacket(byte[] buffer, int len){

		PolarData newdata=null;
		int status1=0;
		int heartrate=0;

		if (polarPacketValid(buffer,0)==true){
			heartrate=buffer[5]&0xff;

			Log.i(TAG,"hr hex is " + Utils.hexString(buffer,len));
			Log.i(TAG,"heart rate "+heartrate);

			// A clear 0x10 bit posts POLAR_SENSOR_INACCURATE, but the heart rate is still
			// returned.
			status1=buffer[4];
			if((status1&0x10)!=0x10){
				Log.w(TAG,"Warning not reading heart monitor properly");
				mHandler.obtainMessage(POLAR_SENSOR_INACCURATE, 0, -1).sendToTarget();
			}
			
			newdata= new PolarData(heartrate);
		}
		else
		{
			Log.w(TAG,"packet NOT okay "+Utils.hexString(buffer,len));
		}
		return newdata;		
	}
	
	@Override
	public void cleanup(){
		//stop read from health device
		if (hrConnectedThread!=null){
			hrConnectedThread.interrupt();
			hrConnectedThread.cancel();
		}
		
		super.cleanup();
	}
}
