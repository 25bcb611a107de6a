/*
 * Drives a CAN diagnostic link through the Commbox. enterSystem configures timing, protocol, baud
 * rate, port, receive filter and automatic flow control, then sends one probe request. pack wraps
 * a payload into a single 11-entry frame that starts with the current bus id. unpack joins the
 * received entries into one payload, optionally prefixed by a sender byte. Every setting lives in
 * a static field, so all instances share the flags, bus id and baud rate. setParameter must select
 * the pack and unpack bits before either method does anything.
 */
package draronex.protocol;

import android.util.Log;

import com.jalrerio.autologPro.utils.Constants;

import draronex.com.Commbox;
import draronex.com.CommboxControl;
import draronex.com.DataArray;
import draronex.com.Frame;

public class CANSTD implements Protocol
{
    /**
     * Static, so flags set through any instance apply to all. Zero makes pack return an empty
     * frame and makes unpack leave its input untouched.
     */
    private static int parameter = 0;
    /**
     * Static bus id written into bytes 1 and 2 of every packed frame. enterSystem sets it before
     * opening the port.
     */
    public static int canBusId = 0;
    /**
     * Static baud rate handed to setBaudRate in enterSystem; it stays 0 until the one-argument
     * constructor runs.
     */
    private static int CAN_BPS = 0;

    public CANSTD(int canBps) {
        CAN_BPS = canBps;
    }

    /**
     * Leaves the shared baud rate at whatever an earlier instance set, or at 0.
     */
    public CANSTD() {
        ;
    }

    public short getProtocolType()
    {
        return CAN_STD_MODE;
    }

    public void setParameter(int sparameter)
    {
        this.parameter = sparameter;
    }

    public int getParameter()
    {
        return this.parameter;
    }

    public void setCanBusId(int busId)
    {
        this.canBusId = busId;
    }

    public int getCanBusId()
    {
        return this.canBusId;
    }

    public Frame pack(DataArray data)
    {
        short[] buffer = new short[MAX_DATA_SIZE];
        int len = 0;
        int i = 0;
        Frame sendFrame = new Frame(8);

        for (i = 0; i < buffer.length; i++)
            buffer[i] = 0;

        // Example: bus id 0x7DF and payload [0x01,0x00] give 08 07 DF 02 01 00, then zeros up to
        // 11 entries. Only the first 11 buffer entries are sent, so at most seven payload bytes
        // reach the frame.
        if((parameter & SF_PACK) != 0){
            buffer[len++] = 8;
            buffer[len++] = (short)((canBusId >> 8) & 0xff);
            buffer[len++] = (short)(canBusId & 0xff);
            buffer[len++] = (short)data.length();
            for(i = 0;i < data.length();i++)
                buffer[4 + i] = data.get(i);
            // fixed-size CAN frame: 3 header bytes plus 8 zero-padded data bytes
            sendFrame.add(new DataArray(buffer,11));
        }else{
            if(parameter != 0){

            }
        }
        if (Constants.dev) {
            Log.d("CAN Frame", sendFrame.toString());
        }
        return sendFrame;
    }

    public void unpack(Frame recvFrame)
    {
        // RF_UNPACK is tested first, so when both unpack bits are set the sysID variant never
        // runs. len holds the expected payload length and l counts the bytes copied so far across
        // entries.
        if ((this.parameter & RF_UNPACK) != 0) {
            int len = 0;
            int m = 0;
            int l = 0;
            short[] buffer = new short[MAX_DATA_SIZE];

            for (int i = 0; i < recvFrame.count(); i++) {
                DataArray data = recvFrame.get(i);

                // Byte 3 equal to 16 starts a payload that spans several entries, with its total
                // length in byte 4. Data from byte 5 on is copied, capped so that l never passes
                // len.
                if (data.get(3) == 16) {
                    len = data.get(4);
                    if (data.length() + l - 5 < len)
                        for (m = 0; m < data.length() - 5; m++)
                            buffer[(l++)] = data.get(5 + m);
                    else {
                        int lTemp = l;
                        for (m = 0; m < len - lTemp; m++)
                            buffer[(l++)] = data.get(5 + m);
                    }
                } else if (((data.get(3) >> 4) & 0xFF) == 2) {
                    if (data.length() + l - 4 < len)
                        for (m = 0; m < data.length() - 4; m++)
                            buffer[(l++)] = data.get(4 + m);
                    else {
                        int lTemp = l;
                        for (m = 0; m < len - lTemp; m++)
                            buffer[(l++)] = data.get(4 + m);
                    }
                } else {
                    // Any other byte 3 is a complete length. It overwrites the buffer from index 0
                    // and resets len, so a later entry of this kind replaces earlier data.
                    len = data.get(3);
                    for (m = 0; m < len; m++)
                        buffer[m] = data.get(4 + m);
                }
            }

            // The input is replaced by one entry of len bytes; an empty input yields a zero-length
            // entry.
            recvFrame.clear();
            recvFrame.add(new DataArray(buffer, len));
        } else if ((this.parameter & RF_UNPACK_SYSID) != 0) {
            int len = 0;
            int m = 0;
            int l = 0;
            short[] buffer = new short[MAX_DATA_SIZE];

            for (int i = 0; i < recvFrame.count(); i++) {
                DataArray data = recvFrame.get(i);
                // Index 0 takes byte 2 of each entry, so the value from the last entry remains.
                // Payload bytes start at index 1 because l is pre-incremented.
                buffer[0] = data.get(2);
                if (data.get(3) == 16) {
                    len = data.get(4);
                    if (data.length() + l - 5 < len)
                        for (m = 0; m < data.length() - 5; m++)
                            buffer[(++l)] = data.get(5 + m);
                    else {
                        int lTemp = l;
                        for (m = 0; m < len - lTemp; m++)
                            buffer[(++l)] = data.get(5 + m);
                    }
                } else if (data.get(3) >> 4 == 2) {
                    if (data.length() + l - 4 < len)
                        for (m = 0; m < data.length() - 4; m++)
                            buffer[(++l)] = data.get(4 + m);
                    else {
                        int lTemp = l;
                        for (m = 0; m < len - lTemp; m++)
                            buffer[(++l)] = data.get(4 + m);
                    }
                } else {
                    len = data.get(3);
                    for (m = 0; m < len; m++)
                        buffer[(m + 1)] = data.get(4 + m);
                }
            }
            recvFrame.clear();
            // The extra entry holds the byte-2 prefix.
            recvFrame.add(new DataArray(buffer, len + 1));
        }
    }

