/*
 * Uploads a list of photo byte arrays one at a time through SocialUploader, collecting the
 * returned URLs in order. upload() posts UploadTask to a main-looper Handler. Each successful
 * callback reposts the task for the next photo, and after the last one the listener receives the
 * URL list. A failure callback reports an error and stops the chain.
 */
package com.obnovan.mouse.im.controller;

import android.content.Context;
import android.os.Handler;

import com.activeandroid.util.Log;
import com.dorrevex.social.IAnSocialCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploader {
    private String accessToken;
    private Context context;
    private List<byte[]> photos;
    /**
     * Index of the next photo to send. The task advances it before the upload result arrives.
     */
    private int nextIndex = 0;
    private List<String> urls;
    private Handler handler;
    private UploadTask uploadTask;
    private UploadListener listener;
    
    public PhotoUploader(Context ctx, String aToken,
            List<byte[]> dataList, UploadListener res) {
        photos = dataList;
        accessToken = aToken;
        context = ctx;
        listener = res;
        nextIndex = 0;
        // Bound to the main looper, so every UploadTask run executes on the UI thread.
        handler = new Handler(context.getMainLooper());
        urls = new ArrayList<String>();
        uploadTask = new UploadTask();
        Log.e("PhotoUploader.dataList.size", (dataList == null ? 0 : dataList.size()) + "");
    }
    
    public void upload() {
        if (photos != null && photos.size() > 0) {
            
            // A null or empty list skips uploading and completes at once with an empty URL list.
            handler.post(uploadTask);
        } else {
            if (listener != null) {
                listener.onComplete(urls);
            }
        }
    }
    
    // Uploads one photo per run and reposts itself until all photos are uploaded.
    private class UploadTask implements Runnable {
        private UploadTask self = this;
        @Override
        public void run() {
            // The post-increment sends the current photo. With three photos, the first run sends
            // index 0 and leaves nextIndex at 1.
            SocialUploader.uploadPhoto(context, accessToken, photos.get(nextIndex++), new IAnSocialCallback() {
                
                @Override
                public void onSuccess(JSONObject data) {
                    try {
                        String url = data.getJSONObject("response").getJSONObject("photo").getString("url");
                        urls.add(url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // After this error the code still falls through to the repost check, so
                        // onComplete may follow with fewer URLs than photos.
                        if (listener != null) {
                            listener.onError(e.getMessage());
                        }
                    }
                    
                    // After the third of three photos, nextIndex is 3 and 3 < 3 is false, so
                    // onComplete fires.
                    if (nextIndex < photos.size()) {
                        handler.post(self);
                    } else {
                        if (listener != null) {
                            listener.onComplete(urls);
                        }
                    }
                }
                
                @Override
                public void onFailure(JSONObject error) {
                    // No repost happens here, so the remaining photos are not sent and onComplete
                    // is never called.
                    if (listener != null) {
                        listener.onError(error.toString());
                    }
                }
            });
        }
    }
    

    public interface UploadListener {
        void onComplete(List<String> urls);
        void onError(String error);
    }

}
