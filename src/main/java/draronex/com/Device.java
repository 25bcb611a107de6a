/*
 * Picks, loads and flashes the firmware image for the connected box, keeping the chosen image,
 * chunk size and base address in static fields shared by every method. chooseLower reads the box's
 * serial order and takes a type from it after two decryptSeq passes. It then loads the matching
 * raw resource through readLower and initBin and sets DownLoadOnceSize and LowerDownLoadAddress,
 * so it must run before the version check or either download method. Each box operation first puts
 * the box into boot mode and gives up if that fails.
 */
package draronex.com;

import android.content.Context;

import com.jalrerio.autologPro.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

public class Device
{
	public static final int iOBD2TypeNew					=  16;
	private static final double iOBD2TypeB_RestrictVoltage 	=   12.6;
	private static final int iOBD2TypeB_WaitTime 			=   15;
	private static final int DownLoadOnceSizeNew			=   2048;
	private static final int DownLoadOnceSizeOld			=   1024;
	public static final int LowerDownLoadAddressNew       = 0x8004000;
	public static final int LowerDownLoadAddressOld       = 0x8002000;
	
	private static int DownLoadOnceSize 					=   0;
	public static  int LowerDownLoadAddress				=   0;
	
	public static byte [] lowerA										= null;
	public static byte [] lowerB										= null;
	private static byte [] obdiilower										= null;
	public static void  initBin(byte [] binFileA)
	{
		obdiilower = binFileA;
	}
	/**
	 * Returns -1 if boot mode or the version read fails, -2 if the loaded image is shorter than
	 * 4100 bytes, 1 if the box version matches the image and 0 if not. Both are big-endian 16-bit
	 * values, e.g. reply bytes 2 and 3 of 0x01,0x05 give 261, compared with image bytes 4098 and
	 * 4099.
	 */
	public static int   checkiOBDIIVersion() throws InterruptedException
	{
		Frame			receiveFrame			= new Frame();
		int  result =-1;
		if(CommboxControl.setBoxToBoot())
		{
			if(CommboxControl.readBoxVersion(receiveFrame))
			{
				DataArray receData				= receiveFrame.get(0);
				int redata						= (receData.get(2)<<8) + (receData.get(3));
				if (obdiilower.length<4096+4)
					return -2;
				short readNunmH = (short) ((int) obdiilower[4096+2] & 0xFF);
				short readNunmL = (short) ((int) obdiilower[4096+3] & 0xFF);
				int mcuVersion = readNunmH*256+readNunmL;
				if(redata==mcuVersion)
					result = 1;
				else
					result = 0;
			}
		}
		return result;
	}
	/* 读取硬件版本号和序列号 */
	public static HashMap<String, String> readiOBD2SnAndHw() throws InterruptedException
	{
		HashMap<String, String> rzMap = new HashMap<String, String>();
		Frame						receiveFrame		= new Frame();
		if(CommboxControl.setBoxToBoot())
		{
			if(CommboxControl.readBoxSeries(receiveFrame))
			{
				DataArray sndata				= receiveFrame.get(0);
				if(sndata.length()==12)
				{
					StringBuffer strBuff = new StringBuffer();
		            for(int i = 0; i < sndata.length(); i++)
		            	strBuff.append(String.format("%02X", sndata.get(i)));
		            
					rzMap.put("sn", strBuff.toString());
				}
			}
			if(CommboxControl.readBoxVersion(receiveFrame))
			{
				DataArray hwdata = receiveFrame.get(0);
				if(hwdata.get(2)!=0x20)
				{
					rzMap.put("hw", "1.0");
				}else
				{
					float hw = 1 + hwdata.get(3)/10.0f;
					rzMap.put("hw", String.format("%.1f", hw));
				}
			}
		}else
		{
			rzMap = null;
		}
		return rzMap;
	}
	/* 读取硬件序列号 */
	public static String readHandWareSerial() throws InterruptedException
	{
		Frame						receiveFrame		= new Frame();
		if(CommboxControl.setBoxToBoot())
		{
			StringBuffer strBuff = new StringBuffer();
			if(CommboxControl.readBoxSeries(receiveFrame))
			{
				DataArray hwdata	= receiveFrame.get(0);
				if(hwdata.length()==12)
				{
		            for(int i = 0; i < hwdata.length(); i++)
		            	strBuff.append(String.format("%02X", hwdata.get(i)));
				}
			}
			
			return strBuff.toString();
		}
		
		return null;
	}
	/**
	 * Sends the whole image in chunks of DownLoadOnceSize bytes, each tagged with its byte offset
	 * cast to short, and returns 0 after the last chunk or -1 on the first failure. E.g. a
	 * 5000-byte image with 2048-byte chunks goes out as 2048 bytes at 0, 2048 at 2048 and 904 at
	 * 4096.
	 */
	public static int downloadiOBDSoftware() throws IOException, InterruptedException
	{
		int			iRunResult = -1;
		int once = DownLoadOnceSize;
		if(CommboxControl.setBoxToBoot())
		{
    		byte []	McuByte						= new byte[once];
    		/* 下载MCU */
			short packnum						= 0;
			int	count						= 0;
			while (count < obdiilower.length)
			{
				for(int k = 0; k < McuByte.length; k++)
					McuByte[k]				= 0;
				
				int j;
				for(j = 0; j < once; j++)
				{
					McuByte[j] 				= obdiilower[once*packnum+j];
					count++;
					if(count >= obdiilower.length)
					{
						// j is bumped before the break so it counts the byte just copied and
						// becomes the length of this final short chunk.
						j++;
						break;
					}
				}
				
				DataArray					mcuBin						= new DataArray();
				mcuBin						= new DataArray(McuByte,j);
				if(!CommboxControl.setBoxToDownload(mcuBin, (short)(packnum*once)))
					return iRunResult;
				
				packnum++;
			}
			iRunResult = 0;
		}
		return iRunResult;
	}
	/**
	 * Sends only the first 2048 image bytes, as one full chunk for a 2048-byte size or two for
	 * 1024, always at full chunk length.
	 */
	public static int downloadOBDIIPartSoftware() throws InterruptedException
	{
		int			iRunResult = -1;
		int once = DownLoadOnceSize;
		if(CommboxControl.setBoxToBoot())
		{
    		byte []	McuByte						= new byte[once];
    		/* 下载MCU */
			short packnum						= 0;
			for (int i = 0; i < DownLoadOnceSizeNew/once; i++)
			{
				for(int k = 0; k < McuByte.length; k++)
					McuByte[k]				= 0;
				
				for(int j = 0; j < once; j++)
				{
					McuByte[j] 				= obdiilower[once*packnum+j];
				}
				
				DataArray					mcuBin						= new DataArray(McuByte, McuByte.length);
				if(!CommboxControl.setBoxToDownload(mcuBin, (short)(packnum*once)))
					return iRunResult;
				
				packnum++;
			}
			
			iRunResult = 0;
		}
		
		return iRunResult;
	}
	/* 根据下位机序列号的后短区分下位机下载的软件 */
	public static void chooseLower(Context context)
	{
		short iOBD2Type = 0;
		Frame						receiveFrame		= new Frame();
		if(CommboxControl.readBoxSeriesOrder(receiveFrame))
		{
			DataArray receData				= receiveFrame.get(0);
			if(receData.length()>5)
			{
				receData 					= decryptSeq(0xD6AAB5C0, receData, false);
				receData 					= decryptSeq(0xC053D582, receData, false);
				char[] seqBuffer				= new char[16];
				int		i;
				for(i=0;i<16;i++)
				{
					if(i<receData.length())
						seqBuffer[i]					= (char) receData.get(i);
				}
				// The type is the 16th decrypted byte; 16 selects the new image and any other
				// value the old one.
				iOBD2Type = (short) (seqBuffer[15] & 0xff);
				seqBuffer[15]				= 0;
			}
			try
			{
				if(!CommboxControl.setBoxToBoot())
				   return;
			} catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
			if(iOBD2Type==iOBD2TypeNew)
			{
				LowerDownLoadAddress=LowerDownLoadAddressNew;
				DownLoadOnceSize = DownLoadOnceSizeNew;
				readLower(context,iOBD2Type);
				if(CommboxControl.readWaitTime(receiveFrame))
				{
					receData = receiveFrame.get(0);
					if(receData.length()>=2)
					{
						int rewaittime = receData.get(0)*256 + receData.get(1);
						// The box value is divided by 60 before comparing, so e.g. 900 matches 15
						// and leaves the box unchanged.
						if(rewaittime/60 != iOBD2TypeB_WaitTime)
						{
							int time = iOBD2TypeB_WaitTime == 0 ? 1 : iOBD2TypeB_WaitTime;
							if(!CommboxControl.setWaitTime(time))
								return;
						}
						if(CommboxControl.readRestrictVoltage(receiveFrame))
						{
							receData = receiveFrame.get(0);
							// Raw reading converted to volts and rounded to one decimal with a US
							// format so parsing never meets a comma. E.g. raw 1805 gives 12.5948,
							// shown as 12.6, so no write is sent.
							double revoltage = (receData.get(0)*256+receData.get(1))*27.9/4096+0.3;
							double voltage = iOBD2TypeB_RestrictVoltage;
							DecimalFormat df = new DecimalFormat("########.0", new DecimalFormatSymbols(Locale.US));
							if(Double.parseDouble(df.format(revoltage)) != voltage)
								CommboxControl.setRestrictVoltage(iOBD2TypeB_RestrictVoltage);
						}
					}
				}
			}else
			{
				// The raw resource is loaded first, then replaced by lowerA when that array has
				// been set.
				readLower(context,iOBD2Type);
				LowerDownLoadAddress=LowerDownLoadAddressOld;
				if(lowerA!=null)
					initBin(lowerA);
				DownLoadOnceSize = DownLoadOnceSizeOld;
			}
		}
	}
	/**
	 * Fills the shared image with the whole raw resource, sized by available() and read in one
	 * call; an IOException is printed and the previous image kept.
	 */
	public static void readLower(Context context,int series)
	{
		InputStream fis;
		if(series==iOBD2TypeNew)
		{
			fis	= context.getResources().openRawResource(R.raw.lower_new);
		}else
		{
			fis = context.getResources().openRawResource(R.raw.lower_old);
		}
		try
		{
			byte iobd2[] = new byte[fis.available()];
			fis.read(iobd2);
			initBin(iobd2);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Frames the data with the key's top byte before it and its low byte after it. With crypt true
	 * it mixes forward with the second key byte and backward with the third; with crypt false it
	 * undoes the backward pass going forward, then the forward pass going backward. Only the len
	 * data entries are returned.
	 */
	public static DataArray	decryptSeq(int key, DataArray seq, boolean crypt)
	{
		int		i;
		int		len							= seq.length();
		short[]	receiveBuffer				= new short[2050];
		
		short		n0							= (short) (key>>24 & 0xFF);
		short		n1							= (short) (key>>16 & 0xFF);
		short		n2							= (short) (key>>8 & 0xFF);
		short		n3							= (short) (key & 0xFF);
		
		receiveBuffer[0]				= n0;
		receiveBuffer[len+1]			= n3;
		
		for(i=0;i<len;i++)
			receiveBuffer[i+1]			= seq.get(i);
		
		if(crypt)
		{//变形输入
			for(i=1;i<len+1;i++)
				receiveBuffer[i]			= (short) ((receiveBuffer[i-1]+receiveBuffer[i])^n1);
			
			for(i=len;i>0;i--)
				receiveBuffer[i]			= (short) ((receiveBuffer[i]+receiveBuffer[i+1])^n2);
		} else
		{//恢复
			for(i=1;i<len+1;i++)
				receiveBuffer[i]			= (short) ((receiveBuffer[i]^n2)-receiveBuffer[i+1]);
			
			for(i=len;i>0;i--)
				receiveBuffer[i]			= (short) ((receiveBuffer[i]^n1)-receiveBuffer[i-1]);
		}
		
		return new DataArray(receiveBuffer, 1, len);
	}
}
