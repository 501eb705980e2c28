// Stand-in for Unity's player activity: the engine is not rebuilt here, so this is a plain Activity.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's activity, which hosts the engine.
 */
public class UnityPlayerNativeActivity extends Activity {}
