/*
 * Stand-in for the Nokia UI API's DeviceControl: the emulated phone has no lights to switch.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int light, int level) {
	}
}
