/*
 * Drives a serial diagnostic link through the Commbox, opened by an address-code entry.
 * enterSystem sets a fixed three-byte header, configures protocol, port, timeout filter and
 * timing, and tries the address-code entry up to three times. It then reconfigures, sends a probe
 * and calls keepCommLink and controlCommLink. pack frames a payload as header, data and an
 * additive checksum, and unpack strips those bytes from each received entry. Header bytes and
 * flags are static, so every instance shares them and enterSystem overwrites whatever the setters
 * stored.
 */
package draronex.protocol;

import draronex.com.Commbox;
import draronex.com.CommboxControl;
import draronex.com.DataArray;
import draronex.com.Frame;

public class ISO implements Protocol
{
    /**
     * Static header bytes placed before every packed payload; enterSystem sets them to 104, 106
     * and 241.
     */
    private static short headByte = 0;
    private static short targetByte = 0;
    private static short sourceByte = 0;
    /**
     * Static flag word. Without SF_PACK, pack returns an empty frame; without either unpack bit,
     * unpack leaves the frame unchanged.
     */
    private static int parameter = 0;

    public void protocolWithPacketHead(short head, short target, short source)
    {
        initWithPacketHead(head, target, source);
    }

    private void initWithPacketHead(short head, short target, short source)
    {
        headByte = head;
        targetByte = target;
        sourceByte = source;
    }

    public short getProtocolType()
    {
        return ISO_MODE;
    }

    public void setParameter(int sparameter)
    {
        parameter = sparameter;
    }

    public int getParameter()
    {
        return parameter;
    }

    public void headByte(short head)
    {
        headByte = head;
    }

    public short getHeadByte()
    {
        return headByte;
    }

    public void targetByte(short target)
    {
        targetByte = target;
    }

    public short getTargetByte()
    {
        return targetByte;
    }

    public void sourceByte(short source)
    {
        sourceByte = source;
    }

    public short getSourceByte()
    {
        return sourceByte;
    }

    public Frame pack(DataArray data)
    {
        short[] buffer = new short[MAX_DATA_SIZE];
        int len = 0;
        Frame sendFrame = new Frame(8);

        if ((parameter & SF_PACK) != 0) {
            buffer[(len++)] = headByte;
            buffer[(len++)] = targetByte;
            buffer[(len++)] = sourceByte;
            for (int i = 0; i < data.length(); i++) {
                buffer[(i + 3)] = data.get(i);
            }
            // The sum of header and payload is kept in a short and never reduced to one byte:
            // header 104,106,241 with payload [1,0] gives 452. The resulting entry is
            // data.length()+4 long.
            short checkSum = 0;
            len = 3 + data.length();
            for (int i = 0; i < len; i++)
                checkSum = (short)(checkSum + buffer[i]);
            buffer[(len++)] = checkSum;
            sendFrame.add(new DataArray(buffer, len));
        } else {
            if (parameter == 1) {
                ;
            }
        }
        return sendFrame;
    }

    public void unpack(Frame recvFrame)
    {
        // Entries longer than 4 lose their first three bytes and their last one; shorter entries
        // pass through whole. Example: [48,6B,10,41,00,BE,cs] becomes [41,00,BE].
        if ((parameter & RF_UNPACK) != 0) {
            // Results collect in a separate frame because recvFrame is cleared before they are
            // copied back, keeping one output entry per input entry.
            Frame recvFrameTemp = new Frame();
            for (int j = 0; j < recvFrame.count(); j++) {
                DataArray data = recvFrame.get(j);

                if (data.length() > 4) {
                    DataArray dataRange = new DataArray();
                    for (int r = 3; r < data.length() - 1; r++) {
                        dataRange.add(data.get(r));
                    }
                    recvFrameTemp.add(dataRange);
                } else {
                    recvFrameTemp.add(data);
                }
            }
            recvFrame.clear();
            for (int t = 0; t < recvFrameTemp.count(); t++)
                recvFrame.add(recvFrameTemp.get(t));
        } else if ((parameter & RF_UNPACK_SYSID) != 0) {
            Frame recvFrameTemp = new Frame();
            for (int j = 0; j < recvFrame.count(); j++) {
                DataArray data = recvFrame.get(j);

                if (data.length() > 3) {
                    DataArray dataRange = new DataArray();

                    for (int r = 2; r < data.length() - 1; r++) {
                        dataRange.add(data.get(r));
                    }
                    recvFrameTemp.add(dataRange);
                } else {
                    recvFrameTemp.add(data);
                }
            }
            recvFrame.clear();

            for (int t = 0; t < recvFrameTemp.count(); t++)
                recvFrame.add(recvFrameTemp.get(t));
        }
    }

