/*
 * Tests NotificationHandler through PluginActivity under Robolectric. Scheduling sets an alarm and
 * saves a {"key","objectId"} record under "intent_<slot>". When an alarm fires, its record goes
 * and a notification is posted in group "starts_goo" along with a summary. Received local and push
 * records are reported as JSON and listed in the summary newest first. Further tests cover
 * clearing alarms singly or all at once, a restarted slot counter, slot wrap-around, malformed
 * records, and the plain string store calls.
 */
package com.evtetec.starts.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.evtetec.starts.PluginActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest
{
	/**
	 * The id the assertions use to find the group summary, one past the highest slot 255.
	 */
	private static final int SUMMARY_ID = 256;

	private PluginActivity activity;
	private NotificationHandler notifications;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager shown;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
		notifications = activity.getNotificationHandler();
		// Each test is a new process with empty files, which starts at slot 0.
		ReflectionHelpers.setStaticField(NotificationHandler.class, "pendingIntentID", 0);
		alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		shown = shadowOf(activity.getSystemService(NotificationManager.class));
	}

	/**
	 * Derives id "id_<key>" and objectId "object_<key>" from key; the time is passed as a decimal
	 * string of milliseconds.
	 */
	private void schedule(String message, long time, String key)
	{
		notifications.ScheduleLocalNotification("id_" + key, message, "chime", String.valueOf(time), key, "object_" + key);
	}

	/** Android sends the earliest alarm's PendingIntent when it is due. */
	private void fireNextAlarm()
	{
		// Sends the earliest alarm's PendingIntent, then idle runs the resulting broadcast on the
		// main looper so its notification is posted before the assertions.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowNotification summary()
	{
		return shadowOf(shown.getNotification(SUMMARY_ID));
	}

	@Test
	public void scheduledNotificationsFireAndAreRecorded() throws Exception
	{
		schedule("First", 5000, "a");
		schedule("Second", 9000, "b");
		// The earliest alarm is the 5000 ms one, whichever was scheduled first.
		assertEquals(5000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
		// Slots are handed out in scheduling order: "a" gets 0 and "b" gets 1.
		assertEquals("{\"key\":\"a\",\"objectId\":\"object_a\"}", notifications.LoadString("intent_0"));
		assertEquals("{\"key\":\"b\",\"objectId\":\"object_b\"}", notifications.LoadString("intent_1"));

		fireNextAlarm();
		// Gives the two records different dates, so the newest-first order below is fixed.
		Thread.sleep(5); // records are dated to the millisecond
		fireNextAlarm();

		// A fired alarm's record is removed; LoadString gives "" for an absent key.
		assertEquals("", notifications.LoadString("intent_0") + notifications.LoadString("intent_1"));
		// Three: two posted notifications plus the summary.
		assertEquals(3, shown.size());
		for(Notification notification : shown.getAllNotifications())
		{
			assertEquals("starts_goo", notification.getGroup());
			assertEquals(activity.getResources().getIdentifier("notif_icon", "drawable", activity.getPackageName()), notification.getSmallIcon().getResId());
		}
		// The title counts the received records, two here, and the content text is the newest one.
		assertEquals("Starts (2)", summary().getContentTitle());
		assertEquals("Second", summary().getContentText());
		assertEquals(Arrays.asList("Second", "First"), summary().getTextLines());

		String received = notifications.GetReceivedLocalNotifications();
		assertTrue(received, received.startsWith("{\"receivedLocalNotifs\":[{\"notifId\":\"id_"));
		assertTrue(received.contains("\"message\":\"First\"") && received.contains("\"message\":\"Second\""));

		// tapping a notification opens PluginActivity
		shown.getNotification(SUMMARY_ID).contentIntent.send();
		assertEquals(PluginActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void summaryShowsTheNewestRecordFirst()
	{
		// A push record dated a minute ahead is newer than the local one fired now, so it leads
		// the summary even though it was stored first.
		activity.getSharedPreferences("receivedPushNotifications", Context.MODE_PRIVATE).edit()
				.putString("push", "{\"date\":" + (System.currentTimeMillis() + 60000) + ",\"message\":\"Push\"}").commit();
		schedule("Local", 5000, "a");
		fireNextAlarm();

		assertEquals("Starts (2)", summary().getContentTitle());
		assertEquals("Push", summary().getContentText());
		assertEquals(Arrays.asList("Push", "Local"), summary().getTextLines());
	}

	@Test
	public void clearPendingCancelsOnlyTheMatchingAlarm()
	{
		schedule("First", 5000, "a");
		schedule("Second", 9000, "b");
		// Both key and objectId must match, so "a" with "object_b" cancels nothing.
		notifications.ClearPendingLocalNotification("a", "object_b");
		assertEquals(2, alarms.getScheduledAlarms().size());

		notifications.ClearPendingLocalNotification("a", "object_a");
		assertEquals(1, alarms.getScheduledAlarms().size());
		// Cancelling also deletes that slot's saved record.
		assertEquals("", notifications.LoadString("intent_0"));
		fireNextAlarm();
		assertEquals("Second", summary().getContentText());
	}

	@Test
	public void clearAllCancelsAlarmsAndNotificationsAndRestartsAtSlotZero()
	{
		schedule("First", 5000, "a");
		schedule("Second", 9000, "b");
		fireNextAlarm();
		// A push record is added after firing so the test can check that ClearAllNotifications
		// empties that store as well.
		activity.getSharedPreferences("receivedPushNotifications", Context.MODE_PRIVATE).edit().putString("push", "{}").commit();

		notifications.ClearAllNotifications();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(0, shown.size());
		// With no records the list is empty; compare "" for a malformed record in the last test.
		assertEquals("{\"receivedLocalNotifs\":[]}", notifications.GetReceivedLocalNotifications());
		assertTrue(activity.getSharedPreferences("receivedPushNotifications", Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals("", notifications.LoadString("intent_1"));

		schedule("Third", 7000, "c");
		// After clearing, the slot counter starts again at 0.
		assertEquals("{\"key\":\"c\",\"objectId\":\"object_c\"}", notifications.LoadString("intent_0"));
	}

	@Test
	public void aNewProcessKeepsEarlierPendingAlarms()
	{
		schedule("First", 5000, "a");
		// The counter is reset and a new activity built as a new process would be. Slot 0 still
		// holds "a", so "b" goes elsewhere and both alarms stay.
		ReflectionHelpers.setStaticField(NotificationHandler.class, "pendingIntentID", 0);
		notifications = Robolectric.buildActivity(PluginActivity.class).setup().get().getNotificationHandler();
		schedule("Second", 9000, "b");

		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals("{\"key\":\"a\",\"objectId\":\"object_a\"}", notifications.LoadString("intent_0"));
	}

	@Test
	public void storeCallsSaveLoadDeleteAndClear()
	{
		// SaveString returns true when the value was stored.
		assertTrue(notifications.SaveString("a", "1"));
		notifications.SaveString("b", "2");
		assertEquals("1", notifications.LoadString("a"));
		assertTrue(notifications.DeleteString("a"));
		assertEquals("", notifications.LoadString("a"));
		notifications.ClearNotificationSaves();
		assertEquals("", notifications.LoadString("b"));
	}

	@Test
	public void nonNumericTimeThrowsBeforeAnythingIsScheduled()
	{
		// "tomorrow" does not parse as a long, so the call throws before setting an alarm or
		// saving a record.
		assertThrows(NumberFormatException.class, () -> notifications.ScheduleLocalNotification("id", "First", "chime", "tomorrow", "a", "b"));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals("", notifications.LoadString("intent_0"));
	}

	@Test
	public void slotsWrapAroundAfter255()
	{
		// 257 calls, for i from 0 to 256. Call 256 wraps to slot 0 and replaces k0's record and
		// alarm, leaving 256 alarms, with k1 untouched in slot 1.
		for(int i = 0; i <= 256; i++)
		{
			schedule("Message " + i, 1000 + i, "k" + i);
		}

		assertEquals(256, alarms.getScheduledAlarms().size());
		assertEquals("{\"key\":\"k256\",\"objectId\":\"object_k256\"}", notifications.LoadString("intent_0"));
		assertEquals("{\"key\":\"k1\",\"objectId\":\"object_k1\"}", notifications.LoadString("intent_1"));
	}

	@Test
	public void malformedRecordsAreSkippedOrReportedAsEmpty()
	{
		schedule("First", 5000, "a");
		schedule("Second", 9000, "b");
		// Slot 0's record now has key "b" but no objectId, so only slot 1 matches and is
		// cancelled. The malformed record is skipped without error, and its alarm remains.
		notifications.SaveString("intent_0", "{\"key\":\"b\"}");
		notifications.ClearPendingLocalNotification("b", "object_b");
		assertEquals(1, alarms.getScheduledAlarms().size());

		// A record that is a JSON array, not an object, makes the whole report come back as ""
		// instead of a list.
		activity.getSharedPreferences("receivedNotifications", Context.MODE_PRIVATE).edit().putString("intent_9", "[1]").commit();
		assertEquals("", notifications.GetReceivedLocalNotifications());
	}
}
