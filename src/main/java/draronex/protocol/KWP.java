/*
 * Implements the KWP side of Protocol. pack wraps a payload in a header and an additive checksum,
 * with the layout chosen by format bits in parameter, and unpack strips them again from each
 * received DataArray. enterSystem opens the link through CommboxControl and Commbox, using either
 * an address-code entry or a pulse wake-up, chosen by the type given to the constructor. Source
 * and target addresses are static, so every KWP instance shares them. Both entry routines
 * overwrite them with 0x33 and 0xF1 before the first request. setDiagFilter and unSetDiagFilter
 * rewrite keyword filter 1, with or without a system ID after 0xF1.
 */
package draronex.protocol;

import draronex.com.Commbox;
import draronex.com.CommboxControl;
import draronex.com.DataArray;
import draronex.com.Frame;

public class KWP implements Protocol { 

	/**
	 * Static, so a write through any instance, including the entry routines, changes what pack
	 * emits in every instance.
	 */
	private static short sourceAddr = 0;
	private static short targetAddr = 0;
	String name = null;	
	/**
	 * Bit flags read by pack (SF_PACK plus one KWP_* format) and unpack (RF_UNPACK or
	 * RF_UNPACK_SYSID); 0 turns both off.
	 */
	int parameter = 0;	
	
	/* KWP2000初始化类型 KWP_ADDR 或 KWP_PULSE */
	private int KWP_TYPE = 0;	
	
	/**
	 * Leaves the entry type at 0, which matches neither KWP_ADDR nor KWP_PULSE, so enterSystem and
	 * getProtocolType both return 0 for such an instance.
	 */
	public KWP(){		
		
	}
	
	/**
	 * kwpType is expected to be KWP_ADDR or KWP_PULSE; it selects both the entry routine and the
	 * mode reported by getProtocolType.
	 */
	public KWP(int kwpType){		
		
		KWP_TYPE = kwpType;		
	}
	
	/**
	 * 设置协议相匹配的报文头
	 * @param source
	 * @param target
	 */
	public void protocolWithPacketHead(short source, short target){
		
		this.initWithPacketHead(source, target);
	}
	
	/**
	 * 作用同上
	 * @param source
	 * @param target
	 */
	public void initWithPacketHead(short source, short target){		

		sourceAddr = source;
		targetAddr = target;
	}
	
	/**
	 * 设置协议报文头
	 * @param source
	 * @param target
	 */
	public void setPacketHead(short source, short target){		
		
		sourceAddr = source;
		targetAddr = target;
	}
	
	/**
	 * 获取协议类型
	 * @return
	 */
	public short getProtocolType(){		
		
		short type = 0;
		
		if(this.KWP_TYPE == KWP_ADDR){			
			
			type = KWP_ADDR_MODE;
			
		}else if(this.KWP_TYPE == KWP_PULSE){		
			
			type = KWP_PULSE_MODE;
		}
		
		return type;		
	}
	
	/**
	 * 设置协议参数
	 * @param flag
	 */
	public void setParameter(int flag){		
		
		parameter = flag;
	}
	
	/**
	 * 获取协议参数
	 * @return
	 */
	public int getParameter(){		
		
		return parameter;
	}
	
	/**
	 * 设置源地址
	 * @param source
	 */
	public void sourceAddr(short source){
		
		sourceAddr = source;
	}
	
	public short getSourceAddr(){
		
		return sourceAddr;
	}
	
	/**
	 * 设置目标地址
	 * @param target
	 */
	public void targetAddr(short target){
		
		targetAddr = target;
	}
	
	public short getTargetAddr(){
		
		return targetAddr;
	}
	
