// Part of the stand-in for the Play Store's in-app billing service (not served by any registry): the
// store behind IInAppBillingService.Stub.asInterface. It sells one in-app item, "ads_removal", and the
// user owns nothing: billing is supported (0), getPurchases answers empty lists, getSkuDetails gives
// the item with its price, and there is no purchase screen, so getBuyIntent never completes a purchase
// (it answers USER_CANCELED, without a BUY_INTENT). Nothing here can mark anything as bought.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

final class StandInStore extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String TYPE_INAPP = "inapp";

    /** sku -> price, the catalogue of in-app items. */
    private static final Map<String, String> CATALOGUE = new LinkedHashMap<>();

    static {
        CATALOGUE.put("ads_removal", "$1.99");
    }

    private static boolean supported(int apiVersion, String type) {
        return apiVersion >= 3 && TYPE_INAPP.equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return supported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        if (!supported(apiVersion, type)) {
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return result;
        }
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return result;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            String price = CATALOGUE.get(sku);
            if (price == null) {
                continue;
            }
            try {
                JSONObject item = new JSONObject();
                item.put("productId", sku);
                item.put("type", TYPE_INAPP);
                item.put("price", price);
                item.put("title", sku);
                details.add(item.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!supported(apiVersion, type)) {
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        } else if (!CATALOGUE.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else {
            // there is no purchase screen to show: the purchase ends as cancelled
            result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        if (!supported(apiVersion, type)) {
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return result;
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // nothing is owned, so no purchase token is known
        return apiVersion >= 3 ? RESULT_ITEM_NOT_OWNED : RESULT_BILLING_UNAVAILABLE;
    }
}
