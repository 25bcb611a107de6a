/*
 * Reads the vehicle identification number by sending mode 09 PID 02 through Commbox after a
 * busy-wait of about one second. The header, the data start index and how many end bytes to drop
 * depend on Constants.OBDProto. Each reply frame's bytes from that index are taken as characters.
 * Protocol 7 instead scans each frame for a 0x10,0x49 pair and takes four bytes after it.
 * Non-ASCII characters are removed and the result is trimmed; an empty reply yields "NODATA".
 */
package com.jalrerio.autologPro.commands.control;

import com.jalrerio.autologPro.utils.Constants;

import draronex.com.Commbox;
import draronex.com.DataArray;
import draronex.com.Frame;

public class VinObdCommand {

     public static String getFormattedResult() throws InterruptedException {
         String numlist = "";

         Frame resp = new Frame();
         DataArray returnData = new DataArray();

        int frameCount;
        int frameLength;
        int i;
        String result = "";

        int c = 0;
        long targetTime;

        // Spins on an empty loop with no sleep until one second of nanoTime has passed, then sends
        // the request.
        targetTime = System.nanoTime() + 1000L * 1000L * 1000L; // 1000ms
        int loop = 1;
        do {
            for (i = 0; i < loop; i += 1) {;}
            loop += 1;
        } while(System.nanoTime() < targetTime);

        String vin = "";


        int header = 0;
        int a_adjust = 4; //index loc of data received
        int obj_adj = 0; //size of end of array discard ;
        // obj_adj is the number of bytes dropped from each frame's end: protocols below 7 or above
        // 9 use 0x8fc and drop none, 7 uses 0x8fc and drops one, and 8 and 9 use 0xdff and drop
        // one.
        if (Constants.OBDProto < 0x7) {
            header = 0x8fc; //2300
            a_adjust = 4;
            obj_adj = 0;
        }
        else if(Constants.OBDProto == 0x7){
            header = 0x8fc;
			a_adjust = 4;
			obj_adj = 1;
        }else if(Constants.OBDProto == 0x8){
            header = 0xdff; //3583
			a_adjust = 4;
			obj_adj = 1;
        }else if(Constants.OBDProto == 0x9){
            header = 0xdff; //3583
			a_adjust = 4;
			obj_adj = 1;
        }else{
            header = 0x8fc; //2300
            a_adjust = 4;
            obj_adj = 0;
        }

        try {
            String command = "0x09,0x02";
            // The status return value is not checked; resp.isEmpty below decides whether anything
            // came back.
            Commbox.sendReceive(header,new DataArray(command),resp);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // the deadline above has already passed, so this runs a single round
        do {
            for (i = 0; i < loop; i += 1) {;}
            loop += 1;
        } while(System.nanoTime() < targetTime);

        returnData = new DataArray();
        String numlistiso = "";
        frameCount = resp.count();
        if (resp.isEmpty()) {
            vin = "NODATA";
        }
        else {

            for (c = 0; c < frameCount; c++){

                int a = a_adjust; //data start index for this response frame

                // Frame 0 skips more leading bytes than frames 1 and 2, and frames after 2 keep
                // a_adjust (4).
                if ((Constants.OBDProto == 2) || (Constants.OBDProto == 4))
                {
                    switch (c) {
                        case 0:
                            a = 10;
                            break;
                        case 1:
                            a = 6;
                            break;
                        case 2:
                            a = 6;
                            break;
                        default:
                            break;
                    }
                }

                else if ((Constants.OBDProto == 1) || (Constants.OBDProto == 3))
                {
					switch (c) {
						case 0: a = 8;
							break;
						case 1: a = 4;
							break;
						case 2: a = 4;
							break;
						default: break;
					}
				}

				else if ((Constants.OBDProto == 5) || (Constants.OBDProto == 6)) {
					// This overwrites the protocol default, so protocols 5 and 6 drop the last
					// byte of every frame.
					obj_adj = 1; //discard ending flag byte
					switch (c) {
						case 0:
							a = 9;
							break;
						case 1:
							a = 6;
							break;
						case 2:
							a = 6;
							break;
						default:
							break;
					}
				}

				returnData = resp.get(c);
				frameLength = returnData.length();
				numlistiso = ""; //clear for each resp array

				// Protocol 7 ignores a and obj_adj; for every 0x10,0x49 pair found, the bytes at
				// offsets 4 to 7 from it are added.
				if (Constants.OBDProto == 7) {
					for (i = 0; i < returnData.length(); i++)  {
						int chac;
						if (returnData.get(i)==0x10&&returnData.get(i+1)==0x49) { //found VIN hdr inside resp
							for (chac = 0x04; chac < 0x08; chac++) { //print 4 vin bytes
								numlistiso += Integer.toString(i) + " [" + (char) ( returnData.get(i + chac)) + "," + chac +"]," ;
								vin += (char) (returnData.get(i + (chac)));
							}
						}
					}
				}
				else  {
					for (; a < (frameLength-obj_adj); a++) {
						char ch = (char)returnData.get(a);
						int ascii = ch;
						numlist +=  Integer.toString(a) + " [" + ascii + "," +ch +"]," ;
						vin += ch;
					}
				}

			}

        }
        // Removes every character above 0x7F, so bytes outside ASCII never reach the returned VIN.
        String asciiVin = vin.replaceAll("[^\\x00-\\x7F]" ,"");
        result =  asciiVin.trim();
        return result;
    }
}
