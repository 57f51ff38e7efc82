package com.quavator.foshan.volley;

import com.quavator.foshan.util.ThreadManager;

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
     * 下载 url 到 dir/fileName（在后台线程）；文件已存在时直接回调 onFileIsExit，失败时不留下半个文件
     */
    public void httpDown(final String url, final String dir, final String fileName, final OnDownloadListener listener) {
        final File file = new File(dir, fileName);
        if (file.exists()) {
            listener.onFileIsExit(file.getPath());
            return;
        }
        ThreadManager.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                File temp = new File(dir, fileName + ".part");
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                    new File(dir).mkdirs();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(temp);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    out.close();
                    if (!temp.renameTo(file)) {
                        throw new IOException("rename failed: " + file);
                    }
                } catch (Exception e) {
                    temp.delete();
                    listener.onDownloadFailed(e);
                    return;
                }
                listener.onDownloadSuccess(file);
            }
        });
    }
}
