/*
 * Implements the protocol for 29-bit CAN frames through the box. pack wraps outgoing bytes in a
 * single 13-entry box frame addressed to canBusId, unpack reassembles single, first and
 * consecutive reply frames into one array, and enterSystem configures the box before its first
 * request. parameter and canBusId are static, so every instance shares them; only the bit rate
 * belongs to each instance.
 */
package draronex.protocol;

import android.util.Log;

import com.jalrerio.autologPro.utils.Constants;

import draronex.com.Commbox;
import draronex.com.CommboxControl;
import draronex.com.DataArray;
import draronex.com.Frame;

public class CANEXT implements Protocol
{
	public CANEXT()
	{
		this.CAN_BPS= 0;
	}
	public CANEXT(int can_bps)
	{
		this.CAN_BPS	= can_bps;
	}
	private static int				parameter			= 0;
	private static int				canBusId			= 0;
	private int					CAN_BPS			= 0;
	
	@Override
	public short getProtocolType()
	{
		return  CAN_EXT_MODE;
	}
	
	@Override
	public void setParameter(int param)
	{
		parameter = param;
	}
	
	@Override
	public int getParameter()
	{
		return parameter;
	}
	public void setCanBusId(int canId) {
		canBusId = canId;
	}
	public int getCanBusId() {
		return canBusId;
	}
	
	@Override
	public Frame pack(DataArray send)
	{
		int i;
		int len = 0;
		short[] sendBuffer = new short[MAX_DATA_SIZE];
		Frame sendFrame = new Frame(8);
		
		for(i=0;i<sendBuffer.length;i++)
			sendBuffer[i] = 0;
		
		
		// Only the SF_PACK bit builds a frame: 0x88, the four id bytes big-endian, the data
		// length, then the data from index 6, zero-padded to 13 entries. E.g. id 0x18DB33F1 with
		// 01 00 gives 88 18 DB 33 F1 02 01 00 00 00 00 00 00; otherwise the frame is returned
		// empty.
		if((parameter&SF_PACK) != 0){
			//CAN 扩展帧
			sendBuffer[len++] = (short) 0x88;
			sendBuffer[len++] = (short) (canBusId>>24 & 0xFF);
			sendBuffer[len++] = (short) (canBusId>>16 & 0xFF);
			sendBuffer[len++] = (short) (canBusId>>8 & 0xFF);
			sendBuffer[len++] = (short) (canBusId & 0xFF);
			
			sendBuffer[len++] = (short) send.length();
			for(i=0;i<send.length();i++)
				sendBuffer[i+6] = send.get(i);
			
			sendFrame.add(new DataArray(sendBuffer, 13));
		}
		else if(parameter != 0){
			
		}
		if(Constants.dev)
			Log.d("CAN Frame",sendFrame.toString());
		return sendFrame;
	}
	
	@Override
	public void unpack(Frame frame)
	{
		// Entry 5 of each frame selects the case: 0x10 is a first frame with the total at entry 6
		// and data from 7, high nibble 2 a follow-on frame with data from 6, anything else a
		// single frame sized by entry 5. E.g. a total of 20 in 13-entry frames takes 6, then 7,
		// then the last 7.
		if((parameter&RF_UNPACK) != 0){
		//CAN 扩展帧（单次返回）
			short len = 0, sum = 0;
			short[] receBuff = new short[MAX_DATA_SIZE];
			for(int i=0;i<frame.count();i++)
			{
				DataArray dar = frame.get(i);
				if(dar.get(5)==0x10)
				{
					sum = dar.get(6);
					if((dar.length()+len-7)<sum)
					{
						for(int j=0;j<dar.length()-7;j++)
							receBuff[len++] = dar.get(j+7);
					}else
					{
						int s = len;
						for(int j=0;j<sum-s;j++)
							receBuff[len++] = dar.get(j+7);
					}
				}else if(((dar.get(5)>>4)&0xFF)==2)
				{
					if((dar.length()+len-6)<sum)
					{
						for(int j=0;j<dar.length()-6;j++)
							receBuff[len++] = dar.get(j+6);
					}else
					{
						int s = len;
						for(int j=0;j<sum-s;j++)
							receBuff[len++] = dar.get(j+6);
					}
				}else
				{
					sum = dar.get(5);
					for(int j=0;j<sum;j++)
						receBuff[j] = dar.get(j+6);
				}
			}
			
			// The received frames are replaced by one array of exactly sum entries.
			frame.clear();
			frame.add(new DataArray(receBuff,sum));
		}
		else if((parameter&RF_UNPACK_SYSID) != 0){
		//CAN 扩展帧（连续返回）	
			short len = 0, sum = 0, typeMark = 0;
			short[] receBuff = new short[MAX_DATA_SIZE];
			for(int i=0;i<frame.count();i++)
			{
				DataArray dar = frame.get(i);
				typeMark = dar.get(4);
				receBuff[0] = typeMark;
				if(dar.get(5)==0x10)
				{
					sum = dar.get(6);
					if((dar.length()+len-7)<sum)
					{
						for(int j=0;j<dar.length()-7;j++)
							receBuff[++len] = dar.get(j+7);
					}else
					{
						int s = len;
						for(int j=0;j<sum-s;j++)
							receBuff[++len] = dar.get(j+7);
					}
				}else if(((dar.get(5)>>4)&0xFF)==2)
				{
					if((dar.length()+len-6)<sum)
					{
						for(int j=0;j<dar.length()-6;j++)
							receBuff[++len] = dar.get(j+6);
					}else
					{
						int s = len;
						for(int j=0;j<sum-s;j++)
							receBuff[++len] = dar.get(j+6);
					}
				}else
				{
					sum = dar.get(5);
					for(int j=0;j<sum;j++)
						receBuff[j+1] = dar.get(j+6);
				}
			}
			
			frame.clear();
			frame.add(new DataArray(receBuff,sum+1));
		}
	}
	
