/*
 * Callback that reports transaction details on completion, or an error message.
 */
package com.example.ABPos;

public interface PurchaseCallback {
    void onPurchaseComplete(String transactionDetails);
    void onPurchaseError(String errorMessage);
}
