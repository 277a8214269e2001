// Part of the Google Play billing stand-in (see IabHelper): a purchase as Play signs it, its order in JSON.
package com.synolix.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String originalJson;
	private final String signature;
	private final String developerPayload;

	public Purchase(String originalJson, String signature) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		// Only the payload is parsed here; the real Purchase also reads the SKU, token and state
		// from this JSON.
		this.developerPayload = new JSONObject(originalJson).optString("developerPayload");
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
