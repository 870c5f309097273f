package io.crea.okswiper.inapp;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases that the user owns, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
