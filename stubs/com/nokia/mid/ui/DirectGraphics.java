/*
 * Replacement for the Nokia UI API's DirectGraphics, with the members the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

	void setARGBColor(int argbColor);

	/**
	 * Draws 4444 ARGB pixels; manipulation and format are taken as 0 and 4444.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
			int manipulation, int format);
}
