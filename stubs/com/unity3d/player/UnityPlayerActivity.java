// Stand-in for the Unity engine's UnityPlayerActivity, which is not rebuilt here:
// a plain Activity, so that MainActivity builds and runs without the engine.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's, which creates and runs its player.
 */
public class UnityPlayerActivity extends Activity {
}
