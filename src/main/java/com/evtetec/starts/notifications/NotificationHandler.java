/*
 * Schedules local notifications as alarms aimed at NotificationReceiver and tracks them in shared
 * preferences so they can be cancelled later. Each alarm takes the next slot of a counter running
 * from 0 to 255. That slot is both the PendingIntent request code and the N in the key "intent_N",
 * under which the alarm's key and objectId pair is saved in the "notifications" file, along with
 * the counter itself. NotificationReceiver uses the same files: it deletes a slot's entry when the
 * alarm fires and records delivered notifications in "receivedNotifications".
 */
package com.evtetec.starts.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evtetec.starts.PluginActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationHandler extends Handler
{
	private PluginActivity activity;
	private NotificationManager notifManager;
	private Intent cancelIntent;

	private SharedPreferences pendingNotifPreferences;
	private SharedPreferences.Editor pendingNotifPrefEditor;
	private SharedPreferences receivedNotifPreferences;
	private SharedPreferences.Editor receivedNotifPrefEditor;
	private SharedPreferences receivedPushNotifPreferences;
	private SharedPreferences.Editor receivedPushNotifPrefEditor;

	private AlarmManager alarmManager;

	/**
	 * A static counter shared by all instances. It is also saved in the "notifications" file, so a
	 * new process goes on from the next slot.
	 */
	private static int pendingIntentID = 0;
	private static final String SAVED_PENDING_INTENT_ID = "pendingIntentID";

	private static final String SAVED_NOTIFS = "notifications";
	private static final String RECEIVED_NOTIFS = "receivedNotifications";
	private static final String RECEIVED_PUSH_NOTIFS = "receivedPushNotifications";

	private static final String DATA_PREFIX_PENDING_INTENT = "intent_";
	private static final int MAX_POTENTIAL_INTENTS = 255;

	public NotificationHandler(PluginActivity value)
	{	
		// Bound to the main looper, so messages posted to this handler run on the UI thread.
		super(Looper.getMainLooper());

		activity = value;

		pendingNotifPreferences = activity.getSharedPreferences(SAVED_NOTIFS, Context.MODE_PRIVATE);
		pendingNotifPrefEditor = pendingNotifPreferences.edit();
		// A saved counter replaces the static value; if none is saved, the current static value is
		// kept.
		pendingIntentID = pendingNotifPreferences.getInt(SAVED_PENDING_INTENT_ID, pendingIntentID);

		receivedNotifPreferences = activity.getSharedPreferences(RECEIVED_NOTIFS, Context.MODE_PRIVATE);
		receivedNotifPrefEditor = receivedNotifPreferences.edit();
		
		receivedPushNotifPreferences = activity.getSharedPreferences(RECEIVED_PUSH_NOTIFS, Context.MODE_PRIVATE);
		receivedPushNotifPrefEditor = receivedPushNotifPreferences.edit();

		cancelIntent = new Intent(activity, NotificationReceiver.class);

		alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		notifManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}
		
	public void ScheduleLocalNotification(String notificationUID, String message, String soundName, String time, String key, String objectId)
	{
		// time is an absolute wall-clock moment in milliseconds, as RTC_WAKEUP expects; text that
		// is not a number throws NumberFormatException.
		long longTime = Long.parseLong(time);

		Intent alarmIntent = new Intent(activity, NotificationReceiver.class);
		alarmIntent.putExtra("notifId", notificationUID);
		alarmIntent.putExtra("message", message);
		alarmIntent.putExtra("soundName", soundName);
		alarmIntent.putExtra("intentID", pendingIntentID);

		// Reusing a slot with FLAG_UPDATE_CURRENT yields the same PendingIntent, and set() on that
		// PendingIntent replaces its earlier alarm, so each slot holds at most one alarm.
		PendingIntent pendingAlarm = PendingIntent.getBroadcast(activity, pendingIntentID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, longTime, pendingAlarm);
		
		// store the intent data to manually cancel
		SaveNotificationIntentData(pendingIntentID, key, objectId);

		// Scheduling in slot 255 moves the counter to 256, which resets it to 0, so the 257th
		// alarm reuses slot 0 and overwrites that slot's saved data.
		pendingIntentID++;
		if(pendingIntentID > MAX_POTENTIAL_INTENTS)
		{
			pendingIntentID = 0;
		}
		pendingNotifPrefEditor.putInt(SAVED_PENDING_INTENT_ID, pendingIntentID);
		pendingNotifPrefEditor.commit();
	}

	public void ClearAllNotifications() // this is for manually cancelling all pending and currently delivered notifications
	{
		ClearReceivedLocalNotifications();
		CancelAllPendingIntents();
		ClearReceivedPushNotifications();

		// The cleared file no longer holds a saved counter, so later scheduling in this process
		// starts from this static reset.
		pendingIntentID = 0;
	}

	public String GetReceivedLocalNotifications()
	{
		JSONObject jsonObj = new JSONObject();
		JSONArray receivedLocalNotifs = new JSONArray();

		try
		{	
			// Every stored value must be a JSON object string; if any entry fails to parse or
			// cast, the whole method returns an empty string.
			Map<String, ?> keys = receivedNotifPreferences.getAll();

			for(Map.Entry<String, ?> entry : keys.entrySet())
			{
				JSONTokener jsonTokener = new JSONTokener(entry.getValue().toString());
				JSONObject notifObj = (JSONObject) jsonTokener.nextValue();
				receivedLocalNotifs.put(notifObj);
			}
			jsonObj.put("receivedLocalNotifs", receivedLocalNotifs);
		}
		catch(Exception e)
		{
			return "";
		}

		return jsonObj.toString();
	}

	public void ClearReceivedLocalNotifications()
	{
		notifManager.cancelAll();
		receivedNotifPrefEditor.clear();
		receivedNotifPrefEditor.commit();
	}

	public void ClearReceivedPushNotifications()
	{
		// cancelAll removes every notification this app has shown, local ones as well as push
		// ones.
		notifManager.cancelAll(); 

		receivedPushNotifPrefEditor.clear();
		receivedPushNotifPrefEditor.commit();
	}

	public void ClearPendingLocalNotification(String key, String objectId)
	{
		// Scans the slots in order and stops at the first one whose key and objectId both match,
		// so only one alarm is cancelled even if several share the pair. A missing field makes
		// getString throw JSONException, and such slots are logged and skipped like unparsable
		// ones.
		for(int i = 0; i <= MAX_POTENTIAL_INTENTS; i++)
		{
			String dataString = LoadString(DATA_PREFIX_PENDING_INTENT + i);

			if(dataString != "")
			{
				JSONTokener jsonTokener = new JSONTokener(dataString);

				try
				{
					JSONObject jsonObject = (JSONObject)jsonTokener.nextValue();
					String intentKey = jsonObject.getString("key");
					String intentObjectId = jsonObject.getString("objectId");

					if(intentKey.equals(key) && intentObjectId.equals(objectId))
					{
						DeleteString(DATA_PREFIX_PENDING_INTENT + i);
						CancelPendingIntent(i);
						return;
					}
				}
				catch(JSONException e)
				{
					Log.e("intent parse fail: ", e.getMessage());
				}

			}
		}
	}

	private void CancelAllPendingIntents()
	{
		for(int i = 0; i <= MAX_POTENTIAL_INTENTS; i++)
		{
			CancelPendingIntent(i);
		}
		// Clearing the file also drops every "intent_N" entry and the saved counter.
		ClearNotificationSaves();
	}

	/**
	 * PendingIntent matching compares the target component and request code and ignores extras, so
	 * the bare cancelIntent finds the alarm that ScheduleLocalNotification set up with extras.
	 */
	private void CancelPendingIntent(int intentId)
	{
		// if a matching intent ID doesn't exist, it doesn't get cancelled, so all 256 can safely be cancelled without checking
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, intentId, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
	}

	private void SaveNotificationIntentData(int intentId, String key, String objectId)
	{
		try 
		{
			JSONObject jsonObj = new JSONObject();

			jsonObj.put("key", key);
			jsonObj.put("objectId", objectId);

			SaveString(DATA_PREFIX_PENDING_INTENT + intentId, jsonObj.toString());
		}
		catch(JSONException e)
		{
  			e.printStackTrace();
		}
	}


	/**
	 * These helpers all work on the "notifications" file. commit writes synchronously and returns
	 * whether the write succeeded, and LoadString gives an empty string for an absent key.
	 */
	public Boolean SaveString(String key, String value)
	{
		pendingNotifPrefEditor.putString(key, value);
		return pendingNotifPrefEditor.commit();
	}

	public Boolean DeleteString(String key)
	{
		pendingNotifPrefEditor.remove(key);
		return pendingNotifPrefEditor.commit();
	}

	public String LoadString(String key)
	{
		return pendingNotifPreferences.getString(key, "");
	}

	public void ClearNotificationSaves()
	{
		pendingNotifPrefEditor.clear();
		pendingNotifPrefEditor.commit();
	}
}
