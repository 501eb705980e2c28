package com.alvolin.applinks;

/**
 * Static, so the value stays set across activities until something resets it.
 */
public class AppLinks {
	// Target URL of the App Link that launched the activity, for the game's scripts to read
	public static String targetURL;
}
