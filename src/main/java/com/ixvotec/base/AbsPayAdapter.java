package com.ixvotec.base;

import android.content.Context;
import android.content.Intent;

/**
 * Subclasses must implement the abstract calls; the optional operations default to doing nothing,
 * so an adapter that does not override them never reports a result for them.
 */
public abstract class AbsPayAdapter {
	public static final String sPublicSig = "9b7acbd2re5207224435";
	/**
	 * Three price rows until setPriceRowCount changes it.
	 */
	public int mPriceRowCount = 3;
	/**
	 * Empty rather than null until setSocialId is called.
	 */
	public String socialId = "";

	public abstract void init(Context context);

	public abstract void setPayCallback(IPayCallback callback);

	public abstract void asyncGetPrice(String productId);

	/**
	 * 设置显示“金额”的行数
	 * 
	 * @param priceRowCount
	 */
	public void setPriceRowCount(int priceRowCount) {
		mPriceRowCount = priceRowCount;
	}

	public void setSocialId(String socialId) {
		this.socialId = socialId;
	}

	/**
	 * A no-op hook, separate from the abstract init(Context).
	 */
	public void Init() {
	}

	/**
	 * 异步发起支付请求
	 * 
	 * @param productId
	 */
	public abstract void asyncPurchase(String productId);

	/**
	 * 异步查询订单信息
	 */
	public void asyncQueryOrders() {
	}

	// 消费商品
	public void consumeOrder(final String purchaseToken) {
	}

	/**
	 * 查询订阅信息
	 * 
	 * @param sku
	 */
	public void getSubscribeInfo(String sku) {
	}

	/**
	 * 查询订阅商品状态
	 * 
	 * @param sku
	 */
	public void getSubscribeState(String sku) {
	}

	/**
	 * 异步发起屏幕页订阅商品支付请求，有订阅权益
	 * 
	 * @param primaryUserId
	 * @param primaryChannel
	 * @param subChannel
	 * @param productId
	 */
	public void asyncScreenPageSubsPay(String primaryUserId,
			String primaryChannel, String subChannel, String productId) {

	}

	/**
	 * 异步发起主页弹窗支付请求，有订阅权益
	 * 
	 * @param primaryUserId
	 * @param primaryChannel
	 * @param subChannel
	 * @param productId
	 * @param subBuyTimes
	 */
	public void asyncSubscribePurchase(String primaryUserId,
			String primaryChannel, String subChannel, String productId,
			String subBuyTimes) {

	}

	/**
	 * 支付流程中需要回传callback时调用这个方法，如果忽略了，请返回false
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return
	 */
	public abstract boolean handleResult(int requestCode, int resultCode,
			Intent data);

	/**
	 * 支付模块要求finish activity时调用这个方法进行类中资源释放，如果有的话
	 */
	public abstract void onDestory();

}
