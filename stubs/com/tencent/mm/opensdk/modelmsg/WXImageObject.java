/* Stand-in for an image shared to WeChat by path (or FileProvider URI). */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public static final String EXTRA_IMAGE_PATH = "_wximageobject_imagePath";

    public String imagePath;

    public void setImagePath(String path) {
        imagePath = path;
    }

    @Override
    public void serialize(Bundle b) {
        b.putString(EXTRA_IMAGE_PATH, imagePath);
    }
}
