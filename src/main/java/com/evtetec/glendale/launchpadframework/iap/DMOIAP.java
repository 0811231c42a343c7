package com.evtetec.glendale.launchpadframework.iap;

import android.app.Activity;
import android.content.Intent;

import billing.BillingStandIn;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the Google and Amazon stores share: configuration, product info, the purchase outcome,
 * consume and restore. The store answers go to the delegate.
 */
public abstract class DMOIAP
{
	protected Activity activity;
	private DMOIAPDelegateProtocol delegate;
	private boolean isConfigured = false;

	public DMOIAP(Activity value)
	{
		activity = value;
	}

	public void setDelegate(DMOIAPDelegateProtocol value)
	{
		delegate = value;
	}

	public void configure(String key)
	{
		isConfigured = true;
	}

	public boolean getIsConfigured()
	{
		return isConfigured;
	}

	/**
	 * Answers {"products":[{"productId","title","price"}],"invalidProductIds":[...]} for comma-separated ids.
	 */
	public void getInfoForProducts(String productIds)
	{
		JSONArray products = new JSONArray();
		ArrayList<String> invalidProductIds = new ArrayList<String>();

		for(String id : productIds.split(","))
		{
			String productId = id.trim();
			String[] info = BillingStandIn.product(productId);
			if(info == null)
			{
				invalidProductIds.add(productId);
			}
			else
			{
				products.put(json("productId", productId, "title", info[0], "price", info[1]));
			}
		}

		delegate.onGetInfoForProducts(json("products", products, "invalidProductIds", new JSONArray(invalidProductIds)).toString());
	}

	/**
	 * Returns whether a purchase was started: never before configure.
	 */
	public boolean purchaseProduct(String productId, boolean isConsumable)
	{
		if(!isConfigured)
			return false;

		startPurchase(productId, isConsumable);
		return true;
	}

	protected abstract void startPurchase(String productId, boolean isConsumable);

	/**
	 * Returns true only for this store's own request code.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	/**
	 * Reports a purchase's outcome, to the game and as a BI event; error is null when it was paid.
	 * A paid consumable is consumed at once.
	 */
	protected void purchaseFinished(String productId, boolean isConsumable, String error)
	{
		boolean paid = error == null;

		delegate.onPurchaseProduct(json("productId", productId, "success", paid, "error", error).toString());
		delegate.sendBILog(json("event", "purchase", "productId", productId, "result", paid ? "paid" : error).toString());

		if(paid && isConsumable)
			consumePurchase(productId);
	}

	public void consumePurchase(String productId)
	{
		delegate.onConsumePurchase(json("productId", productId, "consumed", BillingStandIn.consume(productId)).toString());
	}

	public boolean restorePurchases()
	{
		if(!isConfigured)
			return false;

		delegate.onRestorePurchases(json("productIds", new JSONArray(BillingStandIn.owned())).toString());
		return true;
	}

	/**
	 * A JSON object of alternating keys and values; a null value leaves its key out.
	 */
	private static JSONObject json(Object... keysAndValues)
	{
		JSONObject jsonObj = new JSONObject();

		try
		{
			for(int i = 0; i < keysAndValues.length; i += 2)
			{
				jsonObj.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return jsonObj;
	}
}
