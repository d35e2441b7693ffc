package ru.fenledor.record.data;

import com.google.gson.Gson;

/**
 * In-app purchases as the store reports them.
 */
public class Shop {
    /**
     * One purchase, read from the store's INAPP_PURCHASE_DATA JSON.
     */
    public static class Order {
        public String orderId;
        public String packageName;
        public String productId;
        public long purchaseTime;
        public int purchaseState;
        public String developerPayload;
        public String purchaseToken;

        public static Order fromJson(String purchaseData) {
            return new Gson().fromJson(purchaseData, Order.class);
        }
    }
}
