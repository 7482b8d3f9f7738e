package com.android.vending.billing;

import android.os.Bundle;

/**
 * In-app billing service of the market app (billing API version 3), reached by binding with the
 * action ir.mservices.market.InAppBillingService.BIND in package ir.mservices.market.
 * Every Bundle carries RESPONSE_CODE (0 = ok).
 */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
