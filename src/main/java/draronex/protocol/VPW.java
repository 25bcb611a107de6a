/*
 * Frames and unframes VPW diagnostic messages and sets up the link through CommboxControl and
 * Commbox. pack prepends three header bytes and appends a checksum when the SF_PACK bit of the
 * parameter is set. unpack strips header and checksum from each received array according to
 * RF_UNPACK or RF_UNPACK_SYSID. The header bytes and parameter are static, so all instances share
 * them, and enterSystem overwrites the header with 0x68, 0x6A, 0xF1.
 */
package draronex.protocol;

import draronex.com.Commbox;
import draronex.com.CommboxControl;
import draronex.com.DataArray;
import draronex.com.Frame;

public class VPW implements Protocol{
	private static short headByte = 0; 
	private static short targetByte = 0;
	private static short sourceByte = 0;
	private static int parameter = 0;

	
	@Override
	public short getProtocolType() {
		return VPW_MODE;
	}

	@Override
	public Frame pack(DataArray data)
	{
		short[] buffer = new short[MAX_DATA_SIZE];
		int len = 0;
		Frame sendFrame = new Frame(1);
		
		
		if((parameter & SF_PACK) != 0 )
		{
			buffer[len++] = headByte;
			buffer[len++] = targetByte;
			buffer[len++] = sourceByte;
			for(int i = 0; i < data.length(); i++)
			{
				// Data starts at index 3 because the three header bytes already fill indices 0 to
				// 2.
				buffer[i + 3] = data.get(i);
			}
			len += data.length();
			
			// The checksum starts at 0xFF and covers the header and the data bytes.
			short crc = 0xFF;
			for(int i = 0; i < len; i++)
			{
				crc = getCRC(buffer[i], crc);
			}
			// Only the low byte is kept and inverted, which gives a negative short, so 256 is
			// added: low byte 0x3C gives ~0x3C = -61, plus 256 = 195 (0xC3).
			crc = (short) ~(crc & 0xFF);
			if(crc < 0) {
				crc += 256;
			}
			buffer[len++] = crc;
			
			sendFrame.add(new DataArray(buffer,len));
		}
		else if(parameter == 1)
		{
			
		}
		// With the SF_PACK bit clear, the frame is returned without any array added.
		return sendFrame;
	}
	
	@Override
	public void unpack(Frame recvFrame)
	{
		if((parameter & RF_UNPACK) != 0)
		{
			Frame recvFrameTemp = new Frame();
			for (int j = 0; j < recvFrame.count(); j++) 
			{
				DataArray arrayA = new DataArray();
				DataArray data = recvFrame.get(j);
				if(data.length() > 4) 
				{
					// Drops the three header bytes and the trailing checksum: a 7-byte array keeps
					// indices 3 to 5, three bytes. Arrays of four bytes or fewer are passed
					// through unchanged.
					for(int r=3;r<data.length()-1;r++)
					{
						arrayA.add(data.get(r));
					}
					recvFrameTemp.add(arrayA);
				}
				else 
				{
					recvFrameTemp.add(data);
				}
			}
			
			// The caller's frame is refilled in place, so its reference then holds the stripped
			// arrays.
			recvFrame.clear();
			for (int t = 0; t < recvFrameTemp.count(); t++) {
				recvFrame.add(recvFrameTemp.get(t));
			}
		}
		else if((parameter & RF_UNPACK_SYSID) != 0)
		{
			Frame recvFrameTemp = new Frame();
			for (int j = 0; j < recvFrame.count(); j++) 
			{
				DataArray arrayA = new DataArray();
				DataArray data = recvFrame.get(j);
				if(data.length() > 3) 
				{
					for(int r=2;r<data.length()-1;r++)
					{
						arrayA.add(data.get(r));
					}
					recvFrameTemp.add(arrayA);
				}
				else 
				{
					recvFrameTemp.add(data);
				}
			}
			
			recvFrame.clear();
			for (int t = 0; t < recvFrameTemp.count(); t++) {
				recvFrame.add(recvFrameTemp.get(t));
			}
		}
	}
	
	
	public VPW(){

	}
	
	public VPW(short head_byte,short target_byte,short source_byte) 
	{
		headByte = head_byte;
		targetByte = target_byte;
		sourceByte = source_byte;
	}
	
