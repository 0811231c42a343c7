package com.evtetec.starts;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import billing.BillingStandIn;

import com.evtetec.starts.iap.InAppPurchaseHandler;
import com.evtetec.starts.notifications.NotificationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the Unity side under Robolectric and prints the log, with what Unity receives
 * (tag "Unity"). Run: mvn -q test -Dtest=UnitySideExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnitySideExample
{
	@Test
	public void playTheUnitySide()
	{
		ShadowLog.stream = System.out;
		PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();

		// The store: the stand-in sells one product, and this purchase is paid.
		BillingStandIn.addProduct("gems_100", "100 Gems", "$0.99");
		BillingStandIn.markPaid("gems_100");
		InAppPurchaseHandler store = activity.getInAppPurchaseHandler();
		store.Configure(BillingStandIn.publicKey());
		store.GetInfoForProducts("gems_100,gems_500");
		store.PurchaseProduct("gems_100", "true");
		// Google's purchase screen answers through the activity result.
		Intent purchaseScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
		Instrumentation.ActivityResult answer = BillingStandIn.answer(purchaseScreen);
		shadowOf(activity).receiveResult(purchaseScreen, answer.getResultCode(), answer.getResultData());
		store.RestorePurchases();

		// A local notification, its alarm fired as Android would when it is due.
		NotificationHandler notifications = activity.getNotificationHandler();
		notifications.ScheduleLocalNotification("1", "Your energy is full", "chime",
				String.valueOf(System.currentTimeMillis() + 60000), "energy", "player1");
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		for(StatusBarNotification posted : activity.getSystemService(NotificationManager.class).getActiveNotifications())
		{
			Notification notification = posted.getNotification();
			System.out.println("Notification " + posted.getId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		System.out.println("GetReceivedLocalNotifications: " + notifications.GetReceivedLocalNotifications());
	}
}
