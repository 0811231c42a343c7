package com.evtetec.glendale.launchpadframework.iap;

/**
 * Receives the store's answers, each a small JSON payload.
 */
public interface DMOIAPDelegateProtocol
{
	void onGetInfoForProducts(String value);

	void onPurchaseProduct(String value);

	void sendBILog(String value);

	void onConsumePurchase(String value);

	void onRestorePurchases(String value);
}
