/*
 * Turns one incoming IM packet into local records and is called by UpDataChart for each offline
 * message. Packets whose fingerprint is already stored are skipped, and the body is decrypted with
 * the app's DES key. Group senders are split from the group id, and names and icons are looked up
 * in the user table. A chart row is inserted through MyContentProvider, then the conversation row
 * is inserted or updated through MyConverContentProvider. The chatActivity given at construction
 * decides whether the unread count grows.
 */
package com.quavator.foshan.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.R;
import com.quavator.foshan.database.MyContentProvider;
import com.quavator.foshan.database.MyConverContentProvider;
import com.quavator.foshan.ui.ChatActivity;
import com.quavator.foshan.vue.MyPandoraEntryActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * 保存收到的消息：chart 表一行，并新建或更新会话（未读数 +1，正在看这个会话时不加）
 */
public class SaveChat {
    /**
     * Indexed by the notice JSON's type minus one, so type 1 gives [通知] and type 6 gives [策划讨论].
     */
    private static final String[] NOTICE_TEXT = {"[通知]", "[会议]", "[任务]", "[素材]", "[稿件]", "[策划讨论]"};
    /**
     * Application context, so holding it keeps no activity alive.
     */
    private final Context context = MyApplication.getInstance();
    /**
     * The chat screen now shown, or null; when null, every message counts as unread.
     */
    private final ChatActivity chatActivity;