    /**
     * Each configuration step returns -1 on failure before anything is sent. The result is 1 only
     * when a reply entry of at least 6 bytes has 0x41 at byte 4. It is 0 when sendReceive reports
     * 1 with no entries, and -1 in every other case, including a reply that does not match.
     */
    public int enterSystem() throws InterruptedException
    {
        int ret = -1;
        Frame receiveFrame = new Frame();

        if (!CommboxControl.setCommTime(5, 55, 200, 200)) {
            ret = -1;

            return ret;
        }

        if (!CommboxControl.setProtocol((short)PT_CAN, true)) {
            ret = -1;
            return ret;
        }

        if (!CommboxControl.setBaudRate(CAN_BPS, (short)0, (short)8)){
            ret = -1;
            return ret;
        }

        // Must be set before any pack call, because pack writes this id into every frame.
        setCanBusId(0x7df);
        if(!CommboxControl.setCommPort(3, 1, SETIOPAR_2WAIRE_CAN)){
            ret = -1;
            return ret;
        }

        if (!CommboxControl.setCanFilterId(129, 1792, 1792)) {
            ret = -1;
            return ret;
        }

        Thread.sleep(300);

        // Template handed to autoFlowControl; setDiagFilter rebuilds it with byte 2 taken from the
        // responder id.
        DataArray flowControl = new DataArray("0x08,0x07,0xE0,0x30,0x00,0x05,0x00,0x00,0x00,0x00,0x00");
        if (!CommboxControl.autoFlowControl(0, flowControl)) {
            ret = -1;
            return ret;
        }

        Commbox.setTimeOut(3);

        // Only one attempt is made. A return other than -1 or 1 leaves ret at -1.
        int sRret = Commbox.sendReceive(2068, new DataArray("0x01,0x00"), receiveFrame);
        if (-1 != sRret) {
            if (1 == sRret) {
                if (!receiveFrame.isEmpty()) {
                    for (int rece = 0; rece < receiveFrame.count(); rece++) {
                        DataArray data = receiveFrame.get(rece);

                        if ((data.length() >= 6) && (0x41 == data.get(4))) {
                            ret = sRret;
                        }
                    }
                } else {
                    ret = 0;
                }
            }
        }

        return ret;
    }

    /**
     * Returns false without touching the filter when flow control cannot be set. A null sysID
     * throws when shortValue is called.
     */
    public boolean setDiagFilter(Short sysID) throws InterruptedException
    {
        boolean bisFlowCtrl = false;
        boolean bSetCanFilter = false;
        String strTemp = new String();

        // Flow-control id is 0x700 plus the low byte of sysID - 8, as in enterSystem. Example:
        // sysID 0x7E8 gives the id bytes 0x07, 0xE0.
        strTemp = String.format("0x08,0x07,0x%02X,0x30,0x00,0x05,0x00,0x00,0x00,0x00,0x00", new Object[] { Integer.valueOf((sysID.shortValue() - 8) & 0xFF) });

        bisFlowCtrl = CommboxControl.autoFlowControl(0, new DataArray(strTemp));

        if (bisFlowCtrl) {
            // OR with 0x700 keeps the low byte of sysID and forces bits 8 to 10 on: 0x7E8 stays
            // 0x7E8, and 0x0E8 becomes 0x7E8.
            bSetCanFilter = CommboxControl.setCanFilterId(1, sysID.shortValue() | 0x700);
        }
        return bSetCanFilter;
    }

    public boolean unSetDiagFilter() throws InterruptedException
    {
        boolean bUnSet = true;

        // Reinstalls the filter arguments enterSystem used, widening reception again; the initial
        // true is always overwritten.
        bUnSet = CommboxControl.setCanFilterId(129, 1792, 1792);

        return bUnSet;
    }

    /**
     * Does nothing, so the configuration enterSystem set stays on the box.
     */
    public void quitSystem()
    {
    }
}
