/*
 * Unity's host activity. onCreate builds one purchase handler and one notification handler after
 * super.onCreate, and the getters hand them to scripts. Activity results go to the purchase
 * handler first, and only results it declines reach the superclass.
 */
package com.evtetec.starts;

import android.content.Intent;
import android.os.Bundle;

import com.evtetec.starts.iap.InAppPurchaseHandler;
import com.evtetec.starts.notifications.NotificationHandler;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The Unity activity: creates the store and notification handlers that Unity's scripts call.
 */
public class PluginActivity extends UnityPlayerActivity
{
	private InAppPurchaseHandler inAppPurchaseHandler;
	private NotificationHandler notificationHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		inAppPurchaseHandler = new InAppPurchaseHandler(this);
		notificationHandler = new NotificationHandler(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The handler returns true only for its own store's request code.
		if(!inAppPurchaseHandler.onActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public InAppPurchaseHandler getInAppPurchaseHandler()
	{
		return inAppPurchaseHandler;
	}

	public NotificationHandler getNotificationHandler()
	{
		return notificationHandler;
	}
}
