/*
 * Stand-in for the car the dongle is plugged into: one engine ECU (request ids 0x7DF/0x7E0, answers from 0x7E8)
 * on 11-bit CAN at 500 kbit/s. Every answer is computed from the plain state below and encoded as SAE J1979
 * defines it: modes 01 (current data, with the 00/20/40 support bitmaps built from the PIDs it answers),
 * 03 (stored DTCs), 04 (clear), 07 (pending DTCs) and 09 (00 support bitmap, 02 VIN). Anything else: no answer.
 * What a person does at the car is a plain call: startEngine(), rev(rpm), idle(), stopEngine(); a test may
 * also set any field directly (a weak battery, a hot engine, a fault code).
 */
package autolog.stub.dongle;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Car {
    public static final int IDLE_RPM = 800;
    /** Air mass flow at idle, g/s (a 1.6 litre engine); it rises in step with the revs. */
    public static final double IDLE_MAF = 3.5;

    // Ignition on, engine off, parked on a mild day.
    public volatile boolean running = false;
    public volatile int rpm = 0;
    public volatile double batteryVolts = 12.6;
    public volatile int coolantC = 20;
    public volatile int airC = 20;
    public volatile int speedKmh = 0;
    public volatile double mafGs = 0;
    public volatile int mapKpa = 101;
    /** Fuel trims in %: short/long term, bank 1/2 (PIDs 06, 07, 08, 09); none when fuelTrims is false. */
    public volatile double stft1 = 0, ltft1 = 0, stft2 = 0, ltft2 = 0;
    public volatile boolean fuelTrims = true;
    /** Fuel system status bytes A and B (PID 03); null: not reported. */
    public volatile byte[] fuelStatus = null;
    /** EGR error in % (PID 2D); null: the car has no EGR. */
    public volatile Integer egrErrorPct = null;
    /** DTCs as printed, e.g. "P0300"; mode 03 reads stored, mode 07 pending, mode 04 clears both. */
    public final List<String> stored = new CopyOnWriteArrayList<String>();
    public final List<String> pending = new CopyOnWriteArrayList<String>();
    public volatile String vin = "WVWZZZ1JZXW000001";
    public volatile int minutesSinceClear = 2400;
    public volatile int kmSinceClear = 1200;
    /** Requests the ECU lets pass unanswered before it answers again, as a busy ECU does. */
    public volatile int unanswered = 0;

    public synchronized void startEngine() {
        running = true;
        batteryVolts = 14.2;
        mapKpa = 35;
        rev(IDLE_RPM);
    }

    public synchronized void stopEngine() {
        running = false;
        rpm = 0;
        mafGs = 0;
        mapKpa = 101;
        batteryVolts = 12.6;
    }

    /** Press the throttle (or let go) until the engine turns at the given revs; no effect with the engine off. */
    public synchronized void rev(int newRpm) {
        if (!running) return;
        rpm = newRpm;
        mafGs = IDLE_MAF * newRpm / IDLE_RPM;
    }

    public void idle() {
        rev(IDLE_RPM);
    }

    /** The ECU's answer to one diagnostic request (mode byte first), or null when it has none. */
    synchronized byte[] answer(byte[] req) {
        if (req.length == 0) return null;
        if (unanswered > 0) {
            unanswered--;
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int mode = req[0] & 0xFF;
        out.write(mode + 0x40);
        if (mode == 0x01 && req.length > 1) {
            boolean any = false;
            for (int i = 1; i < req.length; i++) {
                byte[] d = pid(req[i] & 0xFF);
                if (d != null) {
                    out.write(req[i]);
                    out.write(d, 0, d.length);
                    any = true;
                }
            }
            return any ? out.toByteArray() : null;
        }
        if ((mode == 0x03 || mode == 0x07) && req.length == 1) {
            List<String> codes = mode == 0x03 ? stored : pending;
            out.write(codes.size());
            for (String c : codes) {
                int v = ("PCBU".indexOf(c.charAt(0)) << 14) | Integer.parseInt(c.substring(1), 16);
                out.write(v >> 8);
                out.write(v);
            }
            return out.toByteArray();
        }
        if (mode == 0x04 && req.length == 1) {
            stored.clear();
            pending.clear();
            minutesSinceClear = 0;
            kmSinceClear = 0;
            return out.toByteArray();
        }
        if (mode == 0x09 && req.length == 2 && req[1] == 0x00) {
            return new byte[] {0x49, 0x00, 0x40, 0x00, 0x00, 0x00}; // of 01..20 only 02 (VIN)
        }
        if (mode == 0x09 && req.length == 2 && req[1] == 0x02) {
            out.write(0x02);
            out.write(0x01); // one data item
            byte[] v = vin.getBytes();
            out.write(v, 0, v.length);
            return out.toByteArray();
        }
        return null;
    }

    /** Mode 01 data bytes of one PID, null when not supported. */
    private byte[] pid(int p) {
        if (!fuelTrims && p >= 0x06 && p <= 0x09) return null;
        switch (p) {
            case 0x01: // MIL and count of stored codes; spark ignition, misfire/fuel/component monitors
                // supported and complete; catalyst, evap, O2 sensor and O2 heater supported and complete
                return bytes((stored.isEmpty() ? 0 : 0x80) | Math.min(stored.size(), 0x7F), 0x07, 0x65, 0x00);
            case 0x03: return fuelStatus;
            case 0x05: return bytes(coolantC + 40);
            case 0x06: return bytes(trim(stft1));
            case 0x07: return bytes(trim(ltft1));
            case 0x08: return bytes(trim(stft2));
            case 0x09: return bytes(trim(ltft2));
            case 0x0B: return bytes(mapKpa);
            case 0x0C: return word(rpm * 4);
            case 0x0D: return bytes(speedKmh);
            case 0x10: return word((int) Math.round(mafGs * 100));
            case 0x2D: return egrErrorPct == null ? null : bytes(trim(egrErrorPct));
            case 0x31: return word(kmSinceClear);
            case 0x42: return word((int) Math.round(batteryVolts * 1000));
            case 0x46: return bytes(airC + 40);
            case 0x4E: return word(minutesSinceClear);
            default:
                if (p % 0x20 != 0 || !supportedAbove(p)) return null;
                long map = 0;
                for (int q = p + 1; q <= p + 0x20; q++) {
                    if (q % 0x20 == 0 ? supportedAbove(q) : pid(q) != null) map |= 1L << (p + 0x20 - q);
                }
                return word4(map);
        }
    }

    /** Support bitmap PID b is answered when b is 00 or some data PID above it is answered. */
    private boolean supportedAbove(int b) {
        if (b == 0) return true;
        for (int q = b + 1; q < 0x100; q++) {
            if (q % 0x20 != 0 && pid(q) != null) return true;
        }
        return false;
    }

    private static int trim(double percent) {
        return Math.max(0, Math.min(255, (int) Math.round(percent * 128 / 100 + 128)));
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) Math.max(0, Math.min(255, v[i]));
        return b;
    }

    private static byte[] word(int v) {
        v = Math.max(0, Math.min(0xFFFF, v));
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    private static byte[] word4(long v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
}
