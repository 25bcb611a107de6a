/*
 * Builds command packets for a diagnostic communication box and either sends each one at once
 * through Commbox.sendReceive or queues it for one combined send. Every packet is a DataArray that
 * starts with a group byte (0x60 or 0x61) and a sub-command byte, followed by parameter bytes,
 * mostly high byte first. A static batch flag and Frame are shared by all methods: beginBatch
 * turns queuing on, the builders then append their packet and report success without sending, and
 * endBatch sends the whole Frame, then resets the flag and empties it. Most methods first set a
 * Commbox timeout sized to the command. Because the batch state is static, any command issued
 * between beginBatch and endBatch joins the batch, whoever issues it.
 */
package draronex.com;

import java.util.ArrayList;

import draronex.protocol.Protocol;

public class CommboxControl {
   static private final int			AE_AUTO_BPS						= 1 << 30;
   static private final int			AE_RECEIVE_ADDRESS_REVERSE		= (1 << 29) | (1 << 16);
   static private final int			AE_KW2_REVERSE_TO_ECU			= 1 << 9;
   static private final int			AE_RECEIVE_2_BYTE_KW			= 2;

   /**
    * The combined bits give 0x60010202; addressCodeEnter sends its para low byte first, so passing
    * this value puts 02 02 01 60 on the wire.
    */
   public static final int		   ADDRESS_PARAMETER_1 			= AE_RECEIVE_ADDRESS_REVERSE | AE_AUTO_BPS | AE_KW2_REVERSE_TO_ECU | AE_RECEIVE_2_BYTE_KW;

   /**
    * Checked by every builder except setBoxToBoot and setBoxToBootBatch, which ignore it.
    */
   static private boolean			isBatch = false;
   /**
    * Each queued command is one DataArray element of this Frame, and endBatch sends them together
    * in the order they were added.
    */
   static private Frame 			batchArray = new Frame();
  
   
   /**
    * Clearing here drops anything left over, including a command queued by setBoxToBootBatch
    * before batching began.
    */
   static public void beginBatch()
   {
      isBatch = true;
      batchArray.clear();
   }

   static public boolean getIsBatch()
   {
      return isBatch;
   }

   /**
    * Returns the live Frame rather than a copy, so anything the caller adds or removes changes
    * what endBatch sends.
    */
   static public Frame getBatchArray()
   {
      return batchArray;
   }

   /**
    * Returns 1 if the send succeeded and the first reply DataArray is non-empty, 0 if it succeeded
    * with no reply or an empty first reply, and -1 if sendReceive failed.
    */
   static public int endBatch(Frame receive) throws InterruptedException
   {
      int ret = 0;
      
      // The Frame is sent even when beginBatch was never called, so commands queued by
      // setBoxToBootBatch go out here.
      if(Commbox.sendReceive(batchArray, receive) == true){
         if(receive.count() != 0){
            DataArray data = receive.get(0);
            if(data.length() != 0){
               ret = 1;
            }else{
               ret = 0;
            }
         }
         else
            ret = 0;
      }else{
         ret = -1;
      }

      // Reset runs after success and failure alike, so a failed send does not leave later builders
      // stuck in queuing mode.
      isBatch = false;
      batchArray.clear();
      return ret;
   }
   
   
   /**
    * The four values go out in the reverse of the parameter order: first, second, third, fourth,
    * each as two bytes.
    */
   static public boolean setCommTime(int fourth, int third, int second, int first)
            throws InterruptedException
   {
      boolean ret;
      
      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0x03);
      // For example, first = 0x1234 contributes 0x12 then 0x34.
      cmdBuffer.add((short) (first >> 8));
      cmdBuffer.add((short) (first & 0xFF));	
      cmdBuffer.add((short) (second >> 8));
      cmdBuffer.add((short) (second & 0xFF));	
      cmdBuffer.add((short) (third >> 8));
      cmdBuffer.add((short) (third & 0xFF));	
      cmdBuffer.add((short) (fourth >> 8));
      cmdBuffer.add((short) (fourth & 0xFF));	

