/* Stand-in for a request to WeChat; toBundle writes it as intent extras. */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle b) {
        b.putInt(ConstantsAPI.EXTRA_COMMAND_TYPE, getType());
        b.putString(ConstantsAPI.EXTRA_TRANSACTION, transaction);
    }
}
