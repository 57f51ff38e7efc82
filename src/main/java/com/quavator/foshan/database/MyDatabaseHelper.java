/*
 * Opens version 1 of foshan.db and, on first use, creates three tables: chart for messages,
 * conversation for conversation rows and user for users and groups. Other code reads and writes
 * them both directly and through the two content providers.
 */
package com.quavator.foshan.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地消息库：chart（消息）、conversation（会话）、user（好友和群）
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {

    public MyDatabaseHelper(Context context) {
        super(context, "foshan.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file does not exist yet, so editing these
        // statements changes nothing on a device that already has the database.
        db.execSQL("create table chart (id integer primary key autoincrement, conversationID integer, fromUid integer,"
                + " fromName text, toUid integer, toName text, isGroup integer, msgIdtf text, timeTamp integer,"
                + " msgType integer, msgState integer, isRead integer, isSend integer, msgContent text,"
                + " sendUserIcon text, fileTime text, fileName text, videoBit text)");
        db.execSQL("create table conversation (id integer primary key autoincrement, fid integer, nickName text,"
                + " timeTamp integer, content text, typeu integer, userIcon text, priority integer, isG integer,"
                + " topicId integer, num integer)");
        // user has no primary key or unique constraint, so the same uid can be stored more than
        // once.
        db.execSQL("create table user (uid integer, userName text, nickName text, tel text, userIcon text,"
                + " longitude text, latitude text, depId integer, depName text, isGroup integer, topicId integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
