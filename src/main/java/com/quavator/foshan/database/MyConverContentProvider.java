/*
 * Same insert and update behavior as MyContentProvider, applied to the conversation table keyed by
 * id and notifying on this class's own URI.
 */
package com.quavator.foshan.database;

import android.net.Uri;

/**
 * conversation 表的 provider。update 的 selection 就是会话行的 id。
 */
public class MyConverContentProvider extends MyContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.quavator.foshan.database.MyConverContentProvider/conversation");

    public MyConverContentProvider() {
        super("conversation", "id", CONTENT_URI);
    }
}
