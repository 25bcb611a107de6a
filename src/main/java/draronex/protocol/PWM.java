/*
 * Implements Protocol for a PWM link. pack puts three header bytes in front of a payload and
 * appends an inverted CRC built byte by byte in getCRC, and unpack strips header and CRC from each
 * received DataArray. enterSystem configures the device for PT_PWM through CommboxControl, sends a
 * request and checks the replies. The header bytes are static, so every PWM instance shares them,
 * and enterSystem overwrites them with 0x61, 0x6A and 0xF1. Keyword filter 0 is set to 0x41,0x6B,
 * and setDiagFilter appends a system ID to it.
 */
package draronex.protocol;

import draronex.com.Commbox;
import draronex.com.CommboxControl;
import draronex.com.DataArray;
import draronex.com.Frame;

public class PWM implements Protocol {
	
	/**
	 * Static, so a change through any instance or through enterSystem affects packing in all
	 * instances.
	 */
	private static short headByte = 0;
	private static short targetByte = 0;
	private static short sourceByte = 0;	
	
	private int parameter = 0;
	
	public PWM(){
		
		
	}
	
	/**
	 * 初始化协议头部字节
	 * @param head 头部字节
	 * @param target 目标字节
	 * @param source 源字节
	 * @param protocolType
	 */
	public void initWithPacketHead(int head, int target, int source, int protocolType){		

		// protocolType is accepted but not stored.
		headByte = (short)head;
		targetByte = (short)target;
		sourceByte = (short)source;
	}
	
	/**
	 * 设置协议头部字节
	 * @param head 头部字节
	 * @param target 目标字节
	 * @param source 源字节
	 */
	public void setPacketHead(short head, short target, short source){		
		
		headByte = head;
		targetByte = target;
		sourceByte = source;
	}
	
	/**
	 * 获取协议类型
	 * @return
	 */
	public short getProtocolType(){
		
		return (short)PWM_MODE;		
	}
	
	/**
	 * 设置PWM协议参数
	 * @param para
	 */
	public void setParameter(int para){		
		
		parameter = para;		
	}
	
	/**
	 * 获取PWM协议参数
	 * @return
	 */
	public int getParameter(){
		
		return parameter;
	}
	
	/**
	 * 设置协议头部字节
	 * @param headByte
	 */
	public void headByte(short headByte){		
		
		PWM.headByte = headByte;
	}
	public short getHeadByte(){
		
		return headByte;
	}
	
	/**
	 * 设置协议目标字节
	 * @param targetByte
	 */
	public void targetByte(short targetByte){		
		
		PWM.targetByte = targetByte;
	}
	public short getTargetByte(){
		
		return targetByte;
	}
	
	/**
	 * 设置协议源字节
	 * @param sourceByte
	 */
	public void sourceByte(short sourceByte){		
		
		PWM.sourceByte = sourceByte;
	}
	public short getSourceByte(){
		
		return sourceByte;
	}	
	
	
	/**
	 * Folds one byte into a running CRC, most significant bit first. When bit 7 of val and bit 7
	 * of crc differ, crc is shifted, XORed with 0x1C and has bit 0 set, which equals XOR 0x1D;
	 * otherwise it is only shifted. Only the low byte matters: higher bits pile up in the short
	 * but never reach the bit-7 test, and callers mask them off. Example: getCRC(0x61, 0xFF)
	 * leaves 0x4D in the low byte.
	 */
	public short getCRC(short val, short crc){
		
		short ii = 8;		
		while(ii-- != 0){
			
			if(((val ^ crc) & 0x80) != 0){
				
				crc <<= 1;
				crc ^= (0x0E << 1);
				crc |= 1;
			}else{
				
				crc <<= 1;
			}
			val <<= 1;
		}
		
		return crc;		//function return value
	}
	
	/**
	 * 打包数据
	 * @param data
	 * @return
	 */
	public Frame pack(DataArray data){
		
		short[] buffer = new short[MAX_DATA_SIZE];		
		Frame sendFrame = new Frame(8);
		short i = 0;
		// Only SF_PACK produces a DataArray; otherwise the frame is returned empty.
		if((this.parameter & SF_PACK) != 0){  //单帧打包					
			
			buffer[i++] = headByte;
			buffer[i++] = targetByte;
			buffer[i++] = sourceByte;
						
			for(int j = 0; j<data.length(); j++){
				
				buffer[i+j] = data.get(j);
			}
			i += data.length();
			
			//计算当前报文的checksum
			short crc = 0xFF;
			// The CRC starts at 0xFF and covers header and payload. The byte sent is its
			// complement masked to 0..255, so the second branch of the conditional is the one
			// taken.
			for(int j =0; j < i; j++){
				
				crc = getCRC(buffer[j], crc);
			}
			buffer[i++] = (short)(((~crc) & 0x00FF) < 0 ? ((~crc)&0x00FF)+256: ((~crc) & 0x00FF));		
			
			DataArray sendData = new DataArray(buffer, i);
			sendFrame.add(sendData);	
		}else if(this.parameter == 1){				//多帧打包
							
			
		}
		
		
		return sendFrame;		
	}
	
