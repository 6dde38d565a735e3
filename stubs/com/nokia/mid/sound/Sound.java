/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, which no registry serves. The phone's
 * tone player is a device and is not rebuilt: this keeps the tone and writes one line to standard
 * output for each play and stop, so that a run shows when the game sounds.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        System.out.println("Sound: play tone of " + data.length + " bytes, " + loop + " time(s)");
    }

    public void stop() {
        System.out.println("Sound: stop tone of " + data.length + " bytes");
    }
}