    public SaveChat(MyPandoraEntryActivity vueGUI, ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    /**
     * @param from 单聊为对方 uid，群聊为 "群id_发送人uid"
     */
    public void insertChat(String fp, String from, String dataContent, int typeu) {
        SQLiteDatabase db = MyApplication.getDatabaseHelper().getWritableDatabase();
        // msgIdtf holds the packet fingerprint; a matching row means the message was saved before,
        // and the method returns without writing anything.
        Cursor cursor = db.rawQuery("select id from chart where msgIdtf = ?", new String[]{fp});
        boolean stored = cursor.moveToFirst();
        cursor.close();
        if (stored) {
            return;
        }
        String content;
        try {
            // If decryption fails (wrong key, bad Base64 or plain text), the content is stored as
            // received.
            content = DesUtil.decrypt(dataContent, context.getString(R.string.des_code));
        } catch (Exception e) {
            e.printStackTrace();
            content = dataContent;
        }
        // The tens digit of typeu marks the chat kind: 21 gives group (2), while 11 or 1 gives
        // single (1); any tens digit other than 2 counts as single.
        int isGroup = typeu / 10 == 2 ? 2 : 1;
        String conversationId = from;
        String senderId = from;
        // Splits at the first underscore, so "g7_u42" gives conversation g7 and sender u42; a
        // group from value without "_" is used as both ids.
        if (isGroup == 2 && from.contains("_")) {
            conversationId = from.substring(0, from.indexOf('_'));
            senderId = from.substring(from.indexOf('_') + 1);
        }
        // findUser falls back to the id as the name, so an unknown sender still gets a row.
        String[] sender = findUser(db, 1, senderId);
        // In a single chat, the conversation partner is the sender.
        String[] conver = isGroup == 2 ? findUser(db, 2, conversationId) : sender;

        SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        long timeDif = sharedPreferences.getLong("timeDif", 0);
        // The stored time is local time shifted by timeDif, added or subtracted per isAdd. For
        // example, local 1,000,000 with timeDif 5,000 and isAdd false gives 995,000.
        long timeTamp = new Date().getTime() + (sharedPreferences.getBoolean("isAdd", true) ? timeDif : -timeDif);

        ContentValues values = new ContentValues();
        values.put("conversationID", conversationId);
        values.put("fromUid", senderId);
        values.put("fromName", sender[0]);
        // In a group the recipient is the group itself; in a single chat it is the signed-in user.
        values.put("toUid", isGroup == 2 ? conversationId : sharedPreferences.getString("uid", ""));
        values.put("toName", isGroup == 2 ? conver[0] : sharedPreferences.getString("nickName", ""));
        values.put("isGroup", isGroup);
        values.put("msgIdtf", fp);
        values.put("timeTamp", timeTamp);
        values.put("msgType", typeu);
        values.put("msgState", 0);
        values.put("isRead", 0);
        values.put("isSend", 1);
        values.put("sendUserIcon", sender[1]);
        // The units digit of typeu selects the content kind: 2 image, 3 voice, 4 video, 5 file, 6
        // notice, 7 location (see preview).
        int kind = typeu % 10;
        if (kind >= 2 && kind <= 5) {//图片、语音、视频、文件: {url, fileName, size, idtf}，或者只有 url
            String url = content;
            // The default name is the text after the last '/', so "x/y/b.jpg" gives "b.jpg"; it is
            // kept when the body is a bare URL or the JSON lacks fileName.
            String fileName = content.substring(content.lastIndexOf('/') + 1);
            String size = null;
            try {
                // A body that is not JSON throws here and leaves the bare-URL defaults set above.
                JSONObject file = new JSONObject(content);
                url = file.optString("url");
                fileName = file.optString("fileName", fileName);
                size = file.optString("size", null);
            } catch (JSONException e) {
                //只有 url
            }
            values.put("msgContent", url);
            values.put("fileName", fileName);
            // Voice keeps the raw size value. Other kinds get readable text from sizeText, so
            // "2048" becomes "2.0k". A missing size stays null.
            values.put("fileTime", kind == 3 || size == null ? size : sizeText(size));
        } else {
            values.put("msgContent", content);
            values.put("fileTime", "");
        }
        context.getContentResolver().insert(MyContentProvider.CONTENT_URI, values);

        ContentValues valuesConver = new ContentValues();
        valuesConver.put("fid", conversationId);
        valuesConver.put("nickName", conver[0]);
        valuesConver.put("timeTamp", timeTamp);
        valuesConver.put("content", preview(kind, content));
        valuesConver.put("typeu", typeu);
        valuesConver.put("userIcon", conver[1]);
        valuesConver.put("priority", 0);
        valuesConver.put("isG", isGroup);
        valuesConver.put("topicId", conver[2]);
        // The unread count does not grow when chatActivity shows this very conversation, which
        // needs both the same id and the same group or single kind.
        boolean showing = chatActivity != null && conversationId.equals(chatActivity.friendId)
                && chatActivity.isGroup == isGroup;
        // Both isG and fid must match, so a group and a single chat with the same id stay separate
        // rows.
        Cursor converCursor = db.rawQuery("select id,num from conversation where isG = ? and fid = ?",
                new String[]{String.valueOf(isGroup), conversationId});
        if (converCursor.moveToNext()) {
            valuesConver.put("num", converCursor.getInt(1) + (showing ? 0 : 1));
            // Adds to the stored unread count and passes the row id as the selection argument of
            // update.
            context.getContentResolver().update(MyConverContentProvider.CONTENT_URI, valuesConver, converCursor.getString(0), null);
        } else {
            // A new conversation starts with 1 unread, or 0 when it is on screen.
            valuesConver.put("num", showing ? 0 : 1);
            context.getContentResolver().insert(MyConverContentProvider.CONTENT_URI, valuesConver);
        }
        converCursor.close();
    }

    //{nickName, userIcon, topicId}，本地没有时名字用 id
    private String[] findUser(SQLiteDatabase db, int isGroup, String uid) {
        // Defaults are name = id, an empty icon and topicId "0"; the first matching row replaces
        // all three.
        String[] user = {uid, "", "0"};
        Cursor cursor = db.rawQuery("select nickName,userIcon,topicId from user where isGroup = ? and uid = ?",
                new String[]{String.valueOf(isGroup), uid});
        if (cursor.moveToFirst()) {
            user = new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)};
        }
        cursor.close();
        return user;
    }

    //会话列表里的预览文字，同 SendMessageUtil
    private String preview(int kind, String content) {
        switch (kind) {
            case 2:
                return "[图片]";
            case 3:
                return "[语音]";
            case 4:
                return "[视频]";
            case 5:
                return "[文件]";
            case 6:
                try {
                    int type = new JSONObject(content).getInt("type");
                    // A notice type outside 1..6, or JSON with no type, falls back to the first
                    // label.
                    return type >= 1 && type <= NOTICE_TEXT.length ? NOTICE_TEXT[type - 1] : NOTICE_TEXT[0];
                } catch (JSONException e) {
                    return NOTICE_TEXT[0];
                }
            case 7:
                return "[位置]";
            default:
                // Text, and any kind not listed above, is previewed as the decrypted content
                // itself.
                return content;
        }
    }

    //文件大小文字，同 SendMessageUtil
    private String sizeText(String time) {
        try {
            long size = Long.parseLong(time);
            // Thresholds use whole KB. Over 1024 KB gives MB with one decimal, so 3,145,728 gives
            // "3.0M". Over 1024 bytes gives k; anything else gives bytes, so 800 gives "800B".
            // Sizes of exactly 1024 KB (1,048,576 to 1,049,599 bytes) match neither branch and
            // show as bytes.
            if (size / 1024 > 1024) {
                return Math.round(size * 10.0 / 1024 / 1024) / 10.0 + "M";
            } else if (size / 1024 < 1024 && size > 1024) {
                return Math.round(size * 10.0 / 1024) / 10.0 + "k";
            }
            return size + "B";
        } catch (NumberFormatException e) {
            // Text that is not a number is returned unchanged.
            return time;
        }
    }
}