	public void initWithPacketHead(short head_byte,short target_byte,short source_byte)
	{
		headByte = head_byte;
		targetByte = target_byte;
		sourceByte = source_byte;
	}
	
	public void protocolWithPacketHead(short head_byte,short target_byte,short source_byte)
	{
		this.initWithPacketHead(head_byte, target_byte, source_byte);
	}
	
	public void setPacketHead(short head_byte,short target_byte,short source_byte)
	{
		headByte = head_byte;
		targetByte = target_byte;
		sourceByte = source_byte;
	}
	
	
	@Override
	public void setParameter(int param) {
		parameter = param;
	}
	@Override
	public int getParameter() {
		return parameter;
	}
	
	public void headByte(short hb) {
		headByte = hb;
	}
	public short getHeadByte() {
		return headByte;
	}
	public void targetByte(short tb) {
		targetByte = tb;
	}
	public short getTargetByte() {
		return targetByte;
	}
	public void sourceByte(short sb) {
		sourceByte = sb;
	}
	public short getSourceByte() {
		return sourceByte;
	}
	
	
	public short getCRC(short input, short crc)
	{
		short x = 8;
		short data = input;
		while(x-- != 0)
		{
			// Tests the top bit of the current input bit XOR the register. Shifting leaves bits
			// above 0x80 in the short, but they are never tested and pack masks them off.
			if(((short)(data ^ crc) & 0x80) != 0)
	        {
	            // Same as shifting left and XORing with 0x1D.
	            crc = (short) (((crc ^ 0x000E) << 1) | 0x0001);
	        }
			else 
			{
	            crc = (short)(crc << 1);
	        }
			data = (short)(data << 1);
		}
		return crc;
	}
	
	
	@Override
	public boolean setDiagFilter(Short fid) throws InterruptedException{
		boolean ret = false;
		String diagFilterStr = new String();
		// Filter slot 0 accepts frames that start 0x48, 0x6B followed by fid in hex.
		diagFilterStr = String.format("0x48,0x6B,0x%X", fid);
		if(CommboxControl.setKeywordFilter((short) 0, diagFilterStr))
		   ret = true;
		return ret;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//----模糊过滤----
	// 不区分地址过滤
	@Override
	public boolean unSetDiagFilter() throws InterruptedException{
		// Keeps only the two leading bytes, so any third byte passes.
		if(CommboxControl.setKeywordFilter((short) 0, "0x48,0x6B"))
		   return true;
		else
		   return false;
	}
	
	@Override
	public void quitSystem(){//退出系统
		
	}
	
	@Override
	public int enterSystem()throws InterruptedException 
	{ 
		// 最多尝试进入系统3次
		int InValue = -1;
		int status = 0;
		DataArray diagzData = new DataArray();
		Frame receiveFrame  = new Frame();
		
		protocolWithPacketHead((short) 0x68, (short) 0x6A, (short) 0xF1);//0x01, 0x00 
		if(CommboxControl.setProtocol((short) PT_VPW, true) && 
				CommboxControl.setKeywordFilter((short) 0, "0x48,0x6B") &&
				CommboxControl.setCommTime(0, 0x37, 3000, 200)) 
		{
			Commbox.setTimeOut(5);
			Thread.sleep(300);
			int i = 0;
			// Stops after the first exchange that returns status 1. A different status uses up one
			// of the three tries.
			while (i < 3)
			{  //重复发送3次
				status = Commbox.sendReceive(0x8FF, new DataArray("0x01,0x00"), receiveFrame);					
				if (status == 1) {
					if (!receiveFrame.isEmpty()) {					
						for (int j = 0; j < receiveFrame.count(); j++) {
							diagzData = receiveFrame.get(j);						
							if (diagzData.length() > 3) {
								// A fourth byte of 0x41 marks a positive reply.
								if(diagzData.get(3) == (short) 0x41){//进入系统正确
									InValue = status;
								}
							}						 
						}
					}
					else
						InValue = 0;
					break;
				} else {					
					i++;
					continue;
				}				
			}
		}
		
		// Returns 1 on a positive reply and 0 on an empty reply. It returns -1 if setup failed, if
		// all tries failed, or if the replies lacked 0x41.
		return InValue;
	}
	
	
}
