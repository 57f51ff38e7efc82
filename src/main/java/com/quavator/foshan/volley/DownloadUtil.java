/*
 * A lazily created singleton downloads one URL into a file, synchronously on the calling thread.
 * It writes to fileName.part and renames that file only after the copy succeeds, so the final name
 * only ever belongs to a finished download. Each call ends in exactly one listener callback.
 */
package com.quavator.foshan.volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtil {
    private static DownloadUtil instance;

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloadFailed(Exception e);

        void onFileIsExit(String path);
    }

    public static synchronized DownloadUtil get() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    /**
     * 下载 url 到 dir/fileName（在调用者的线程，须在子线程调用）；文件已存在时直接回调 onFileIsExit，失败时不留下半个文件
     */
    public void httpDown(String url, String dir, String fileName, OnDownloadListener listener) {
        File file = new File(dir, fileName);
        // An existing file counts as complete; partial data lives only under the .part name, so it
        // never matches here.
        if (file.exists()) {
            listener.onFileIsExit(file.getPath());
            return;
        }
        File temp = new File(dir, fileName + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any non-200 status takes the failure path, including redirects that
                // HttpURLConnection does not follow, such as ones that switch protocol.
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // The result of mkdirs is ignored; a folder that cannot be created shows up as an
            // exception from FileOutputStream.
            new File(dir).mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            if (!temp.renameTo(file)) {
                throw new IOException("rename failed: " + file);
            }
        } catch (Exception e) {
            // Catches every exception, removes any partial .part file and reports once; the
            // finally block still disconnects.
            temp.delete();
            listener.onDownloadFailed(e);
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        listener.onDownloadSuccess(file);
    }
}
