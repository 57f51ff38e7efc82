/*
 * Builds a two-part multipart/form-data body by hand, a type field and then the file bytes, and
 * streams it over HttpURLConnection. The response body is returned as text. Network errors, file
 * errors and non-200 statuses all return null, so callers check only for null.
 */
package com.quavator.foshan.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadUtils {
    private static final String UPLOAD_URL = "http://media-server.example:9802/im/file/upload";

    /**
     * multipart 上传文件（type 1图片 2语音 3文件 4视频），返回服务器应答文本，失败返回 null。须在子线程调用。
     */
    public static String uploadFile(int type, String fileName, File file, Context context) {
        // The timestamp makes it unlikely that the boundary occurs inside the file bytes.
        String boundary = "----foshan" + System.currentTimeMillis();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
            // Chunked mode streams the file without holding it all in memory to compute a
            // Content-Length.
            conn.setChunkedStreamingMode(8192);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            // Each part is --boundary, its headers, a blank line, then the value; the file bytes
            // follow directly and are closed by the CRLF and --boundary-- written after them.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n" + type + "\r\n"
                    + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            try (InputStream in = new FileInputStream(file)) {
                copy(in, out);
            }
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            // getResponseCode completes the request; any status but 200 returns null without
            // reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                copy(in, body);
            }
            return body.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Stops at -1 (end of stream); with a non-empty buffer, read never returns 0.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
