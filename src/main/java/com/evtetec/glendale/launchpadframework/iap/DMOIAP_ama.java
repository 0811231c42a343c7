package com.evtetec.glendale.launchpadframework.iap;

import android.app.Activity;

import billing.BillingStandIn;

/**
 * The Amazon Appstore: takes no key and answers a purchase at once, with no activity result.
 */
public class DMOIAP_ama extends DMOIAP
{
	public DMOIAP_ama(Activity value)
	{
		super(value);
	}

	@Override
	protected void startPurchase(String productId, boolean isConsumable)
	{
		purchaseFinished(productId, isConsumable, BillingStandIn.purchase(productId) ? null : "canceled");
	}
}
