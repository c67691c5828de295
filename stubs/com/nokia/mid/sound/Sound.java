/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. It plays nothing and only keeps
 * its state: 0 while playing, 1 when stopped.
 */
package com.nokia.mid.sound;

public class Sound {

	private int state = 1;

	public Sound(int frequency, long duration) {
	}

	public Sound(byte[] data, int type) {
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
		state = 0;
	}

	public void stop() {
		state = 1;
	}

	public int getState() {
		return state;
	}
}
