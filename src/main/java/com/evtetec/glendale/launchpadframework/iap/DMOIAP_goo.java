/*
 * Sends a purchase to Google Play's purchase screen with startActivityForResult and remembers
 * which product and consumable flag it was for. When the screen's result comes back with this
 * class's request code, it is turned into an error or none, and passed to purchaseFinished. A
 * result that is not RESULT_OK, or has no data, is "canceled". A paid result whose purchase data
 * fails the SHA1withRSA check against the configured key is "invalid signature". configure must
 * come first: it stores the key, and the base class starts no purchase before it.
 */
package com.evtetec.glendale.launchpadframework.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import billing.BillingStandIn;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Google Play: the purchase screen answers through the activity result, and a purchase counts
 * only when its signature verifies against the key given to configure (base64 RSA public key).
 */
public class DMOIAP_goo extends DMOIAP
{
	/**
	 * Tags this class's purchase screen so onActivityResult can tell its own result from any
	 * other, which it declines with false.
	 */
	private static final int PURCHASE_REQUEST_CODE = 10001;

	private String publicKey;
	/**
	 * Holds the most recently started purchase; onActivityResult reports whatever these hold when
	 * the result arrives.
	 */
	private String pendingProductId;
	private boolean pendingIsConsumable;

	public DMOIAP_goo(Activity value)
	{
		super(value);
	}

	@Override
	public void configure(String key)
	{
		// Stored before super.configure marks the store configured, so a purchase can only start
		// once verify has a key to check against.
		publicKey = key;
		super.configure(key);
	}

	@Override
	protected void startPurchase(String productId, boolean isConsumable)
	{
		pendingProductId = productId;
		pendingIsConsumable = isConsumable;
		activity.startActivityForResult(BillingStandIn.purchaseIntent(productId), PURCHASE_REQUEST_CODE);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode != PURCHASE_REQUEST_CODE)
			return false;

		String error = null;
		// Checked before verify so a cancelled or data-less result never reaches the signature
		// check.
		if(resultCode != Activity.RESULT_OK || data == null)
		{
			error = "canceled";
		}
		else if(!verify(data.getStringExtra(BillingStandIn.PURCHASE_DATA), data.getStringExtra(BillingStandIn.SIGNATURE)))
		{
			error = "invalid signature";
		}

		// Consumables are consumed here only when error stayed null, as purchaseFinished decides.
		purchaseFinished(pendingProductId, pendingIsConsumable, error);
		return true;
	}

	private boolean verify(String purchaseData, String signature)
	{
		try
		{
			Signature verifier = Signature.getInstance("SHA1withRSA");
			// The configured string is decoded from base64 as an X.509 SubjectPublicKeyInfo RSA
			// key.
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			// The exact purchase string is hashed, so any edit to it after signing, even swapping
			// one product id, makes verify return false.
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch(Exception e)
		{
			Log.e("IAP", "Signature check failed: " + e);
			return false;
		}
	}
}
