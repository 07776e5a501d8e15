/* Stand-in for a WeChat message; mediaObject is what is shared. */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {
    public interface IMediaObject {
        void serialize(Bundle b);
    }

    public IMediaObject mediaObject;
}