	/**
	 * 打包数据(四种格式)
	 * @param data
	 * @return
	 */
	public Frame pack(DataArray data){
		
		// The payload must fit in MAX_DATA_SIZE minus the three or four header bytes and one
		// checksum byte, or the copy runs past buffer.
		Frame sendFrame = new Frame();		
		short[] buffer = new short[MAX_DATA_SIZE];		
		short i = 0;
		
		// Without SF_PACK nothing is added and an empty frame is returned. The format flags
		// overlap bitwise, so the test order picks the layout: KWP_XX (0x300) contains the KWP_80
		// bit and is packed like it. KWP_CX (0x500) is tested before KWP_00 (0x400) because it
		// also contains that bit. KWP_8X or no format bit falls to the final else.
		if((parameter & SF_PACK) != 0){
			
			//打包
			if((parameter & KWP_80 ) == KWP_80){ 
				
				// 0x80 layout: a fixed first byte, the two address bytes, then a separate length
				// byte, giving a 4-byte header.
				buffer[i++] = (short) (0x80);
				buffer[i++] = sourceAddr;
				buffer[i++] = targetAddr;
				buffer[i++] = (short) (data.length());
				for(int j = 0; j<data.length(); j++){
					
					buffer[i+j] = data.get(j);
				}
				i += data.length();
				
				short cs = 0;
				// Additive checksum over header and payload. Only the low byte is kept, so
				// wrap-around of the short sum does not change it.
				for(int j =0; j < i; j++){
					
					cs += buffer[j];
				}
				buffer[i++] = (short)(cs & 0x00FF);
				
				DataArray sendData = new DataArray(buffer, i);
				sendFrame.add(sendData);	
				
			}else if((parameter & KWP_CX) == KWP_CX){ 
				
				// + binds tighter than &, so the mask applies to 0xC0 plus length; a length of
				// 0x40 or more carries out of the 0xC0 range, e.g. 0x40 gives 0x00.
				buffer[i++] = (short) (0xC0 + data.length() & 0x00FF);
				buffer[i++] = sourceAddr;
				buffer[i++] = targetAddr;
				for(int j = 0; j<data.length(); j++){
					
					buffer[i+j] = data.get(j);
				}
				i += data.length();
				
				short cs = 0;
				for(int j =0; j < i; j++){
					
					cs += buffer[j];
				}
				buffer[i++] = (short)(cs & 0x00FF);
				
				DataArray sendData = new DataArray(buffer, i);
				sendFrame.add(sendData);	
				
			}else if((parameter & KWP_00) == KWP_00){
				
				// 0x00 layout: same 4-byte header as the 0x80 layout, but the first byte is zero.
				buffer[i++] = 0x00;
				buffer[i++] = sourceAddr;
				buffer[i++] = targetAddr;
				buffer[i++] = (short) data.length();
				for(int j = 0; j<data.length(); j++){
					
					buffer[i+j] = data.get(j);
				}
				i += data.length();
				
				short cs = 0;
				for(int j =0; j < i; j++){
					
					cs += buffer[j];
				}
				buffer[i++] = (short)(cs & 0x00FF);
				
				DataArray sendData = new DataArray(buffer, i);
				sendFrame.add(sendData);
				
			}else{
				
				// Default 8X layout: the length is folded into the first byte, so the header is 3
				// bytes. Example with data 01 00, source 0x33 and target 0xF1: 82 33 F1 01 00,
				// then checksum 0x82+0x33+0xF1+0x01 = 0x1A7, so A7 is appended.
				buffer[i++] = (short) (0x80 + data.length() & 0x00FF);
				buffer[i++] = sourceAddr;
				buffer[i++] = targetAddr;
				for(int j = 0; j<data.length(); j++){
					
					buffer[i+j] = data.get(j);
				}
				i += data.length();
				
				short cs = 0;
				for(int j =0; j < i; j++){
					
					cs += buffer[j];
				}
				buffer[i++] = (short)(cs & 0x00FF);
				
				DataArray sendData = new DataArray(buffer, i);
				sendFrame.add(sendData);			
			}	
			
		}else if(parameter != 0){
			//其他打包格式
		}
		
		return sendFrame;		
	}
	
