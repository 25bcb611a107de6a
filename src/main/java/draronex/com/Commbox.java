/*
 * Sends diagnostic requests to a device over a Bluetooth socket and collects its framed replies,
 * all through static methods and state. The public sendReceive(int, DataArray, Frame) adjusts the
 * flag word, lets currentProtocol pack the command, and wraps it into an inner payload. A second
 * layer turns that payload into a packet with header, complemented length and XOR checksum, and
 * retries on timeout. The lowest layer writes the bytes and polls the socket into the shared
 * ReceiveBuff until two valid reply frames arrive. The protocol then unpacks the reply packages.
 * ReceiveBuff, p_ReceiveBuff, packetId and timeOut are shared by every call, so one exchange must
 * finish before the next starts.
 */
package draronex.com;

import com.jalrerio.autologPro.MyService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import draronex.protocol.Protocol;
import draronex.socket.ManagerBlueTooth;

public class Commbox {
	/**
	 * Result codes of the lowest exchange layer. ReceiveBaseBlueTooth's read-error value -4 equals
	 * COMM_RECEERROR.
	 */
	private static final int COMM_NOMAL = 0;
	private static final int COMM_RECENODATA = -1;
	private static final int COMM_TIMEOUT = -2;
	private static final int COMM_SENDERROR = -3;
	private static final int COMM_RECEERROR = -4;
	private static final int COMM_RECELITTLE = -5;
	public static final int LEVEL_HIGH = 0xFF;
	public static final int LEVEL_LOW = 0x00;
	public static final int PB_NONE = 0;
	public static final int PB_ODD = 1;
	public static final int PB_EVEN = 2;
	public static final int LINK_RUN = 0xFF;
	public static final int LINK_STOP = 0x00;
	public static final int STATUS_ACKOWNLEDGE = 0x01;
	public static final int STATUS_RECEIVED_DATA = 0x02;
	public static final int STATUS_ECU_NO_RESPONSE = 0x03;
	public static final boolean BT_AVAILABLE = true;
	/**
	 * Capacity of ReceiveBuff and of each read chunk; a reply that would exceed 2048 bytes counts
	 * as overflow.
	 */
	private static final int MAX_RECEDATA_SIZE = 2048;

	/**
	 * When null, the public sendReceive returns COMM_RECENODATA without touching the frame, and
	 * setSendReceTimeout falls back to 2 seconds.
	 */
	public static Protocol currentProtocol = null;
	public static void initCurrentProtocol(Protocol pro) {
		Commbox.currentProtocol = pro;
	}
	
	public static Protocol getCurrentProtocol() {
		return currentProtocol;
	}
	
	/**
	 * Instance method, yet it clears the static protocol shared by all callers.
	 */
	public void initProtocol() {
		Commbox.currentProtocol = null;
	}
	
	/**
	 * timeOut is in seconds. packetId goes into header bytes 2 and 3, masked to 16 bits, and grows
	 * after every attempt.
	 */
	private static int timeOut = 0;
	private static int packetId = 0;
	
	/**
	 * p_ReceiveBuff counts the valid bytes in ReceiveBuff, or is -1 after an overflow.
	 */
	private static short[] ReceiveBuff=new short[MAX_RECEDATA_SIZE];
	private static int p_ReceiveBuff=0;

	public static int sendReceive(int moduleNo, DataArray cmd, Frame reseivedFrame) throws InterruptedException {
		setSendReceTimeout();
		Frame sendFrame = new Frame();
		int ret = COMM_NOMAL;

		// The 0x0300 and 0x0500 tests are only reached with 0x0100 and 0x0400 clear, so they
		// always pass. The net effect is to OR in 0x0500 when none of 0x0400, 0x0200 or 0x0100 is
		// set; for example 0x18FC becomes 0x1DFC.
		if ((moduleNo & 0x0400) != 0x0400)
		{
			if ((moduleNo & 0x0200) != 0x0200)
			{
				if ((moduleNo & 0x0100) != 0x0100)
				{
					if ((moduleNo & 0x0300) != 0x0300)
					{
						if ((moduleNo & 0x0500) != 0x0500)
							moduleNo |= 0x0500;
					}
				}
			}
		}

		// The caller's frame is not cleared on this path.
		if (currentProtocol == null){
			ret = COMM_RECENODATA;
		} else {
			// The adjusted flag word reaches the protocol before pack builds the request frames
			// from cmd.
			currentProtocol.setParameter(moduleNo);
			sendFrame = currentProtocol.pack(cmd);
			reseivedFrame.clear();
			ret = sendReceive(moduleNo, sendFrame, reseivedFrame);
		}
		return ret;
	}

