/*
 * Stand-in for the WeChat SDK's factory. sendReq starts WeChat (com.tencent.mm) with the request as
 * extras (names in ConstantsAPI, SendAuth, PayReq ...); handleIntent reads WeChat's answer back.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

public final class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    private static final class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        private PackageInfo wechat() {
            try {
                return context.getPackageManager().getPackageInfo(ConstantsAPI.WX_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        /**
         * Only stores the id; the SDK also announces the app to WeChat.
         */
        public boolean registerApp(String appId) {
            this.appId = appId;
            return isWXAppInstalled();
        }

        public boolean isWXAppInstalled() {
            return wechat() != null;
        }

        @SuppressWarnings("deprecation")
        public int getWXAppSupportAPI() {
            PackageInfo info = wechat();
            return info == null ? 0 : info.versionCode;
        }

        public boolean sendReq(BaseReq req) {
            // Unlike the SDK, no checkArgs call is made, so a malformed request still goes to
            // WeChat.
            if (req == null || !isWXAppInstalled()) {
                return false;
            }
            Bundle extras = new Bundle();
            req.toBundle(extras);
            extras.putString(ConstantsAPI.EXTRA_APP_ID, appId);
            extras.putString(ConstantsAPI.EXTRA_APP_PACKAGE, context.getPackageName());
            Intent intent = new Intent().setPackage(ConstantsAPI.WX_PACKAGE)
                    .setClassName(ConstantsAPI.WX_PACKAGE, "com.tencent.mm.plugin.base.stub.WXEntryActivity")
                    .putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        /** True only for an intent with WeChat's answer (command type and errCode extras). */
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle b = intent == null ? null : intent.getExtras();
            if (b == null || !b.containsKey(ConstantsAPI.EXTRA_COMMAND_TYPE) || !b.containsKey(ConstantsAPI.EXTRA_ERR_CODE)) {
                return false;
            }
            int type = b.getInt(ConstantsAPI.EXTRA_COMMAND_TYPE);
            BaseResp resp = type == ConstantsAPI.COMMAND_SENDAUTH ? new SendAuth.Resp()
                    : type == ConstantsAPI.COMMAND_PAY_BY_WX ? new PayResp()
                    : type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX ? new SendMessageToWX.Resp() : null;
            if (resp == null) {
                return false;
            }
            resp.fromBundle(b);
            handler.onResp(resp);
            return true;
        }
    }
}
