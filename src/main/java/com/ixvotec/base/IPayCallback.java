/*
 * Receives the results of payment operations: a price string, a payment status code, order and
 * consume identifiers, subscription state and info, and a transaction-verification signal.
 */
package com.ixvotec.base;

public interface IPayCallback {
	public void onGetPriceCallback(String price);

	public void onPayCallback(int status);

	public void onSendOrderInfo(String pg, String tid);

	public void onSendConsumeInfo(String pg, String tid);

	public void isSubscribeState(int isSucscribe, String sku);

	public void onGetSubscribeInfoCallback(String subscribeInfo);

	public void onSubscribePayCallback(String pg, String oriTid, String newTid);

	public void onVerificTransaction();
}
