/*
 * Opens a local file in another app. It derives a MIME type from the extension, wraps the file in
 * a FileProvider URI and grants read access. It shows a toast instead when the file lies outside
 * the provider's paths or when no app accepts the intent.
 */
package com.quavator.foshan.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileUtils {
    //用能处理该类型的应用打开文件
    public static void openFile(String path, Context context) {
        File file = new File(path);
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            Uri uri = FileProvider.getUriForFile(context, "com.quavator.foshan.fileprovider", file);
            intent.setDataAndType(uri, type == null ? "*/*" : type);
        } catch (IllegalArgumentException e) {//不在共享目录中
            MyToast.toast(context, "无法打开该文件");
            return;
        }
        // NEW_TASK is needed because the context may not be an activity, for example when a
        // download listener calls this.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            MyToast.toast(context, "没有可以打开该文件的应用");
        } else {
            context.startActivity(intent);
        }
    }
}