    /**
     * Returns -1 on any configuration failure or any -1 from the box. Returns 0 when the entry or
     * probe gets no usable reply, and 1 after a reply with 65 at byte 3 followed by a successful
     * link setup.
     */
    public int enterSystem() throws InterruptedException
    {
        Thread.sleep(2000L);
        int ret = -1;
        Frame receiveFrame = new Frame();

        // Overwrites the shared header bytes that pack uses for every later request.
        initWithPacketHead((short)104, (short)106, (short)241);
        if (!CommboxControl.setProtocol((short)PT_ISO, true)) {
            ret = -1;
            return ret;
        }
        if(!CommboxControl.setCommPort(CA_LINE_IO0, CA_LINE_IO7, SETIOPAR_ISO_12V_1K)){
            ret = -1;
            return ret;
        }

        if (!CommboxControl.setTimeoutFilter()){
            ret = -1;
            return ret;
        }

        if (!CommboxControl.setCommTime(5, 55, 1000, 80)) {
            ret = -1;
            return ret;
        }

        Thread.sleep(5000);

        // A 0 result retries, for up to three attempts; -1 aborts at once, and any other value
        // ends the loop.
        for (int i = 0; i < 3; i++) {
            ret = CommboxControl.addressCodeEnter(51, 25, 1610678786, 5,  receiveFrame);

            if (ret == -1)
            {
                return ret;
            }
            if (ret != 0)
                break;
        }
        // Any address-code result other than 1 after the loop, including three zeros, ends with 0.
        if (ret == 1)
        {
            if (!receiveFrame.isEmpty()) {
                DataArray data = receiveFrame.get(0);
                if (data.length() >= 2) {
                    // A second byte of 143 ends entry with 0 before any probe is sent. An entry
                    // shorter than 2 bytes skips everything below and returns 1.
                    if (data.get(1) == 143) {
                        ret = 0;
                        return ret;
                    }

                    // Switches the protocol call to false and raises the last timing value from 80
                    // to 200 before probing.
                    if (!CommboxControl.setProtocol((short)PT_ISO, false)) {
                        ret = -1;
                        return ret;
                    }
                    if (!CommboxControl.setCommTime(5, 55, 1000, 200)) {
                        ret = -1;
                        return ret;
                    }

                    Commbox.setTimeOut(4);

                    // Up to three probes, stopping on -1 or 1. After three other results, that
                    // last value is returned unchanged.
                    for (int i = 0; i < 3; i++) {
                        ret = Commbox.sendReceive(2303, new DataArray("0x01,0x00"), receiveFrame);

                        if ((ret == -1) || (ret == 1)) {
                            break;
                        }
                    }
                    if (ret == -1)
                    {
                        return ret;
                    }
                    else if (ret == 1)
                    {
                        if (!receiveFrame.isEmpty()) {
                            // Each entry overwrites ret, so only the last entry decides between 1
                            // and 0.
                            for (int rece = 0; rece < receiveFrame.count(); rece++) {
                                data = receiveFrame.get(rece);

                                if ((data.length() > 3) && (data.get(3) == 65)) {
                                    ret = 1;
                                } else {
                                    ret = 0;
                                }
                            }
                            // Runs whether or not the reply matched. A false here turns the result
                            // into -1, and a failing controlCommLink returns -1 at once.
                            if (CommboxControl.keepCommLink(SF_PACK, 600, new DataArray("0x01,0x00")))
                            {
                                if (!CommboxControl.controlCommLink(255)) {
                                    ret = -1;
                                    return ret;
                                }
                            } else {
                                ret = -1;
                            }
                        } else {
                            ret = 0;
                        }
                    }
                }
            } else {
                ret = 0;
            }
        } else {
            ret = 0;
        }

        return ret;
    }

    public boolean setDiagFilter(Short sysID) throws InterruptedException
    {
        boolean filterSet = false;

        String strISO = new String();
        // %X on the boxed Short prints sysID in hex without padding: 0x10 gives 0x48,0x6B,0x10 and
        // 0x5 gives 0x48,0x6B,0x5.
        strISO = String.format("0x48,0x6B,0x%X", new Object[] { sysID });

        filterSet = CommboxControl.setKeywordFilter((short)0, strISO);

        return filterSet;
    }

    public boolean unSetDiagFilter() throws InterruptedException
    {
        boolean filterReset = false;

        // Installs only the two fixed bytes at index 0, dropping the sysID byte that setDiagFilter
        // added.
        filterReset = CommboxControl.setKeywordFilter((short)0, "0x48,0x6B");

        return filterReset;
    }

    /**
     * Does nothing, so the settings from enterSystem remain on the box.
     */
    public void quitSystem()
    {
    }
}