      if(isBatch == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), null);  
      return ret;
   }

   /**
    * Packet is 60 02, four bytes taken from bps most significant first, then parity and databit as
    * given.
    */
   static public boolean setBaudRate(int bps, short parity, short databit)
            throws InterruptedException
   {
      boolean ret;
      
      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0x02);
      cmdBuffer.add((short) (bps >> 24));
      cmdBuffer.add((short) (bps >> 16));
      cmdBuffer.add((short) (bps >> 8));
      cmdBuffer.add((short) (bps & 0xFF));	
      cmdBuffer.add(parity);
      cmdBuffer.add(databit);

      if(isBatch == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), null);  
      return ret;
   }

   /**
    * Uses a longer timeout of 4 and, unlike most builders, sends linkControl low byte first.
    */
   static public boolean setCommPort(int sendLine, int recvLine, int linkControl) throws InterruptedException
   {
      boolean ret;
      
      Commbox.setTimeOut(4);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0x01);
      cmdBuffer.add((short) (linkControl & 0xFF));
      cmdBuffer.add((short) (linkControl >> 8));
      // sendLine fills the high nibble and recvLine the low bits, so sendLine 3 with recvLine 5
      // yields 0x35.
      cmdBuffer.add((short) ((sendLine << 4) | (recvLine & 0xFF)));	

      if(isBatch == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), null);  
      return ret;
   }
   
   /**
    * counts[0] carries the filter count in its low 7 bits and a mask flag in bit 7; it is followed
    * by one ID per filter, each followed by its mask when the flag is set, so counts needs 1 + n
    * or 1 + 2n entries or get throws IndexOutOfBoundsException.
    */
   static public boolean setCanFilterId(int ... counts) throws InterruptedException
   {
      boolean ret;
      
      int forTimes;
      int countIndex = 0;
      ArrayList<Integer> countList = new ArrayList<Integer>();
      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      
      cmdBuffer.add((short)0x60);
      cmdBuffer.add((short)0x08);
      
      //设置滤波ID数据拷贝
      for (int count : counts) {
         countList.add(count);
      }

      // Only the 7-bit count is sent; the mask flag in bit 7 is stripped, so 0x82 sends 2.
      forTimes = (short)((countList.get(countIndex++)) & 0x7f);
      cmdBuffer.add((short)forTimes);
      
    //设置Box物理ID和滤波ID
      for(int ci=0; ci<forTimes; ci++)
      {
         int canId = countList.get(countIndex++);
         // Extended mode writes each ID and mask as four bytes, and any other protocol type as
         // two, matching 29-bit versus 11-bit identifiers.
         if(Commbox.getCurrentProtocol().getProtocolType() == Protocol.CAN_EXT_MODE)
         {
            cmdBuffer.add((short)(canId >> 24));
            cmdBuffer.add((short)((canId >> 16) & 0xFF));
            cmdBuffer.add((short)((canId >> 8) & 0xFF));
            cmdBuffer.add((short)(canId & 0xFF));
            
            // The flag is read again from element 0 on every pass, so it applies to all filters
            // alike.
            if((countList.get(0) & 0x80) != 0)
            {
               int mask = countList.get(countIndex++);
               cmdBuffer.add((short)(mask >> 24));
               cmdBuffer.add((short)((mask >> 16) & 0xFF));
               cmdBuffer.add((short)((mask >> 8) & 0xFF));
               cmdBuffer.add((short)(mask & 0xFF));  
            }
            else
            {
               // Without an explicit mask the default 0x1FFFFFFF sets all 29 ID bits.
               cmdBuffer.add((short)(0x1F));
               cmdBuffer.add((short)(0xFF));
               cmdBuffer.add((short)(0xFF));
               cmdBuffer.add((short)(0xFF));  
            }
         }
         else
         {
            cmdBuffer.add((short)((canId >> 8) & 0xFF));
            cmdBuffer.add((short)(canId & 0xFF));
           
            // In standard mode, setCanFilterId(0x81, 0x7E8, 0x7F0) produces 60 08 01 07 E8 07 F0.
            if((countList.get(0) & 0x80) != 0)
            {
               int mask = countList.get(countIndex++);
               cmdBuffer.add((short)((mask >> 8) & 0xFF));
               cmdBuffer.add((short)(mask & 0xFF));  
            }
            else
            {
               // Default 0x07FF sets all 11 bits of a standard ID; setCanFilterId(1, 0x7E8) gives
               // 60 08 01 07 E8 07 FF.
               cmdBuffer.add((short)(0x07));
               cmdBuffer.add((short)(0xFF));  
            }
         }  
      }
      
      if(isBatch == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), null);  
      return ret;
   }
   
   /**
    * Packet is 60 09, a mode byte, 01 10, a one-byte length, the flowControl bytes, then the
    * remapped flag.
    */
   static public boolean autoFlowControl(int flag, DataArray flowControl) throws InterruptedException
   {
      boolean ret;
	      
	   Commbox.setTimeOut(2);
	   DataArray cmdBuffer = new DataArray();
		      
	   cmdBuffer.add((short)0x60);
	   cmdBuffer.add((short)0x09);
		      
	   // Only standard CAN gets 0x03; extended CAN and every other protocol type get 0x05.
	   if(Commbox.getCurrentProtocol().getProtocolType() == Protocol.CAN_STD_MODE)
	     cmdBuffer.add((short)0x03);
		      
	else
	     cmdBuffer.add((short)0x05);
		      
	   cmdBuffer.add((short)0x01);
	   cmdBuffer.add((short)0x10);
	   // With flowControl 30 00 00 and flag 0 under standard CAN, the packet is 60 09 03 01 10 03
	   // 30 00 00 FF.
	   cmdBuffer.add((short)flowControl.length());
		      
      for(int i=0;i<flowControl.length();i++)
      {
         cmdBuffer.add(flowControl.get(i));
      }
      
      // flag 0xFD is sent as 0, flag 0 is sent as 255
      if(((flag & 0xff) == 0xFD))
         cmdBuffer.add((short)0);
      else if((flag & 0xff) == 0)
         cmdBuffer.add((short)255);
      else
         cmdBuffer.add((short)flag);    

	   if(isBatch == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), null);  
	      
   	  return ret; 
   }

   /**
    * Sub-command 61 06 with mode 2 selects keyword filtering; the mode byte is followed by the
    * offset, the keyword length, then the bytes DataArray builds from keyword.
    */
   static public boolean setKeywordFilter(short offset, String keyword)
            throws InterruptedException
   {
      boolean ret;

      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x61);
      cmdBuffer.add((short) 0x6);
      cmdBuffer.add((short) 2);
      cmdBuffer.add(offset);
      DataArray keywordArray = new DataArray(keyword);
      cmdBuffer.add((short)keywordArray.length());

      for (int i = 0; i < keywordArray.length(); ++i) {
         cmdBuffer.add(keywordArray.get(i));
      }

      if(isBatch == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), null);  
      return ret;
   }

   /**
    * Same 61 06 sub-command as setKeywordFilter but with mode 1 and no further data.
    */
   static public boolean setTimeoutFilter() throws InterruptedException
   {
      boolean ret;
      
      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x61);
      cmdBuffer.add((short) 0x6);
      cmdBuffer.add((short) 1);

      if(isBatch == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), null);  
      return ret;
   }

   /**
    * Returns 1, 0 or -1 with the same meaning as endBatch; in batch mode it returns 1 without
    * sending and receiveFrame stays empty.
    */
   static public int addressCodeEnter(int addressCode, int time, int para, int bps, Frame receiveFrame)
            throws InterruptedException
   {
      int ret;

      Commbox.setTimeOut(8);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x61);
      cmdBuffer.add((short) 0x5);
      cmdBuffer.add((short) time);
      cmdBuffer.add((short) addressCode);

      // para goes out least significant byte first, the reverse of bps below.
      cmdBuffer.add((short) (para & 0xFF));
      cmdBuffer.add((short) ((para >> 8) & 0xFF));
      cmdBuffer.add((short) ((para >> 16) & 0xFF));
      cmdBuffer.add((short) ((para >> 24) & 0xFF));

      // For example bps 10400 (0x28A0) gives 00 00 28 A0.
      cmdBuffer.add((short) ((bps >> 24) & 0xFF));
      cmdBuffer.add((short) ((bps >> 16) & 0xFF));
      cmdBuffer.add((short) ((bps >> 8) & 0xFF));  
      cmdBuffer.add((short) (bps & 0xFF));

      // Cleared before the batch check, so receiveFrame must not be null and the caller's previous
      // contents are lost even when nothing is sent.
      receiveFrame.clear();

      if(isBatch == true){
         batchArray.add(cmdBuffer);
         ret = 1;
      }else{
         if (Commbox.sendReceive(new Frame(cmdBuffer), receiveFrame)) {
            DataArray data = new DataArray();
            if (receiveFrame.count() != 0) {
               data = receiveFrame.get(0);
               if (data.length() != 0) {
                  ret = 1;
               } else {
                  ret = 0;
               }
            } else {
               ret = 0;
            }
         } else {
            ret = -1;
         }
      }
      return ret;
   }

   /**
    * Packet is 60 05, the protocol type, then 1 or 0 for reset.
    */
   static public boolean setProtocol(short protocolTypeForSet, boolean reset) throws InterruptedException
   {
      boolean ret;
      
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0x05);
      cmdBuffer.add(protocolTypeForSet);
      cmdBuffer.add((short) (reset ? 1 : 0));
      
      // The timeout is chosen from the requested type: VPW and PWM get 10, every other type gets
      // 2.
      if((protocolTypeForSet == Protocol.PT_VPW) || (protocolTypeForSet == Protocol.PT_PWM))
         Commbox.setTimeOut(10);
      else
         Commbox.setTimeOut(2);

      if(isBatch == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), null);  
      return ret;
   }

   static public boolean setCommDelay(short delay) throws InterruptedException
   {
      boolean ret;
      
      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x61);
      cmdBuffer.add((short) 0x3);
      // delay is split into two bytes, high byte first.
      cmdBuffer.add((short) (delay >> 8));
      cmdBuffer.add((short) (delay & 0xFF));	

      if(isBatch == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), null);  
      return ret;
   }

   /**
    * Asks the current protocol to pack link into its wire form, then sends each packed message
    * with a two-byte length prefix, followed by a two-byte time.
    */
   static public boolean keepCommLink(int flag, int time, DataArray link) throws InterruptedException
   {
      boolean ret;
      
      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0x4);
      // Changes the current protocol's parameter before the batch check, so the new flag stays in
      // effect after this call whether or not anything is sent.
      Commbox.getCurrentProtocol().setParameter(flag);
      Frame sendKeep = Commbox.getCurrentProtocol().pack(link);
      for (int i = 0; i < sendKeep.count(); i++) {
         int length = sendKeep.get(i).length();
         // A packed message of 3 bytes is written as 00 03 followed by those 3 bytes.
         cmdBuffer.add((short) (length >> 8));
         cmdBuffer.add((short) (length & 0xFF));
         for (int m = 0; m < length; ++m) {
            cmdBuffer.add(sendKeep.get(i).get(m));
         }
      }

      // time follows all messages, high byte first.
      cmdBuffer.add((short) (time >> 8));
      cmdBuffer.add((short) (time & 0xFF));

      if(isBatch == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), null);  
      return ret;
   }

   /**
    * Single-byte argument under sub-command 60 06; linkRun is cast without masking.
    */
   static public boolean controlCommLink(int linkRun) throws InterruptedException
   {
      boolean ret;
      
      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0x6);
      cmdBuffer.add((short) linkRun);

      if(isBatch == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), null);  
      return ret;
   }

   static public boolean setCommLevel(short level) throws InterruptedException
   {
      boolean ret;
      
      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0x7);
      cmdBuffer.add(level);

      if(isBatch == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), null);  
      return ret;
   }

   /**
    * Sends 60 C8 immediately with a timeout of 1 and ignores batch mode entirely.
    */
   static public boolean setBoxToBoot() throws InterruptedException
   {
      boolean ret;
      
      Commbox.setTimeOut(1);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0xC8);

	   ret = Commbox.sendReceive(new Frame(cmdBuffer), null);
      return ret;
   }

   /**
    * Always appends to batchArray and returns true, even outside batch mode; the command then goes
    * out only with a later endBatch, and beginBatch would discard it.
    */
   static public boolean setBoxToBootBatch() throws InterruptedException
   {      
      Commbox.setTimeOut(1);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0xC8);

	   batchArray.add(cmdBuffer);
      return true;
   }

   /**
    * Makes no setTimeOut call, so whatever timeout the previous command set stays in effect.
    */
   static public boolean setBoxToMcu() throws InterruptedException
   {
      boolean ret;

      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0xc9);
      
      if(getIsBatch() == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), null);  
      return ret;
   }
   
   /**
    * Uses the short timeout of 1; the reply, if any, is written into receive.
    */
   static public boolean readBiosStatus(Frame receive) throws InterruptedException
   {
      boolean ret;

      Commbox.setTimeOut(1);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0xcb);
      
      if(getIsBatch() == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), receive);  
      return ret;
   }

   /**
    * Sends 60 CA, a four-byte target address most significant first, then every byte of data.
    */
   static public boolean setBoxToDownload(DataArray data, short count) throws InterruptedException
   {
      boolean ret;

      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      int addr = Device.LowerDownLoadAddress;

	   cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0xca);

      // count is added to the base address unscaled, so it acts as a direct offset from
      // Device.LowerDownLoadAddress.
      addr += count;
      cmdBuffer.add((short) ((addr >> 24) & 0xFF));
      cmdBuffer.add((short) ((addr >> 16) & 0xFF));
      cmdBuffer.add((short) ((addr >> 8) & 0xFF));
      cmdBuffer.add((short) (addr & 0xFF));
      for(int i=0;i<data.length();i++)
      {
         cmdBuffer.add(data.get(i));
      }

      if(getIsBatch() == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), null);  
      return ret;
   }

   /**
    * The read* builders share one shape: a two-byte query sent with receive as the reply Frame,
    * and in batch mode receive is left untouched.
    */
   static public boolean readBoxVersion(Frame receive) throws InterruptedException
   {
      boolean ret;
      
      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0xc0);

      if(getIsBatch() == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), receive);  
      return ret;
   }

   static public boolean readBoxSeries(Frame receive) throws InterruptedException
   {
      boolean ret;
      
      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0xc5);

      if(getIsBatch() == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), receive);  
      return ret;
   }

   static public boolean readBoxSeriesOrder(Frame receive)
   {
      boolean ret;
      
      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0xc1);

      if(getIsBatch() == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), receive);  
      return ret;
   }

   static public boolean readWaitTime(Frame receive)
   {
      boolean ret;
      
      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0xcd);

      if(getIsBatch() == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), receive);  
      return ret;
   }

   /**
    * min is converted to seconds before sending; 10 minutes becomes 600 (0x0258), whose high byte
    * 0x02 goes first.
    */
   static public boolean setWaitTime(int min)
   {
      boolean ret;
      
      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0xcc);
      cmdBuffer.add((short) ((min*60) >> 8));
      cmdBuffer.add((short) ((min*60)));

      if(getIsBatch() == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), null);  
      return ret;
   }

   static public boolean readRestrictVoltage(Frame receive)
   {
      boolean ret;
      
      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0xcf);

      if(getIsBatch() == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), receive);  
      return ret;
   }

   static public boolean setRestrictVoltage(double voltage)
   {
      boolean ret;
      
      Commbox.setTimeOut(2);
      DataArray cmdBuffer = new DataArray();
      cmdBuffer.add((short) 0x60);
      cmdBuffer.add((short) 0xce);
      // Maps 0.3 V to 0 and each 27.9/4096 V to one step, truncating: 12.0 V gives 11.7 * 4096 /
      // 27.9 = 1717.6, sent as 1717 (0x06B5).
      int temp = (int)( ((voltage - 0.3)*4096)/27.9 );
      cmdBuffer.add((short) (temp >> 8));
      cmdBuffer.add((short) (temp));

      if(getIsBatch() == true){
         batchArray.add(cmdBuffer);
         ret = true;
      }else
         ret = Commbox.sendReceive(new Frame(cmdBuffer), null);  
      return ret;
   }
}