	/**
	 * 解包数据
	 * @param recvFrame
	 */
	public void unpack(Frame recvFrame){
		
		// Rewrites recvFrame in place. Every entry is converted into recvFrameTemp first, then
		// recvFrame is cleared and refilled in the same order. RF_UNPACK wins if both unpack bits
		// are set; with neither bit set, recvFrame is left as it was.
		if((parameter & RF_UNPACK) != 0){
			
			short[] buffer = new short[MAX_DATA_SIZE];
			Frame recvFrameTemp = new Frame();
			
			for(int j = 0; j < recvFrame.count(); j++){
				
				for(int buf = 0; buf < buffer.length; buf++){
					
					// Cleared for each entry so buffer[0] never holds the previous entry's first
					// byte; only buffer[0] is read afterwards.
					buffer[buf] = 0;
				}
				
				DataArray dataRange = new DataArray();
				DataArray range = new DataArray();
				DataArray data = recvFrame.get(j);
				for(int dataLen = 0; dataLen < data.length(); dataLen++){
					
					buffer[dataLen] = data.get(dataLen);
				}
				
				int location = 0;
				int ranglength = 0;
				short minLength = 0;
				// The first byte gives the header size. 0x80 and 0x00 carry a separate length byte
				// (4 header bytes); 0x81 to 0xBF and every other value count as 3 header bytes.
				// The last byte, the checksum, is always dropped, hence length minus header minus
				// one.
				if(buffer[0] == 0x80){	
					
					location = 4;								//relocate the packet to remove extra head and checksum
					ranglength = data.length() - 5;
					minLength = 5;						
				}else if(buffer[0] > 0x80 && buffer[0] < 0xC0){
					
					location = 3;								
					ranglength = data.length() - 4;
					minLength = 4;
				}else if(buffer[0] == 0x00){
					
					location = 4;
					ranglength = data.length() - 5;
					minLength = 5;
				}else{
					
					location = 3;								
					ranglength = data.length() - 4;
					minLength = 4;	
				}
				
				// Entries no longer than header plus checksum pass through unchanged. Example: 82
				// 33 F1 01 00 A7 starts with 0x82, so location 3 and ranglength 6-4 = 2 yield 01
				// 00.
				if(data.length() > minLength){
					
					for(int r = location; r < location + ranglength; r++){
						
						dataRange.add(data.get(r));
					}
					//set recv value 
					recvFrameTemp.add(dataRange);
				}else{
					
					recvFrameTemp.add(data);
				}
			}
			
			recvFrame.clear();
			for(int t = 0; t < recvFrameTemp.count(); t++){					
				
				recvFrame.add(recvFrameTemp.get(t));
			}			
			
		}else if((parameter & RF_UNPACK_SYSID) != 0){
			
			short[] buffer = new short[MAX_DATA_SIZE];
			Frame recvFrameTemp = new Frame();
			
			for(int j = 0; j < recvFrame.count(); j++){
				
				for(int buf = 0; buf < buffer.length; buf++){
					
					buffer[buf] = 0;
				}
				
				DataArray dataRange = new DataArray();
				DataArray range = new DataArray();
				DataArray data = recvFrame.get(j);
				for(int dataLen = 0; dataLen < data.length(); dataLen++){
					
					buffer[dataLen] = data.get(dataLen);
				}
				
				
				int location = 0;
				int ranglength = 0;
				short minLength = 0;
				// Same cases as above, but one byte fewer is skipped, so the byte at index 2 stays
				// in front of the payload; 82 33 F1 01 00 A7 becomes F1 01 00.
				if(buffer[0] == 0x80){
					
					location = 3;								
					ranglength = data.length() - 4;
					minLength = 4;						
				}else if(buffer[0] > 0x80 && buffer[0] < 0xC0){
					
					location = 2;
					ranglength = data.length() - 3;
					minLength = 3;
				}else if(buffer[0] == 0x00){
					
					location = 3;								
					ranglength = data.length() - 4;
					minLength = 4;
				}else{
					
					location = 2;								
					ranglength = data.length() - 3;
					minLength = 3;	
				}
				
				
				if(data.length() > minLength){
					
					for(int r = location; r < location + ranglength; r++){
						
						dataRange.add(data.get(r));
					}
					//set recv value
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
	 * 进入系统(PULSE进入或KWP_ADDR进入)
	 * @return
	 */
	public int enterSystem() throws InterruptedException{
		
		// Returns whatever the selected routine returns (1 success, 0 fail, -1 broken link). An
		// unrecognised entry type returns 0 without touching the device.
		int ret = 0;		
		int sRret = 0;		
		
		if(this.KWP_TYPE == KWP_ADDR){			
			
			sRret = enterSystemKWP_ADDR();
			
		}else if(this.KWP_TYPE == KWP_PULSE){		
			
			sRret = enterSystemKWP_PULSE();		
		}		
		
		ret = sRret;
		return ret;		
	}

	/**
	 * 进入系统KWP_ADDR
	 * @return
	 * @throws InterruptedException 
	 */
	private int enterSystemKWP_ADDR() throws InterruptedException{		
		
		// Starting at -1 makes each early setup failure below return -1.
		int ret = -1;// success is 1; -1 is connectionBroken; 0 is fail
		
		DataArray infoArray = new DataArray();
		Frame receiveFrame = new Frame();
			
		//ISO14230 settings
		ISO iso = new ISO();
		iso.protocolWithPacketHead((short)0x68, (short)0x6A, (short)0xF1);
		//set protocol for a moment
		boolean suc = CommboxControl.setProtocol((short)PT_ISO, true);
		if(!suc) return ret;
		//set the status for protocol
		suc = CommboxControl.setCommPort(CA_LINE_IO0, CA_LINE_IO7, SETIOPAR_ISO_12V_1K);
		if(!suc)	return ret; // fail occurs
		//set time filter
		suc = CommboxControl.setTimeoutFilter();
		if(!suc)	return ret; // fail occurs
		suc = CommboxControl.setCommTime(5, 0x37, 1000, 80);
		
		if(suc){	
			
			int fmt = 0;
			int tkn = 0;
			int ecu = 0;
			int recTimes = 3;
			
			// Up to three attempts: 0 retries, -1 stops at once, and any other result counts as
			// success, is normalised to 1, and stops.
			for(int i = 0; i < recTimes; i++){		
				
				fmt = 0x33;
				tkn = 25;		
				ecu = 0x60010202;
				ret = CommboxControl.addressCodeEnter(fmt, tkn, ecu, 0x05, receiveFrame);
				
				if(ret == -1){ //connection broken
					
					ret = -1;
					break;
				}else if(ret == 0){
					ret = 0;
				}else{
					ret = 1;
					break;
				}
			}
			
			if(ret == -1){// -1 is connectionBroken 
				
				ret = -1;
			}else if(ret == 0){
				
				ret = 0;
			}else{
				
				// Success path: the static header becomes 0x33/0xF1 for all later packing, and the
				// protocol switches to PT_KWP with longer timings before the first request.
				protocolWithPacketHead((short)0x33, (short)0xF1);
				suc = CommboxControl.setProtocol((short)PT_KWP, false);
				if(!suc)	return -1; // fail occurs
				
				suc = CommboxControl.setCommTime(5, 0x37, 3000, 200);
				if(suc){    
					
					//sendreceive mode
					Commbox.setTimeOut(4); // send time 4
					ret = Commbox.sendReceive(0x2DFF, new DataArray("0x01,0x00"), receiveFrame);
					if(ret == -1){ // connection broken
						return ret;
					}
					// Only a result of 1 goes on to the reply check and keep-alive; any other
					// result except -1 is returned as is.
					if(ret == 1){
						
						// Each entry overwrites ret, so the last entry decides: 1 if its second
						// byte is 0x41, otherwise 0. With no entries, ret stays 1.
						for(int j = 0; j < receiveFrame.count(); j++){
							
							DataArray data = receiveFrame.get(j);
							if(data.length() >= 2){						
								
								if(data.get(1) == 0x41){
									
									ret = 1;
								}else{
									
									ret = 0;
								}			
							}else{
								
								ret = 0;
							}
						}
						
						// The keep-alive is set up whatever the reply check decided; a failure
						// here or in controlCommLink turns the result into -1.
						int kCflag = 0x0D00;
						//keep the com connection
						suc = CommboxControl.keepCommLink(kCflag, 600, new DataArray("0x01,0x00"));
						
						if(!suc) return -1;						
						suc = CommboxControl.controlCommLink(0xFF);
						if(!suc) return -1;	
					}
								
				}else{
					
					ret = -1;
				}
			}
		}else{

			ret = -1;
		}
		return ret;
	}
	
	
	/**
	 * 进入系统KWP_PULSE
	 * @return
	 * @throws InterruptedException 
	 */
	private int enterSystemKWP_PULSE() throws InterruptedException{
		
		// Starts at 0, so the setup failures before the loop return 0, whereas enterSystemKWP_ADDR
		// returns -1 for them.
		int ret = 0;		
		int recTimes = 2;
		boolean suc = false;
		
		Frame receiveFrame = new Frame();
		
		DataArray infoArray = new DataArray();
		
		// The header is fixed before the wake-up, so later packing uses 0x33/0xF1 even if entry
		// fails.
		protocolWithPacketHead((short)0x33, (short)0xF1);	
		suc = CommboxControl.setProtocol((short)PT_KWP, true);
		if(!suc)	return ret; // fail occurs
		suc = CommboxControl.setCommPort(CA_LINE_IO0, CA_LINE_IO7, SETIOPAR_ISO_12V_1K);
		if(!suc)	return ret; // fail occurs
		suc = CommboxControl.setBaudRate(10400, (short)0x00, (short)0x08);		
		if(!suc)	return ret; // fail occurs
		//set time filter
		suc = CommboxControl.setTimeoutFilter();
		if(!suc)	return ret; // fail occurs		
		
		// Two wake-up attempts. Inside the loop, a setup failure returns the current ret: 0 on the
		// first pass, and the previous attempt's batch or send result on the second.
		for(int i = 0; i < recTimes; i++){
			
			suc = CommboxControl.setCommTime(5, 0, 3000, 200);
			if(!suc)	return ret; // fail occurs
			Commbox.setTimeOut(4); // send time 4	
			
			// Three-second idle wait before each attempt; Thread.sleep takes milliseconds.
			Thread.sleep(3000);
			
			//wake up init (batch mode)
			CommboxControl.beginBatch();			
			// Queued as one batch: the line is driven low, held, driven high, held, then 0x81 is
			// sent. The sendReceive result is ignored; endBatch's result decides.
			suc = CommboxControl.setCommLevel((short)00);
			if(!suc)	return ret; // fail occurs
			suc = CommboxControl.setCommDelay((short)25);			
			if(!suc)	return ret; // fail occurs
			suc = CommboxControl.setCommLevel((short)0xFF); 
			if(!suc)	return ret; // fail occurs
			suc = CommboxControl.setCommDelay((short)25);
			if(!suc)	return ret; // fail occurs
			
			Commbox.sendReceive(0x0DFF, new DataArray("0x81"), receiveFrame);			
			int batchResult = CommboxControl.endBatch(receiveFrame);
			ret = batchResult;
			if(batchResult == -1){
				
				return ret;
			}
			// Any batch result other than -1 and 1 falls through to the next attempt.
			if(batchResult == 1){
				
				Commbox.setTimeOut(4); // send time 4
				suc = CommboxControl.setCommTime(5, 0x37, 3000, 200);
				if(!suc)	return -1; // fail occurs
				
				// A send result other than -1 and 1 also falls through to the next attempt,
				// carrying that value in ret.
				int sRret = Commbox.sendReceive(0x2DFF, new DataArray("0x01,0x00"), receiveFrame);
				ret = sRret;
				if(sRret == -1) return ret;
				if(sRret == 1){					
													
					// receive data; success needs a positive reply (second byte 0x41), and the
					// keep-alive below is set up either way, as in enterSystemKWP_ADDR.
					ret = 0;
					// Here any entry with 0x41 as its second byte sets success, whatever its
					// position, whereas in enterSystemKWP_ADDR only the last entry counts.
					for(int rece = 0; rece < receiveFrame.count(); rece++){
						
						DataArray data = receiveFrame.get(rece);
						if(data.length() >= 2){						
							
							if(data.get(1) == 0x41){
								
								ret = 1;
							}
						}
					}
					
					//keep the com connection	
					int kCflag = 0x0D00;
					suc = CommboxControl.keepCommLink(kCflag, 600, new DataArray("0x01,0x00"));					
					if(!suc){
						
						return -1;
					}
					
					suc = CommboxControl.controlCommLink(0xFF);
					if(!suc) return -1;					
					
					return ret;
				}// end if							
			}// end if
		}//end for
		
		// Reached when neither attempt returned early; the result is the last batch or send
		// result.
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

		String strKWP = new String();
		// Example: sysID 0x10 gives the pattern 0xF1,0x10, which is written to keyword filter 1.
		strKWP = String.format("0xF1,0x%X", sysID);		
		boolean suc = CommboxControl.setKeywordFilter((short)1, strKWP); 
				
		return suc;		
	}
	
	/**
	 * 取消报头过滤器
	 * @return
	 * @throws InterruptedException 
	 */
	public boolean unSetDiagFilter() throws InterruptedException{		
		
		// Resets filter 1 to 0xF1 alone, dropping the system ID added by setDiagFilter.
		boolean suc = CommboxControl.setKeywordFilter((short)1, "0xF1");
		
		return suc;		
	}
	
}
