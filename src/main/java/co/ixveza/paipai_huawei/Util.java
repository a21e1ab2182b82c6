/*
 * Static helpers: sendMessage forwards to UnityPlayer.UnitySendMessage, with an empty parameter
 * string in the two-argument form. log writes debug lines under one tag, and getCurrentTime
 * returns milliseconds.
 */
package co.ixveza.paipai_huawei;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Util {
	
	private static final String tag = "HookOs";
	
	public static void sendMessage (String obj, String method) {
		sendMessage(obj,method,"");
	}

	public static void sendMessage (String obj, String method, String para) {
		UnityPlayer.UnitySendMessage(obj, method, para);
	}
	
	public static void log (String msg) {
		Log.d(tag, msg);
	}
	
	public static long getCurrentTime () {
		return System.currentTimeMillis();
	}
}