	// returns 1: data received, 0: no data, -1: send error
	private static int sendReceive(int moduleNo, Frame sendBuffer, Frame receiveBuffer) throws InterruptedException {
		// Builds the inner payload: 0x61, 0x04, then each packed frame as a two-byte big-endian
		// length and its bytes, then the low byte of moduleNo. For one frame AB CD and flag word
		// 0x1DFC, the payload is 61 04 00 02 AB CD FC.
		DataArray buffer = new DataArray();
		int ret = 0;

		buffer.add((short) (0x61));
		buffer.add((short) (0x4));

		// Same adjustment as the public entry, so a flag word already adjusted there passes
		// unchanged.
		if ((moduleNo & 0x0400) == 0x0400)
		{
		}
		else if ((moduleNo & 0x0200) == 0x0200)
		{
		}
		else if ((moduleNo & 0x0100) == 0x0100)
		{
		}
		else if ((moduleNo & 0x0300) == 0x0300)
		{
		}
		else if ((moduleNo & 0x0500) != 0x0500)
		{
			moduleNo |= 0x500;
		}

		currentProtocol.setParameter(moduleNo);

		receiveBuffer.clear();
		int count = sendBuffer.count();
		for (short i = 0; i < count; i++)
		{
			short length = (short) sendBuffer.get(i).length();
			buffer.add((short) (length >> 8));
			buffer.add((short) (length & 0xFF));
			for (short j = 0; j < length; j++)
				buffer.add(sendBuffer.get(i).get(j));
		}

		// module No
		buffer.add((short) (moduleNo & 0x000000FF));

		// In batch mode the payload is only queued; nothing is sent, 1 is returned and
		// receiveBuffer stays empty.
		if (CommboxControl.getIsBatch())
		{
			CommboxControl.getBatchArray().add(buffer);
			ret = 1;
		}
		else
		{
			// The whole payload travels as the single element of a new Frame.
			if (sendReceive(new Frame(buffer), receiveBuffer))
			{
				if (receiveBuffer.count() != 0)
				{
					ret = 1;
				}
				else
					ret = 0;
			} 
			else
				ret = -1;
		}
		return ret;
	}
	
	public static boolean sendReceive(Frame sendFrame, Frame receiveFrame) {
		boolean retVal = false;
		int ret = COMM_NOMAL;

		DataArray receivedData = new DataArray();
		DataArray sendBuffer = new DataArray();
		if (receiveFrame != null)
			receiveFrame.clear();
		
		// The body starts with the element count, then each element as a two-byte length and its
		// bytes.
		sendBuffer.add((short)sendFrame.count());
		for (short j = 0; j < sendFrame.count(); j++) {
			short len = (short) sendFrame.get(j).length();

			sendBuffer.add((short)(len >> 8));
			sendBuffer.add((short)(len & 0xFF));

			for (int i = 0; i < len; i++) {
				sendBuffer.add(sendFrame.get(j).get(i));
			}
		}

		int length = sendBuffer.length();
		DataArray buffer;
		buffer = new DataArray(); // add head

		{
            // Packet layout: 55 AA, packetId, body length, bitwise complement of the length, body,
            // checksum. A 6-byte body gives length bytes 00 06 and complement FF F9.
            buffer.add((short)'U');
            buffer.add((short)0xAA);
        }
		{
            buffer.add((short)((packetId >> 8) & 0xFF));
            buffer.add((short)((packetId) & 0xFF));
        }

			// length
		buffer.add((short)((length >> 8) & 0xFF));
		buffer.add((short)((length) & 0xFF));

        // length r
        {
            buffer.add((short)((~length >> 8) & 0xFF));
            buffer.add((short)((~length) & 0xFF));
        }

			// data
		for (int i = 0; i < length; i++)
			buffer.add(sendBuffer.get(i));
		
		length = buffer.length();

        short sValue = 0;
        // XOR of every header and body byte, with its low 8 bits appended as the last byte.
        for (int i = 0; i < length; i++ ){
            sValue ^= buffer.get(i);
        }
        buffer.add((short)(sValue&0xFF));


		// Up to three attempts; only COMM_TIMEOUT leads to another one.
		int i = 3;
		for (; i > 0; i--) {
			receivedData.clear();
			ret = sendReceive(buffer, timeOut, receivedData);

			// Each retry carries a new packet id.
			packetId ++;
			
			if (ret == COMM_RECEERROR || ret == COMM_SENDERROR) {
				retVal = false; //COMM_FAILED;
				break;
			} else if (ret == COMM_RECENODATA) {
				// A reply flagged as no data counts as success with an empty frame.
				retVal = true; //COMM_NODATA;
				break;
			} else if (ret == COMM_TIMEOUT) {
				continue;
			} else if (ret == COMM_RECELITTLE) {
				return false; // 返回错误
			} else if (ret == COMM_NOMAL) {
				// The reply keeps its 8-byte header, and byte 8 holds the package count. From
				// index 9 each package is a two-byte length and its bytes. For example, 01 00 02
				// 12 34 yields one package 12 34. Parsing stops at the first package that would
				// run past the reply.
				length = receivedData.length();
				if( length>0){
					if( receiveFrame != null){
						// A reply of 1 to 11 bytes sets nothing here, so the loop moves on to the
						// next attempt.
						if(length >= 12)
						{
							int datSize;
							int idx_pack = 9; int pos;
							for(short i_pack = 0; i_pack < receivedData.get(8); i_pack ++)
							{
								if (idx_pack + 1 >= length)
									break;
								datSize = (receivedData.get(idx_pack) << 8) + receivedData.get(idx_pack + 1);
								pos = idx_pack + 2;
								if (datSize < 0 || pos + datSize > length)
									break;
								DataArray rece = new DataArray();

								for( int j = 0; j < datSize; j++){
									rece.add(receivedData.get(pos+j));
								}
								receiveFrame.add(rece);
								idx_pack = pos + datSize;
							}
							// The protocol unpacks only after all packages have been split out.
							if(currentProtocol != null){
								currentProtocol.unpack(receiveFrame);
							}
							retVal = true; //COMM_OK;
							break;
						}
					}
					else{
						retVal = true; //COMM_OK;
						break;
					}
				}
				else{
					retVal = true; //COMM_OK;
					break;
				}
			}
		}
		// Stays false after three timeouts.
		return retVal;
	}
	
