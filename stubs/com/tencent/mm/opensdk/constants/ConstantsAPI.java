/* Stand-in for the WeChat SDK's command types, plus the extra names the stand-in uses. */
package com.tencent.mm.opensdk.constants;

/**
 * WeChat SDK command numbers, plus the intent-extra keys this stub uses for requests and answers.
 */
public final class ConstantsAPI {
    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_SENDMESSAGE_TO_WX = 2;
    public static final int COMMAND_PAY_BY_WX = 5;

    public static final String WX_PACKAGE = "com.tencent.mm";
    public static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
    public static final String EXTRA_APP_ID = "_wxapi_appid";
    public static final String EXTRA_APP_PACKAGE = "_mmessage_appPackage";
    public static final String EXTRA_TRANSACTION = "_wxapi_basereq_transaction";
    public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    public static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
    public static final String EXTRA_RESP_TRANSACTION = "_wxapi_baseresp_transaction";
}
