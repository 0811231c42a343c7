// Stand-in for the Unity engine: UnitySendMessage writes one log line (tag "Unity") of what Unity receives.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + " " + message);
	}
}
