/* Stand-in for sharing to WeChat. */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendMessageToWX {
    public static final String EXTRA_SCENE = "_wxapi_sendmessagetowx_req_scene";

    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
        }

        @Override
        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putInt(EXTRA_SCENE, scene);
            // The SDK writes the whole message, with title and thumbnail; here only its media
            // object is written.
            if (message != null && message.mediaObject != null) {
                message.mediaObject.serialize(b);
            }
        }
    }

    public static class Resp extends BaseResp {
        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
        }
    }
}
