package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's backlight, a device that no package serves. It only tells on
 * standard output that the backlight is now on or off; the phone has the real class.
 */
public class Light
{
	public static void setLightOn()
	{
		System.out.println( "Backlight on" );
	}

	public static void setLightOff()
	{
		System.out.println( "Backlight off" );
	}
}
