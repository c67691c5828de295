/*
 * Replacement for the Nokia UI API's DirectUtils: wraps a MIDP Graphics in a DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {

			public void setARGBColor(int argbColor) {
				graphics.setColor(argbColor & 0xFFFFFF);
			}

			// MicroEmulator's drawRGB ignores the translation and the clip, so the pixels go
			// through an RGB image, which drawImage places and clips.
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
					int width, int height, int manipulation, int format) {
				if ((width <= 0) || (height <= 0)) {
					return;
				}
				int[] rgb = new int[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						int alpha = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
						rgb[row * width + col] = alpha << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100
								| (p & 0xF) * 0x11;
					}
				}
				graphics.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
