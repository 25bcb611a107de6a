package com.jalrerio.autologPro.utils;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Short beeps for the driver, callable from any thread and without a Context. A device that cannot
 * play tones stays silent.
 */
public class Audio
{
    private static final int BEEP_MS = 200;
    private static ToneGenerator tone;

    public static void makeBeep()
    {
        makeBeep(BEEP_MS);
    }

    /** Beeps for the given number of milliseconds. */
    public static synchronized void makeBeep(int durationMs)
    {
        try {
            // Created on first use and kept; the synchronized method stops two threads from
            // creating two generators.
            if (tone == null) {
                tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }
            // Returns at once; the tone plays for durationMs afterwards.
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, durationMs);
        } catch (RuntimeException e) {
            // When creation failed, tone stays null and the next beep tries again.
            e.printStackTrace();
        }
    }
}
