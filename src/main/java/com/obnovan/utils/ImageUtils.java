/*
 * Image helpers for camera and gallery results. One builds a temp photo file named after the app,
 * placed on external storage when it is mounted and in app files otherwise. Another picks the
 * media-store images URI for the storage state, and getImagePath resolves a picked image to a file
 * path.
 */
package com.obnovan.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import com.obnovan.mouse.R;

import java.io.File;

public class ImageUtils {

    /**
     * 存储拍照图片的文件路径
     */
    public static File getTempPhotoFile(Context context) {
        File photoFile;
        String fileName = context.getString(R.string.app_name) + "temp_photo.png";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = Environment.getExternalStorageDirectory();
            photoFile = new File(dir, fileName);
        } else {
            photoFile = new File(context.getFilesDir(), fileName);
        }
        return photoFile;
    }
    
    /** 返回 得到图片的Uri **/
    public static Uri getImageUri() {
        String status = Environment.getExternalStorageState();
        if (!status.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) { // 判断sdcard是否挂载
            return Media.INTERNAL_CONTENT_URI;
        }
        return Media.EXTERNAL_CONTENT_URI;
    }
    
	@TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getImagePath(Context context, Intent data) {
		String imagePath = null;
		if (data != null && data.getData() != null) {
			Uri uri = data.getData();
			String[] proj = { MediaStore.Images.Media.DATA };
			// First attempt: read the data column straight from the returned URI.
			Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					imagePath = cursor.getString(0);
				}
				cursor.close();
			}
			
			if (imagePath == null && uri != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					try {
						if (uri == null) {
							imagePath = uri.getPath();
						} else {
							// Fallback: the document id is split on ':' and its second part is
							// used as the _id in the images table. A non-document URI, or an id
							// with no colon, throws and is caught, leaving the path null.
							String docId = DocumentsContract.getDocumentId(data.getData()).split(":")[1];
							String selectImage[] = { MediaColumns.DATA };
							Uri uri1 = getImageUri();
							Cursor cursorImage = context.getContentResolver().query(uri1, selectImage, "_id=?", new String[] { docId }, null);
							if (null != cursorImage) {
								int column_index = cursorImage.getColumnIndexOrThrow(MediaColumns.DATA);
								if (cursorImage.moveToFirst()) {
									imagePath = cursorImage.getString(column_index);
								}
								cursorImage.close();
							} else {
								imagePath = uri.getPath();
							}
						}
					} catch (Exception e) {
						Log.e("Failed to get image", e.getMessage());
					}
				}
			}
		} 
        return imagePath;
    }
}
