// Stand-in for the billing services, Google Play billing and the Amazon Appstore alike: a catalogue and the
// owned purchases, both empty at start. Every purchase is answered unpaid unless a test's own call marked that
// product paid. For Google it gives the purchase screen's Intent and computes the screen's answer, a paid one
// signed with this stand-in's own key pair, whose public key is what Configure takes.
package billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class BillingStandIn
{
	public static final String PURCHASE_DATA = "purchaseData";
	public static final String SIGNATURE = "signature";
	private static final String PRODUCT_ID = "productId";

	private static final Map<String, String[]> catalogue = new HashMap<String, String[]>();
	private static final Set<String> paid = new HashSet<String>();
	private static final Set<String> owned = new LinkedHashSet<String>();
	private static KeyPair keys;

	/** Test call: the store sells this product. */
	public static void addProduct(String productId, String title, String price)
	{
		catalogue.put(productId, new String[] { title, price });
	}

	/** Test call: the next purchase of this product is paid. */
	public static void markPaid(String productId)
	{
		paid.add(productId);
	}

	/** Test call: back to an empty store. */
	public static void clear()
	{
		catalogue.clear();
		paid.clear();
		owned.clear();
	}

	public static String publicKey()
	{
		return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/** Title and price, or null for a product the store does not know. */
	public static String[] product(String productId)
	{
		return catalogue.get(productId);
	}

	public static List<String> owned()
	{
		return new ArrayList<String>(owned);
	}

	/** Returns whether the product was owned. */
	public static boolean consume(String productId)
	{
		return owned.remove(productId);
	}

	/** Returns whether the purchase was paid; a paid product becomes owned. */
	public static boolean purchase(String productId)
	{
		if(!paid.remove(productId))
			return false;

		owned.add(productId);
		return true;
	}

	public static Intent purchaseIntent(String productId)
	{
		return new Intent("billing.PURCHASE").putExtra(PRODUCT_ID, productId);
	}

	/** The purchase screen's answer: cancelled when unpaid, else the signed purchase data. */
	public static Instrumentation.ActivityResult answer(Intent purchaseIntent)
	{
		String productId = purchaseIntent.getStringExtra(PRODUCT_ID);
		if(!purchase(productId))
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);

		try
		{
			String purchaseData = new JSONObject().put(PRODUCT_ID, productId).toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keys().getPrivate());
			signer.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			Intent data = new Intent().putExtra(PURCHASE_DATA, purchaseData)
					.putExtra(SIGNATURE, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
			return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static KeyPair keys()
	{
		try
		{
			if(keys == null)
				keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			return keys;
		}
		catch(GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
