/*
 * Holds one store product's listing; getSku returns productId and getType maps the subscription
 * flag to "subs" or "inapp".
 */
package ru.fenledor.record.data;

public class InAppProduct {
    public String productId;
    public String price;
    public int priceAmountMicros;
    public String currencyIsoCode;
    public String storeName;
    public String storeDescription;
    public boolean isSubscription;

    public String getSku() {
        return productId;
    }

    public String getType() {
        return isSubscription ? "subs" : "inapp";
    }
}
