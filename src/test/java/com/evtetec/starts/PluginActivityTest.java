/*
 * Checks that the activity creates both handlers and routes a purchase screen's result to the
 * store. It also provides the unity helper, which other tests import to read what UnitySendMessage
 * logged under tag "Unity".
 */
package com.evtetec.starts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import billing.BillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest
{
	/** The last payload that Unity's "AppStoreObject" received for this method, or null. */
	public static String unity(String method)
	{
		// Logged lines read "gameObject.method payload". The trailing space stops one method name
		// from matching a longer name that starts with it.
		String prefix = "AppStoreObject." + method + " ";
		String payload = null;
		// The whole log is scanned and each match overwrites payload, so the latest message wins;
		// null means none was sent.
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			if(item.msg.startsWith(prefix))
				payload = item.msg.substring(prefix.length());
		}
		return payload;
	}

	@Test
	public void startsBothHandlersAndHandsActivityResultsToTheStore()
	{
		PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
		assertNotNull(activity.getNotificationHandler());

		activity.getInAppPurchaseHandler().Configure(BillingStandIn.publicKey());
		activity.getInAppPurchaseHandler().PurchaseProduct("gems", "false");
		Intent purchaseScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A RESULT_CANCELED with null data takes the "canceled" branch, which the expected JSON
		// below reflects.
		shadowOf(activity).receiveResult(purchaseScreen, Activity.RESULT_CANCELED, null);

		assertEquals("{\"productId\":\"gems\",\"success\":false,\"error\":\"canceled\"}", unity("OnPurchaseProduct"));
	}
}