	/**
	 * 解包数据
	 * @param recvFrame
	 */
	public void unpack(Frame recvFrame){
			
		// Converted into recvFrameTemp and copied back, so recvFrame keeps its order. RF_UNPACK
		// wins if both bits are set; with neither bit set, nothing changes.
		if((this.parameter & RF_UNPACK) != 0){
			
			Frame recvFrameTemp = new Frame();
			for(int j = 0; j < recvFrame.count(); j++){			
				
				DataArray data = recvFrame.get(j);
				// Drops the three header bytes and the trailing CRC; entries of 4 bytes or fewer
				// pass through unchanged. Example: 61 6A F1 01 00 plus CRC gives 01 00.
				if(data.length() > 4){
					
					//set recv value
					DataArray dataRange = new DataArray();
					for(int r = 3; r < data.length() - 1; r++){
						
						dataRange.add(data.get(r));
					}					
					recvFrameTemp.add(dataRange);
				}else{
					
					recvFrameTemp.add(data);
				}
	
			}			
			recvFrame.clear();
			for(int t = 0; t < recvFrameTemp.count(); t++){					
				
				recvFrame.add(recvFrameTemp.get(t));
			}
		}else if(( parameter & RF_UNPACK_SYSID) != 0){
			
			Frame recvFrameTemp = new Frame();						
			for(int j = 0; j < recvFrame.count(); j++){
							
				DataArray data = recvFrame.get(j);
				// Skips only two header bytes, so the byte at index 2 (the source byte in pack's
				// layout) stays ahead of the payload; entries of 3 bytes or fewer pass through
				// unchanged.
				if(data.length() > 3){
					//set recv value		
					DataArray dataRange = new DataArray();
					for(int r = 2; r < data.length() - 1; r++){
						
						dataRange.add(data.get(r));
					}	
					recvFrameTemp.add(dataRange);
				}else{
					
					recvFrameTemp.add(data);
				}				
			}		
			recvFrame.clear();
			for(int t = 0; t < recvFrameTemp.count(); t++){					
				
				recvFrame.add(recvFrameTemp.get(t));
			}
		}	
	}
	
	
	/**
	 * 进入系统
	 * @return int
	 */
	public int enterSystem() throws InterruptedException{
		                                 
		// Two-second wait before configuring; Thread.sleep takes milliseconds.
		Thread.sleep(2000);
		
		int ret = -1;//success is 1; -1 is connectionBroken 0fail
		Frame receiveFrame = new Frame();
		
		DataArray infoArray = new DataArray();
		
		initWithPacketHead(0x61, 0x6A, 0xF1, PT_PWM);
		boolean suc = CommboxControl.setProtocol((short)PT_PWM, true);
		if(!suc)	return ret; // fail occurs
		// Filter 0 gets 0x41,0x6B; unSetDiagFilter restores exactly this value.
		suc = CommboxControl.setKeywordFilter((short)0, "0x41,0x6B");
		if(!suc)	return ret; // fail occurs 
		//set time filter
		suc = CommboxControl.setCommTime(0, 55, 3000, 200);
				
		if(suc){    
											
			//sendreceive mode
			Commbox.setTimeOut(4); // send time 4
			//delay 300ms
			Thread.sleep(300);
			
			int sRret = 0;
			// Up to three sends; only a result of 1 stops early, so sRret holds the last attempt's
			// result.
			for(int p = 0; p < 3; p++){
				
				sRret = Commbox.sendReceive(0x08FF, new DataArray("0x01,0x00"), receiveFrame);
				if(sRret == 1){
					
					break;
				}
			}		
			if(sRret == -1){// -1 is connectionBroken
				ret = -1;
			}	
			// ret starts at -1 and only these branches change it. An empty reply frame gives 0. A
			// result of 1 needs some entry longer than 3 bytes with 0x41 at index 3. A final send
			// result of 0, or replies without that byte, leave -1.
			if(sRret == 1){
				if(!receiveFrame.isEmpty()){
					//receive data;		
					for(int rece = 0; rece < receiveFrame.count(); rece++){
						
						DataArray data = receiveFrame.get(rece);
						if(data.length() > 3){						
							
							if(data.get(3) == 0x41){
								
								ret = 1;
							}
						}					
					}	
				
				}else{
					
					ret = 0;
				}			
	        }//end if		 
							
																	
		}else{
			
			ret=-1;
			return ret;
		}
		return ret; 
	}
	
	/**
	 * 退出系统
	 */
	public void quitSystem(){
	}
	
	/**
	 * 指定报头过滤器
	 * @param sysID
	 * @return
	 * @throws InterruptedException 
	 */
	public boolean setDiagFilter(Short sysID) throws InterruptedException{

		String strPWM = new String();
		// Example: sysID 0x10 gives 0x41,0x6B,0x10 for filter 0.
		strPWM = String.format("0x41,0x6B,0x%X", sysID);		
		boolean suc = CommboxControl.setKeywordFilter((short)0, strPWM);
		
		return suc;
		
	}
	
	/**
	 * 取消报头过滤器
	 * @return
	 * @throws InterruptedException 
	 */
	public boolean unSetDiagFilter() throws InterruptedException{
	
		boolean suc = CommboxControl.setKeywordFilter((short)0, "0x41,0x6B"); 
		
		return suc;
		
	}
}
