/* Stand-in for WeChat login: the request carries scope and state, the answer code and state. */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * WeChat login request and answer, written to and read from Bundle extras.
 */
public final class SendAuth {
    public static final String EXTRA_SCOPE = "_wxapi_sendauth_req_scope";
    public static final String EXTRA_STATE = "_wxapi_sendauth_req_state";
    public static final String EXTRA_RESP_CODE = "_wxapi_sendauth_resp_token";
    public static final String EXTRA_RESP_STATE = "_wxapi_sendauth_resp_state";

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }

        @Override
        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString(EXTRA_SCOPE, scope);
            b.putString(EXTRA_STATE, state);
        }
    }

    /**
     * Unlike the SDK, this Resp has no url, lang or country fields.
     */
    public static class Resp extends BaseResp {
        public String code;
        public String state;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }

        @Override
        public void fromBundle(Bundle b) {
            super.fromBundle(b);
            code = b.getString(EXTRA_RESP_CODE);
            state = b.getString(EXTRA_RESP_STATE);
        }
    }
}