	// 发送
	// 返回：－1：没有收到数据，－2：超时，－3：发送错误，－4：回应错误
	private static int sendReceive(DataArray Cmd, int timeout, DataArray Receive) {
		// -1:not data received
		// -2:timeout
		// -3:send error
		// -4:receive error
		// -5:receive buffer overflow
		short[] SendTemp = new short[Cmd.length()];
		int    ret;

		for (int i = 0; i < Cmd.length(); i++)
			SendTemp[i] = Cmd.get(i);

		// Reply collection starts only after the write succeeded; otherwise COMM_SENDERROR.
		if (SendBaseBlueTooth(SendTemp, SendTemp.length)) {
			int nLength, j;
			short[] temp=new short[MAX_RECEDATA_SIZE];
			
			int ReceFirstFrameOK = 0;
			int ReceSecondFrameOK = 0;
			long    tmStart;

			
			// A 14-byte packet with these values at indices 11 and 12 skips frame checks; every
			// byte arriving within a fixed 400 ms is taken.
			if ((SendTemp.length == 14) && (SendTemp[11] == 0x60) && (SendTemp[12] == 0xC8 || SendTemp[12] == 0xC9))// 刷码写码
			{
				p_ReceiveBuff=0;
				tmStart = System.currentTimeMillis();

				while ((System.currentTimeMillis() - tmStart) < 400)// 最长400ms
				{
					nLength = ReceiveBaseBlueTooth(temp);
					
					if (nLength > 0)
					{
						j = AddBytes(ReceiveBuff, p_ReceiveBuff, temp , nLength);
						if (j == -1)
						{
							p_ReceiveBuff = -1;
							break;
						}
						p_ReceiveBuff = p_ReceiveBuff + nLength;
					}
					
					// Here a read error ends the exchange at once, while the general loop below
					// just keeps polling.
					if (nLength == COMM_RECEERROR)
					{
						ret = COMM_RECEERROR;
						return ret;
					}
				}

				// Overflow maps to COMM_RECELITTLE, no bytes to COMM_TIMEOUT, anything else to
				// COMM_NOMAL.
				if (-1 == p_ReceiveBuff)
					ret = COMM_RECELITTLE;
				else if (0 == p_ReceiveBuff) {
					ret = COMM_TIMEOUT;
				} else {
					Receive.add(ReceiveBuff, p_ReceiveBuff);
					ret = COMM_NOMAL;
				}

				return ret;
			}
			
			p_ReceiveBuff=0;
			
			tmStart = System.currentTimeMillis();
			
			// Polls for timeout seconds; the CAN value of 3 gives 3000 ms. Reads do not block, so
			// the loop spins.
			while ((System.currentTimeMillis() - tmStart) < (timeout * 1000)) {
				nLength = ReceiveBaseBlueTooth(temp);
				if (nLength <= 0)
					continue;

				j = AddBytes(ReceiveBuff, p_ReceiveBuff, temp, nLength);
				if (j == -1) {
					p_ReceiveBuff = -1;
					break;
				} else {
					p_ReceiveBuff = p_ReceiveBuff + nLength;
				}

				// Once found, the first valid frame is removed from ReceiveBuff. The second is
				// checked in the same pass because it may already be buffered.
				if (ReceFirstFrameOK == 0)
					ReceFirstFrameOK = CheckReceiveBuff_OneFrame((byte)1);

				if (ReceFirstFrameOK == 1) {
					ReceSecondFrameOK = CheckReceiveBuff_OneFrame((byte)2);
					if (ReceSecondFrameOK > 0)
						break;
				}
			}

			// Receive gets all that is left after the first frame: the second frame plus any
			// trailing bytes.
			if (ReceSecondFrameOK == 1) {
				Receive.add(ReceiveBuff, p_ReceiveBuff);
				ret = COMM_NOMAL;
			}
			else if (ReceSecondFrameOK == 2) {
				ret = COMM_RECENODATA;
			}
			else {
				// An overflow or a missing second frame both end as COMM_TIMEOUT.
				Receive.clear();
				ret = COMM_TIMEOUT; // Timeout
			}
		} else
			ret = COMM_SENDERROR;
		return ret;
	}
	
