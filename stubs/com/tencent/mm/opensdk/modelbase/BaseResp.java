/* Stand-in for WeChat's answer; fromBundle reads it from intent extras. */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;

/**
 * WeChat's answer: error code, text and transaction, which fromBundle reads back from intent
 * extras.
 */
public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
        int ERR_BAN = -6;
    }

    public int errCode;
    public String errStr;
    public String transaction;

    public abstract int getType();

    public void fromBundle(Bundle b) {
        errCode = b.getInt(ConstantsAPI.EXTRA_ERR_CODE);
        errStr = b.getString(ConstantsAPI.EXTRA_ERR_STR);
        transaction = b.getString(ConstantsAPI.EXTRA_RESP_TRANSACTION);
    }
}
