/*
 * Binds the AbsPayAdapter contract to the PayUtil and SubsPayUtil singletons, so a caller holding
 * only the abstract adapter drives them: both initializers and activity-result handling go to
 * PayUtil, and teardown reaches both helpers. The adapter keeps no state of its own; all state
 * lives in those singletons.
 */
package com.ixvotec.pay;

import android.content.Context;
import android.content.Intent;

import com.ixvotec.base.AbsPayAdapter;
import com.ixvotec.base.IPayCallback;
import com.google.pay.PayUtil;
import com.google.pay.SubsPayUtil;

public class PayAdapter extends AbsPayAdapter {

    @Override
    public void init(Context paramActivity) {
        PayUtil.getInstance().init(paramActivity);
    }

    @Override
    public void Init() {
        PayUtil.getInstance().initInApp();
    }

    @Override
    public void onDestory() {
        // Both singletons are released here, SubsPayUtil before PayUtil, even though no method in
        // this class initializes SubsPayUtil.
        SubsPayUtil.getInstance().destroy();
        PayUtil.getInstance().onDestroy();
    }

    @Override
    public boolean handleResult(int paramInt1, int paramInt2, Intent paramIntent) {
        // PayUtil's boolean is returned unchanged; the adapter does not check request codes
        // itself.
        return PayUtil.getInstance().handResult(paramInt1, paramInt2, paramIntent);
    }

    @Override
    public void setPayCallback(IPayCallback paramIPayCallback) {
    }

    @Override
    public void asyncPurchase(String paramString) {
    }

    @Override
    public void asyncQueryOrders() {
    }

    @Override
    public void consumeOrder(String paramString) {
    }

    @Override
    public void asyncSubscribePurchase(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5) {
    }

    @Override
    public void asyncScreenPageSubsPay(String paramString1, String paramString2, String paramString3, String paramString4) {

    }


    @Override
    public void getSubscribeInfo(String paramString) {
    }

    @Override
    public void getSubscribeState(String paramString) {
    }

    @Override
    public void asyncGetPrice(String paramString) {
    }

}
