/*
 * Keeps one static BluetoothSocket that callers set, read back and close; setBTsocket must come
 * before closeBT.
 */
package draronex.socket;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

public class ManagerBlueTooth {
	private static BluetoothSocket btSocket=null;	
	public static BluetoothSocket getBTsocket(){
		return btSocket;
	}	
	
	public static void closeBT() throws IOException{
		btSocket.close();
	}
	
	public static void setBTsocket(BluetoothSocket bts){
		btSocket = bts;
	}
}
