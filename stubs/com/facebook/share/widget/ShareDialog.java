// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog. The share screen is started
// for a result (64207) with the photos' bitmaps in EXTRA_PHOTOS; the answer, through the
// CallbackManager: EXTRA_ERROR_MESSAGE, onError; RESULT_OK, onSuccess with EXTRA_POST_ID; else onCancel.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhotoContent;
import java.util.ArrayList;

public final class ShareDialog {
    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    public static final String ACTION_SHARE = "com.facebook.SHARE", EXTRA_PHOTOS = "photos",
            EXTRA_POST_ID = "post_id", EXTRA_ERROR_MESSAGE = "error_message";

    private final Activity activity;

    public ShareDialog(Activity activity) { this.activity = activity; }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.SHARE_REQUEST_CODE, (resultCode, data) -> {
            Intent in = data != null ? data : new Intent();
            String error = in.getStringExtra(EXTRA_ERROR_MESSAGE);
            if (error != null) callback.onError(new FacebookException(error));
            else if (resultCode == Activity.RESULT_OK) callback.onSuccess(new Sharer.Result(in.getStringExtra(EXTRA_POST_ID)));
            else callback.onCancel();
            return true;
        });
    }

    /**
     * mode is ignored and the content is not checked, so a photo without a bitmap sends null; the
     * SDK validates each photo and picks the dialog by mode.
     */
    public void show(SharePhotoContent content, Mode mode) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        content.getPhotos().forEach(photo -> bitmaps.add(photo.getBitmap()));
        activity.startActivityForResult(new Intent(ACTION_SHARE).putParcelableArrayListExtra(EXTRA_PHOTOS, bitmaps),
                CallbackManagerImpl.SHARE_REQUEST_CODE);
    }
}
