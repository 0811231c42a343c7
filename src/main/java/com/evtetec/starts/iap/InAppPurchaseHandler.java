/*
 * Bridges Unity calls to an in-app billing object and sends its answers back to Unity. On
 * construction it picks DMOIAP_ama when the device maker is "amazon" in any letter case, and
 * DMOIAP_goo otherwise, then registers itself as that object's delegate. Requests to configure,
 * look up products, purchase, consume and restore go straight to the chosen object. Its delegate
 * callbacks log the payload and forward it unchanged to the Unity object "AppStoreObject".
 */
package com.evtetec.starts.iap;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.evtetec.glendale.launchpadframework.iap.DMOIAP;
import com.evtetec.glendale.launchpadframework.iap.DMOIAPDelegateProtocol;
import com.evtetec.glendale.launchpadframework.iap.DMOIAP_ama;
import com.evtetec.glendale.launchpadframework.iap.DMOIAP_goo;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class InAppPurchaseHandler implements DMOIAPDelegateProtocol
{
	private UnityPlayerActivity activity;
	private DMOIAP iap;
	
	public InAppPurchaseHandler(UnityPlayerActivity value)
	{
		activity = value;

		if(iap == null)
			Init();
	}

	/**
	 * The store object is built from the activity field, so the constructor must assign activity
	 * before calling this.
	 */
	private void Init()
	{
		if(Build.MANUFACTURER.equalsIgnoreCase("amazon"))
		{	
			iap = new DMOIAP_ama(activity);
		}
		else
		{
			iap = new DMOIAP_goo(activity);
		}	
		iap.setDelegate(this);
	}

	public void Configure(String googleIAPKey)
	{
		Log.d("IAP Handler", "Configure: " + googleIAPKey);
		iap.configure(googleIAPKey);
	}

	public void GetInfoForProducts(String productIds)
	{
		iap.getInfoForProducts(productIds);
	}

	/**
	 * isConsumable arrives as text and is lower-cased before the compare, so "True" or "TRUE"
	 * count as true and any other text as false. A null value throws NullPointerException. The
	 * returned value is the store object's own report of whether a purchase was started.
	 */
	public boolean PurchaseProduct(String productId, String isConsumable)
	{
		boolean purchaseAttempted;
		if(isConsumable.toLowerCase().equals("true"))
		{
			purchaseAttempted = iap.purchaseProduct(productId, true);
		}
		else
		{
			purchaseAttempted = iap.purchaseProduct(productId, false);
		}

		return purchaseAttempted;
	}

	public void ConsumeProduct(String productId)
	{
		Log.d("IAP", "Manually Consume: " + productId);
		iap.consumePurchase(productId);
	}

	public boolean RestorePurchases()
	{
		return iap.restorePurchases();
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	  	return iap.onActivityResult(requestCode, resultCode, data);
	}

	public boolean getIsConfigured()
	{
		return iap.getIsConfigured();
	}

	@Override
	public void onGetInfoForProducts(String value)
	{
 		Log.d("IAP", "onGetInfoForProducts Response: " + value);	
 		UnityPlayer.UnitySendMessage("AppStoreObject", "OnGetInfoForProducts", value);
	}


	@Override
	public void onPurchaseProduct(String value)
	{
 		Log.d("IAP", "onPurchaseProduct Response: " + value);
 		UnityPlayer.UnitySendMessage("AppStoreObject", "OnPurchaseProduct", value);
	}

	@Override
	public void sendBILog(String value)
	{
		Log.d("IAP", "sendBILog Response: " + value);
		UnityPlayer.UnitySendMessage("AppStoreObject", "OnBILog", value);
	}

	@Override
	public void onConsumePurchase(String value)
	{
		Log.d("IAP", "onConsumePurchase Response: " + value);
		UnityPlayer.UnitySendMessage("AppStoreObject", "onConsumePurchase", value);
	}

	@Override
	public void onRestorePurchases(String value)
	{
		Log.d("IAP", "onRestorePurchases Response: " + value);
		UnityPlayer.UnitySendMessage("AppStoreObject", "OnRestorePurchases", value);
	}
}
