// Part of the Google Play billing stand-in (see IabHelper): what the player owns, which is nothing.
package com.synolix.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

	/**
	 * Always empty here, whereas the real Inventory lists the purchases a query found.
	 */
	public List<String> getAllOwnedSkus() {
		return new ArrayList<>();
	}

	public Purchase getPurchase(String sku) {
		return null;
	}
}