	@Override
	public int enterSystem() throws InterruptedException
	{
		int 		       ret							= -1;
		DataArray		   ecuid						= new DataArray();
		Frame				receiveFrame				= new Frame();
		// Returns -1 if any setup step fails or no reply qualifies, 0 when the exchange returns 1
		// with an empty frame, and 1 when some reply has at least 8 entries with 0x41 at entry 6.
		if (CommboxControl.setCommTime(5, 55, 200, 200)
                && (CommboxControl.setProtocol((short) PT_CAN, true))
                && CommboxControl.setBaudRate(CAN_BPS, (short) 0, (short) 8))
		{
			setCanBusId(0x18DB33F1);
			if (CommboxControl.setCommPort(0x03, 1, SETIOPAR_2WAIRE_CAN)  
					&& CommboxControl.setCanFilterId(0x81, 0x18DAF100, 0x1FFFFF00))
			{
				// Waits 300 ms after setting the port and filter before the flow-control frame is
				// sent.
				Thread.sleep(300);
			    if (CommboxControl.autoFlowControl(0x00, new DataArray("0x88,0x18,0xDB,0x33,0xF1,0x30,0x00,0x00,0x00,0x00,0x00,0x00,0x00")))
			    {
			    	Commbox.setTimeOut(0x03);
					int iRunResult = Commbox.sendReceive(0x0814, new DataArray("0x01,0x00"), receiveFrame);
			        if (-1 != iRunResult)
					{
			        	if(1 == iRunResult)
			        	{
			        		if(!receiveFrame.isEmpty())
				        	{
			        			for(int rece=0;rece<receiveFrame.count();rece++)
			        			{
			        				DataArray	data						= receiveFrame.get(rece);
									if(data.length()>=8 && data.get(6)==0x41)
										ret							= iRunResult;
			        			}
				        	}else
				        	{
				        		ret								= 0;
				        	}
			        	}
			        }
			    }
			}
		}
		return ret;
	}
	
	@Override
	public void quitSystem()
	{
		
	}

	@Override
	public boolean unSetDiagFilter() throws InterruptedException 
	{
		return CommboxControl.setCanFilterId(0x81, 0x18DAF100, 0x18DAF100);
	}
	
	@Override
	public boolean setDiagFilter(Short identifier) throws InterruptedException
	{
	    // The identifier becomes the third id byte of the flow-control frame and the low byte of
	    // the filter, e.g. 0x10 gives 0x18DAF110.
	    if (CommboxControl.autoFlowControl(0x00, new DataArray(String.format("0x88,0x18,0xDB,0x%02X,0xF1,0x30,0x00,0x00,0x00,0x00,0x00,0x00,0x00",identifier))))
	    {
	    	return CommboxControl.setCanFilterId(0x1, 0x18DAF100 | identifier);
	    }
	    return false;
	}
}
