/*
 * Drives InAppPurchaseHandler through a real PluginActivity under Robolectric, with BillingStandIn
 * emptied before each test and selling only "gems". It covers product info, paid consumable and
 * non-consumable purchases, restore and consume, a tampered signature, calls made before
 * Configure, foreign request codes, and the Amazon store chosen by manufacturer. Payloads are
 * compared as exact JSON strings, so key order and left-out keys matter.
 */
package com.evtetec.starts.iap;

import static com.evtetec.starts.PluginActivityTest.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import billing.BillingStandIn;

import com.evtetec.starts.PluginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseHandlerTest
{
	/**
	 * Has no "error" key because the null error is dropped when the payload is built.
	 */
	private static final String PAID = "{\"productId\":\"gems\",\"success\":true}";

	private PluginActivity activity;
	private InAppPurchaseHandler iap;

	@Before
	public void setUp()
	{
		// BillingStandIn keeps static catalogue, paid and owned sets, which would otherwise carry
		// over from earlier tests.
		BillingStandIn.clear();
		BillingStandIn.addProduct("gems", "Gems", "$0.99");
		activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
		iap = activity.getInAppPurchaseHandler();
	}

	/** A paid purchase; the store's purchase screen answers through PluginActivity's activity result. */
	private void paidPurchase(String isConsumable, boolean tamper)
	{
		// Configure takes the public key that answer signs with, so an untampered paid answer
		// verifies.
		iap.Configure(BillingStandIn.publicKey());
		// The mark is used up by answer, so one markPaid pays exactly one purchase.
		BillingStandIn.markPaid("gems");
		assertTrue(iap.PurchaseProduct("gems", isConsumable));
		Intent purchaseScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
		Instrumentation.ActivityResult answer = BillingStandIn.answer(purchaseScreen);
		// Replaces the purchase data after it was signed, so the signature no longer matches.
		if(tamper)
			answer.getResultData().putExtra(BillingStandIn.PURCHASE_DATA, "{\"productId\":\"other\"}");
		// Delivered through PluginActivity.onActivityResult, as a real purchase screen's result
		// would be.
		shadowOf(activity).receiveResult(purchaseScreen, answer.getResultCode(), answer.getResultData());
	}

	@Test
	public void configureThenGetInfoForProducts()
	{
		assertFalse(iap.getIsConfigured());
		iap.Configure(BillingStandIn.publicKey());
		assertTrue(iap.getIsConfigured());

		// Ids are split on commas and trimmed, so " coins" is looked up as "coins" and, being
		// unknown, lands in invalidProductIds.
		iap.GetInfoForProducts("gems, coins");
		assertEquals("{\"products\":[{\"productId\":\"gems\",\"title\":\"Gems\",\"price\":\"$0.99\"}],\"invalidProductIds\":[\"coins\"]}",
				unity("OnGetInfoForProducts"));
	}

	@Test
	public void paidConsumableIsConsumedAtOnce()
	{
		// The upper-case "TRUE" is still treated as consumable, as the consume message below
		// shows.
		paidPurchase("TRUE", false);

		assertEquals(PAID, unity("OnPurchaseProduct"));
		assertEquals("{\"event\":\"purchase\",\"productId\":\"gems\",\"result\":\"paid\"}", unity("OnBILog"));
		assertEquals("{\"productId\":\"gems\",\"consumed\":true}", unity("onConsumePurchase"));
	}

	@Test
	public void paidProductIsRestoredUntilConsumed()
	{
		paidPurchase("false", false);
		// A non-consumable is not consumed after payment and stays owned.
		assertNull(unity("onConsumePurchase"));

		assertTrue(iap.RestorePurchases());
		assertEquals("{\"productIds\":[\"gems\"]}", unity("OnRestorePurchases"));
		iap.ConsumeProduct("gems");
		assertEquals("{\"productId\":\"gems\",\"consumed\":true}", unity("onConsumePurchase"));
		iap.RestorePurchases();
		// The earlier consume removed "gems" from the owned set, so the restore is empty and a
		// second consume reports false.
		assertEquals("{\"productIds\":[]}", unity("OnRestorePurchases"));
		iap.ConsumeProduct("gems");
		assertEquals("{\"productId\":\"gems\",\"consumed\":false}", unity("onConsumePurchase"));
	}

	@Test
	public void purchaseWhoseSignatureDoesNotMatchIsRefused()
	{
		paidPurchase("true", true);

		assertEquals("{\"productId\":\"gems\",\"success\":false,\"error\":\"invalid signature\"}", unity("OnPurchaseProduct"));
		assertEquals("{\"event\":\"purchase\",\"productId\":\"gems\",\"result\":\"invalid signature\"}", unity("OnBILog"));
		// purchaseFinished consumes only when paid, so a refused purchase sends no consume
		// message.
		assertNull(unity("onConsumePurchase"));
	}

	@Test
	public void nothingIsAttemptedBeforeConfigureNorHandledForOtherRequestCodes()
	{
		// Before Configure both calls return false, start no purchase screen and report nothing to
		// Unity.
		assertFalse(iap.PurchaseProduct("gems", "true"));
		assertFalse(iap.RestorePurchases());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertFalse(iap.onActivityResult(1, Activity.RESULT_OK, new Intent()));
		assertNull(unity("OnPurchaseProduct"));
		assertNull(unity("OnRestorePurchases"));
	}

	@Test
	public void amazonDevicesUseTheAmazonStoreThatAnswersAtOnce()
	{
		// Set before a fresh activity is built, so the handler created in its onCreate uses the
		// Amazon store.
		ShadowBuild.setManufacturer("AMAZON");
		activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
		iap = activity.getInAppPurchaseHandler();
		// An empty key is enough here, because the Amazon store uses no key.
		iap.Configure("");
		BillingStandIn.markPaid("gems");

		assertTrue(iap.PurchaseProduct("gems", "true"));
		assertEquals(PAID, unity("OnPurchaseProduct"));
		assertEquals("{\"productId\":\"gems\",\"consumed\":true}", unity("onConsumePurchase"));
		// The first purchase used up the paid mark, so this one starts, returning true, but is
		// answered "canceled".
		assertTrue(iap.PurchaseProduct("gems", "true"));
		assertEquals("{\"productId\":\"gems\",\"success\":false,\"error\":\"canceled\"}", unity("OnPurchaseProduct"));

		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// 10001 is the Google store's request code; the Amazon store keeps the base behaviour and
		// declines every result.
		assertFalse(iap.onActivityResult(10001, Activity.RESULT_OK, new Intent()));
	}
}
