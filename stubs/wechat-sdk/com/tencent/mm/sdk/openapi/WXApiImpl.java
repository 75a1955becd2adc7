// Stand-in for the WeChat payment SDK com.tencent.mm.sdk, which is not served by any registry:
// only the members this app calls.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * Answers a PayReq the way WeChat does, by starting the app's own <package>.wxapi.WXPayEntryActivity
 * with the result in the intent's extras.
 */
final class WXApiImpl implements IWXAPI {
    private static final String TYPE = "wxapi_command_type";
    private static final String ERR_CODE = "wxapi_errcode";
    private static final String ERR_STR = "wxapi_errstr";
    private static final String TRANSACTION = "wxapi_transaction";
    private static final String PREPAY_ID = "wxapi_payresp_prepayid";
    private static final String EXT_DATA = "wxapi_payresp_extdata";

    private final Context context;

    WXApiImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean registerApp(String appId) {
        WXAPIFactory.registered(appId);
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!(req instanceof PayReq)) {
            return false;
        }
        PayReq pay = (PayReq) req;
        // No WeChat client is reached here: the answer is the errCode set through WXAPIFactory,
        // sent at once to the app's own entry activity, while the SDK hands the order to WeChat
        // and the answer comes only after the user acts there.
        int errCode = WXAPIFactory.payResult();
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
        intent.putExtra(TYPE, ConstantsAPI.COMMAND_PAY_BY_WX);
        intent.putExtra(ERR_CODE, errCode);
        intent.putExtra(ERR_STR, errCode == BaseResp.ErrCode.ERR_OK ? null : "not paid: no WeChat client");
        intent.putExtra(TRANSACTION, pay.transaction);
        intent.putExtra(PREPAY_ID, pay.prepayId);
        intent.putExtra(EXT_DATA, pay.extData);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null
                || intent.getIntExtra(TYPE, 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
            return false;
        }
        PayResp resp = new PayResp();
        resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_COMM);
        resp.errStr = intent.getStringExtra(ERR_STR);
        resp.transaction = intent.getStringExtra(TRANSACTION);
        resp.prepayId = intent.getStringExtra(PREPAY_ID);
        resp.extData = intent.getStringExtra(EXT_DATA);
        handler.onResp(resp);
        return true;
    }
}
