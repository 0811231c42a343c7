/*
 * Receives the alarms set by NotificationHandler and turns each into a posted notification plus a
 * group summary. onReceive reads the extras and posts a notification whose ID is the alarm's slot
 * number. It then removes that slot's "intent_N" entry from the pending file, records the message
 * with a timestamp under the same key in "receivedNotifications", and rebuilds the summary. The
 * summary lists messages from both the received-local and received-push files, sorted by
 * LocalNotificationComparator, and is posted under the fixed ID 256.
 */
package com.evtetec.starts.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.evtetec.starts.PluginActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationReceiver extends BroadcastReceiver 
{
	/**
	 * Counts notifications posted by this class and feeds setNumber; being static, it lives only
	 * as long as the process and starts again at 0.
	 */
	private static int notificationId = 0;

	/**
	 * Set at the start of onReceive; every private helper reads the context from here, so none may
	 * run before that assignment.
	 */
	private Context receiverContext;

	private static final String PENDING_NOTIFS = "notifications";
	private static final String RECEIVED_LOCAL_NOTIFS = "receivedNotifications";
	private static final String RECEIVED_PUSH_NOTIFS = "receivedPushNotifications";
	
	private static final String DATA_PREFIX_PENDING_INTENT = "intent_";
	
	/**
	 * Slot IDs run from 0 to 255, so 256 keeps the summary from replacing any single notification.
	 */
	private static final int SUMMARY_INTENT_ID = 256;
	
	private LocalNotificationComparator localNotifComparer = new LocalNotificationComparator();
	
	@Override
    public void onReceive(Context context, Intent intent) 
    {		
		receiverContext = context;
		
        // retrieve all intent data
        String notifId = intent.getExtras().getString("notifId");
        String message = intent.getExtras().getString("message");
        String soundName = intent.getExtras().getString("soundName");
        // Bundle.getInt yields 0 when intentID is absent, which makes slot 0 the target.
        int intentID = intent.getExtras().getInt("intentID");

        createNotification(message, soundName, intentID);
        saveReceivedLocalNotification(intentID, notifId, message);
        // The received entry is saved before this call, so the new message is already in the
        // summary's list.
        createSummaryNotification();
    }
	
	private void createSummaryNotification()
	{
		Resources res = receiverContext.getResources();
		int icon = res.getIdentifier("notif_icon", "drawable", receiverContext.getPackageName());
		
		NotificationManagerCompat notifManager = NotificationManagerCompat.from(receiverContext);

		Intent launchIntent = new Intent(receiverContext, PluginActivity.class);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes this the same PendingIntent as the one
		// built in createNotification; both open PluginActivity, and SINGLE_TOP reuses it when it
		// is already on top.
		PendingIntent pendingHomeIntent = PendingIntent.getActivity(receiverContext, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		ArrayList<String> messages = getRecentlyReceivedNotifications();
		
		int labelInt = receiverContext.getApplicationInfo().labelRes;
		String label = receiverContext.getResources().getString(labelInt);
		String title = label;
		
		// With three stored messages the title becomes the app label followed by " (3)"; with one
		// message the title is the plain label.
		if(messages.size() > 1)
		{
			title = label + " (" + messages.size() + ")";
		}

		// The collapsed text is the first message after sorting, taken from the list that holds
		// the entry saved just before in onReceive.
		Notification notification = new NotificationCompat.Builder(receiverContext)
        		.setSmallIcon(icon)
        		.setAutoCancel(true)
        		.setGroup("starts_goo")
        		.setStyle(getSummaryInboxStyle(title, messages))
        		.setGroupSummary(true)
        		.setContentIntent(pendingHomeIntent)
        		.setContentTitle(title)
        		.setContentText(messages.get(0))
        		.build();

		// vibrate
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// post the summary notification
		notifManager.notify(SUMMARY_INTENT_ID, notification);
	}
	
	private NotificationCompat.Style getSummaryInboxStyle(String title, ArrayList<String> messages) 
	{
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		
		int length = messages.size();
		
		for(int i=0; i<length; i++)
		{
			inboxStyle.addLine(messages.get(i));
		}
		
		inboxStyle.setBigContentTitle(title);

		return inboxStyle;
	}

	private void createNotification(String message, String soundName, int intentID)
	{
		Resources res = receiverContext.getResources();
		int icon = res.getIdentifier("notif_icon", "drawable", receiverContext.getPackageName());
		int titleId = receiverContext.getApplicationInfo().labelRes;
		String title = receiverContext.getString(titleId);
		
		// on notification click
		Intent homeIntent = new Intent(receiverContext, PluginActivity.class);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingHomeIntent = PendingIntent.getActivity(receiverContext, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManagerCompat notifManager = NotificationManagerCompat.from(receiverContext);
		
		Notification notification = new NotificationCompat.Builder(receiverContext)
        		.setContentTitle(title)
        		.setContentText(message)
        		.setSmallIcon(icon)
        		.setAutoCancel(true)
        		.setGroup("starts_goo")
        		.setNumber(notificationId)
        		.setContentIntent(pendingHomeIntent).build();
        
		// vibrate
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		
		// set the sound
		int soundID = receiverContext.getResources().getIdentifier(soundName, "raw", receiverContext.getPackageName());
		// Builds an android.resource URI from the package name and the numeric ID of the raw
		// resource named soundName.
		Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + receiverContext.getPackageName() + "/" + soundID);
		notification.sound = soundUri;
        
		// post the notification
		notifManager.notify(intentID, notification);
		
		// increment the ID
		notificationId++;

		// Once the alarm is delivered, its slot has no pending data, so NotificationHandler's
		// search by key and objectId passes it over.
		deleteIntentData(intentID);
	}

	private void saveReceivedLocalNotification(int intentID, String notifId, String message)
	{	
		SharedPreferences receivedNotifPreferences = receiverContext.getSharedPreferences(RECEIVED_LOCAL_NOTIFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor receivedNotifPrefEditor = receivedNotifPreferences.edit();
		
		try
		{
			Date date = new Date();
			
			JSONObject jsonObj = new JSONObject();
			
			jsonObj.put("notifId", notifId);
			// The date is stored as milliseconds since the epoch.
			jsonObj.put("date", date.getTime());
			jsonObj.put("message", message);
			
			// This uses the same "intent_N" key as the pending data, so when a slot is reused its
			// older received entry is overwritten.
			receivedNotifPrefEditor.putString(DATA_PREFIX_PENDING_INTENT + intentID, jsonObj.toString());
			receivedNotifPrefEditor.commit();
		}
		catch(JSONException e)
		{
  			e.printStackTrace();
		}
	}

	private void deleteIntentData(int intentID)
	{
		SharedPreferences pendingNotifPreferences = receiverContext.getSharedPreferences(PENDING_NOTIFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor pendingNotifPrefEditor = pendingNotifPreferences.edit();
		
		pendingNotifPrefEditor.remove(DATA_PREFIX_PENDING_INTENT + intentID);
		pendingNotifPrefEditor.commit();
	}
	
	private ArrayList<String> getRecentlyReceivedNotifications()
	{
		ArrayList<String> messages = new ArrayList<String>();
		
		ArrayList<JSONObject> notifs = getNotificationJSONObjects(RECEIVED_LOCAL_NOTIFS);
		notifs.addAll(getNotificationJSONObjects(RECEIVED_PUSH_NOTIFS));
		// Local and push entries are merged before sorting, so their order comes only from the
		// comparator.
		Collections.sort(notifs, localNotifComparer);
		
		try
		{
			int length = notifs.size();
			
			// An entry without a "message" field throws and ends the loop, keeping the messages
			// gathered before it.
			for(int i=0; i<length; i++)
			{
				String message = notifs.get(i).getString("message");
				messages.add(message);
			}
		}
		catch(Exception e){}
		
		return messages;
	}
	
	private ArrayList<JSONObject> getNotificationJSONObjects(String sharedPrefKey)
	{
		SharedPreferences prefs = receiverContext.getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);
		ArrayList<JSONObject> notifs = new ArrayList<JSONObject>();

		try
		{	
			Map<String, ?> keys = prefs.getAll();
			
			// A value that is not a JSON object string throws, and only the objects read before it
			// are returned.
			for(Map.Entry<String, ?> entry : keys.entrySet())
			{
				JSONTokener jsonTokener = new JSONTokener(entry.getValue().toString());
				JSONObject notifObj = (JSONObject) jsonTokener.nextValue();
				notifs.add(notifObj);
			}
		}
		catch(Exception e){}
		
		return notifs;
	}
}
