package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

/** Stand-in for a WeChat message; mediaObject is what is shared. */
public class WXMediaMessage {
    public interface IMediaObject {
        void serialize(Bundle b);
    }

    public IMediaObject mediaObject;
}