	/**
	 * Pending input is drained first, so stale bytes from an earlier reply are not taken for this
	 * one.
	 */
	private static boolean SendBaseBlueTooth(short[] m_pSendBuff, int m_nSendLength) {
		OutputStream ops = null;
		try {
			ReceiveClearBlueTooth();
			ops = ManagerBlueTooth.getBTsocket().getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				ManagerBlueTooth.closeBT();
				ops = ManagerBlueTooth.getBTsocket().getOutputStream();
			} catch (IOException e1) {
				e1.printStackTrace();
				return false;
			}
			return false;
		}

		DataOutputStream dos = new DataOutputStream(ops);

		if (BT_AVAILABLE) {
			byte[] sendTemp = new byte[m_pSendBuff.length];
			for (int i = 0; i < m_pSendBuff.length; i++) {
				sendTemp[i] = (byte) (m_pSendBuff[i] & 0xFF);
			}

			try {
                // Bytes are written only while the service reports a connection.
                if(MyService.BT_CONNECTED){
                    dos.write(sendTemp, 0, m_nSendLength);
                }
				else{
                    ManagerBlueTooth.closeBT();
                    ops = ManagerBlueTooth.getBTsocket().getOutputStream();
                }
			} catch (IOException e) {
				e.printStackTrace();
				try {
					ManagerBlueTooth.closeBT();
					ops = ManagerBlueTooth.getBTsocket().getOutputStream();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Reads only what available() reports, up to the buffer length, and stores each byte as 0 to
	 * 255. Returns the count, 0 when nothing is waiting, or -4 on an IOException.
	 */
	private static int ReceiveBaseBlueTooth(short[] ReceiveBuffer) {
		int ReceCount=0;

		InputStream ips = null;
		try {
			ips = ManagerBlueTooth.getBTsocket().getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return -4;
		}

		DataInputStream dis = new DataInputStream(ips);
        byte[] ReceiveTemp = new byte[ReceiveBuffer.length];
		try {
			if(0 < dis.available()){
                ReceCount = dis.read(ReceiveTemp);
            }
		} catch (IOException e) {
			e.printStackTrace();
			return -4;
		}

		for (int i = 0; i < ReceCount; i++)
			ReceiveBuffer[i] = (short) (ReceiveTemp[i] & 0xFF);
		return ReceCount;
	}

	/**
	 * Discards at most one read of up to 1024 bytes.
	 */
	private static void ReceiveClearBlueTooth() {

		InputStream ips = null;
		try {
			ips = ManagerBlueTooth.getBTsocket().getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		DataInputStream dis2 = new DataInputStream(ips);
        byte[] ReceiveTemp = new byte[1024];
		try {
			if (0 < dis2.available())
				dis2.read(ReceiveTemp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Returns -1 and leaves Buffer unchanged when the bytes would not fit, else 0; the caller
	 * advances the position itself.
	 */
	private static int AddBytes(short[] Buffer, int ipos, short[] temp, int nLength) {
		int result = 0;

		if ((ipos + nLength) > Buffer.length)
			result = -1;
		else {
			for (int i = 0; i < nLength; i++) {
				Buffer[ipos + i] = temp[i];
			}
		}
		return result;
	}

	// returns 0: no complete frame, 1: valid frame, 2: valid frame signalling no data (second frame only)
	private static int CheckReceiveBuff_OneFrame(byte Num) {
		int ret = 0;

		int i, j;

		// Returns 0 when there are fewer than two bytes; a frame needs at least the AA 55 start.
		if (p_ReceiveBuff < 2)
			return ret;

		short sCs = 0;
			
		int p_start = 0;

		// find aa 55
		for (i = 0; i < p_ReceiveBuff; i++) {
			// Without AA 55 the loop ends with i equal to p_ReceiveBuff and the method returns 0,
			// keeping the bytes. A match at index 0 leaves i at 0 and nothing is shifted.
			if (ReceiveBuff[i] == 0xAA)
			{
				if((i+1) < p_ReceiveBuff)
				{
					if (ReceiveBuff[i + 1] == 0x55) {
						p_start = i;
						break;
					}
				}
			}
		}

		// no aa/55
		if (i != 0 && p_start == 0)
			return ret;

		// delete bytes in front of 'aa/55'
		if (i != 0 && p_start != 0) {
			// Drops the bytes in front of AA 55, so the frame starts at index 0.
			for (i = p_start; i < p_ReceiveBuff; i++) {
				ReceiveBuff[i - p_start] = ReceiveBuff[i];
			}
			p_ReceiveBuff = p_ReceiveBuff - p_start;
			p_start = 0;
		}

		// A frame spans length + 9 bytes: 8 header bytes, the data and 1 checksum. With length 3
		// it needs 12 bytes, and the XOR of indices 0 to 10 must equal index 11.
		if (p_ReceiveBuff >= 6 && (ReceiveBuff[0] == 0xAA) && (ReceiveBuff[1] == 0x55)
				&& (p_ReceiveBuff >= (ReceiveBuff[4] * 256 + ReceiveBuff[5] + 9))) {
			for (sCs = ReceiveBuff[0], j = 1; j < (ReceiveBuff[4] * 256 + ReceiveBuff[5] + 8); j++) {
				sCs ^= ReceiveBuff[j];
            }
            sCs=(short)(sCs&0xFF);

			// On a checksum mismatch the method returns 0 and the frame stays in the buffer.
			if (sCs == ReceiveBuff[ReceiveBuff[4] * 256 + ReceiveBuff[5] + 8]) {

                if (Num == 1) {
                    // The first frame is removed from the front, so later calls see what follows
                    // it.
                    p_start = p_start + ReceiveBuff[4] * 256 + ReceiveBuff[5] + 9;

                    // delete the checked frame
                    for (j = p_start; j < p_ReceiveBuff; j++) {
                        ReceiveBuff[j - p_start] = ReceiveBuff[j];
                    }
                    p_ReceiveBuff = p_ReceiveBuff - p_start;
                    p_start = 0;

                    ret = 1;
                } else {
                    // The no-data marker is one package whose length bytes are FF FF.
                    if (ReceiveBuff[8] == 1 && ReceiveBuff[9] == 0xFF && ReceiveBuff[10] == 0xFF) // no-data packet
                        ret = 2;
                    else
                        ret = 1;
                }
            }
		}
		return ret;
	}

	/**
	 * Sets timeOut in seconds per protocol type; an unknown type keeps the previous value.
	 */
	public static void setSendReceTimeout() {
		if (currentProtocol == null) {
			timeOut = 2;
		} else {
			int pro = currentProtocol.getProtocolType();
			switch (pro) {
			case Protocol.CAN_STD_MODE:
			case Protocol.CAN_EXT_MODE:
				timeOut = 3;
				break;
			case Protocol.VPW_MODE:
				timeOut = 5;
				break;
			case Protocol.PWM_MODE:
				timeOut = 4;
				break;
			case Protocol.ISO_MODE:
				timeOut = 5;
				break;
			case Protocol.KWP_ADDR_MODE:
				timeOut = 5;
				break;
			case Protocol.KWP_PULSE_MODE:
				timeOut = 4;
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Overwritten by the next public sendReceive, which calls setSendReceTimeout first, unless the
	 * protocol type falls to the default case.
	 */
	public static void setTimeOut(int time) {
		timeOut = time;
	}

    public int getTimeOut(){return timeOut;}
	
}
