package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player class: Unity is the host that loads this plug-in and is not rebuilt.
 * Only the activity that Unity runs in, which the plug-in reads.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
