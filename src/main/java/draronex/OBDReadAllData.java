package draronex;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrerio.autologPro.R;
import com.jalrerio.autologPro.utils.PidSupportFinder;

import java.util.HashMap;

import draronex.com.Commbox;
import draronex.com.DataArray;
import draronex.com.Frame;

/**
 * OBDII
 * 读取所有key-value
 *
 */
public class OBDReadAllData {
    /**
     * Binary text of the first frame of the last response
     */
    public static String bin = "";

    /**
     * Text of the whole last response frame
     */
    public static String bin2 = "";

    /**
     * Shows the supported PIDs in a popup over the window of parent; the popup opens on parent's
     * thread, so this may run on the thread that talks to the box.
     */
    private static void showPopup(final View parent, HashMap<String, String> supportedPids){
        final PopupWindow popup;
        int width = 200;
        int height = 480;
        popup = new PopupWindow(new TextView(parent.getContext()));
        popup.getContentView().setId(R.id.pid_text);
        popup.setWidth(width);
        popup.setHeight(height);
        popup.setFocusable(true);
        TextView t = (TextView) popup.getContentView().findViewById(R.id.pid_text);
        String result = supportedPids.toString();
        t.setText(result);
        parent.post(new Runnable() {
            @Override
            public void run() {
                popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Queries the supported PID bitmaps 0x00 - 0x60 and shows them over the window of parent.
     * @return always 1
     */
    public static int getSupportedPIDS(View parent) {
        String pid000;
        String pid20;
        String pid40;
        String pid60;
        pid000 = ""; //0x01,0x00
        pid20 = "";  //0x01,0x20
        pid40 = "";  //0x01,0x40
        pid60 = "";  //0x01,0x60
        try {
            // All four requests share one try block, so an interrupt skips the rest. Any bitmap
            // not yet fetched stays "" when it reaches pidListProcessor.
            pid000 = getData2(6396,"0x01,0x00");
            pid20 = getData2(6396, "0x01,0x20");
            pid40 = getData2(6396, "0x01,0x40");
            pid60 = getData2(6396, "0x01,0x60");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Each argument is the text getData2 returned, which may be "0 bytes returned" when the
        // commbox gave no frame.
        HashMap<String, String> pidDatabase = PidSupportFinder.pidListProcessor(pid000, pid20, pid40, pid60);
        showPopup(parent, pidDatabase);
        return 1;
    }


    /**
     * Sends a request and returns the response as text.
     * @param modAddress flag word passed to the commbox
     * @param sendData request bytes, e.g. "0x01,0x20"
     * @return the first response frame as text; for "0x09,0x02" the characters from byte 2 on
     * @throws InterruptedException
     */
    public static String getData2(int modAddress, String sendData) throws InterruptedException {
        int status = 0;
        int cnt = 0;
        Frame frame = new Frame();
        Commbox.getCurrentProtocol().unSetDiagFilter();

        // Only "0x01,0x01" goes out with fixed flag word 6145 and has its result kept in status;
        // modAddress is ignored for it.
        if (sendData.equals("0x01,0x01")) {
            status = Commbox.sendReceive(6145, new DataArray("0x01,0x01"), frame);
            cnt = 1;
        } else {
            Commbox.sendReceive(modAddress, new DataArray(sendData), frame);
            cnt = 2;
        }
        // Only that request can leave status at 1, so the follow-up "0x03" request is sent only
        // after a "0x01,0x01" call that received data. It reuses frame, which sendReceive clears
        // first.
        if (status == 1) {
            Commbox.sendReceive(6399, new DataArray("0x03"), frame);
        }
        DataArray vec = new DataArray();
        System.out.println(cnt);

        // bin and bin2 are static, so each call overwrites what the previous caller left. bin2
        // keeps its old value when the frame is empty.
        if (!frame.isEmpty()) {
            bin = frame.get(0).binaryToString();
            bin2 = frame.toString();
        } else {
            bin = "0 bytes returned";
        }
        String returnString = "";
        int p = 2;

        // For "0x09,0x02" the bytes of the first frame from index 2 on are read as characters.
        // Only the low 16 bits of each value are kept by the char cast.
        if (sendData.contains("0x09,0x02") && !bin.contains("0 bytes returned")) {
            vec = frame.get(0);
            int sz = vec.length();
            for (int i = p; i < sz; i++) {
                char ch = (char) vec.get(i);
                returnString += ch;
            }
        } else {
            returnString = bin;
        }
        return returnString.trim();
    }
}
