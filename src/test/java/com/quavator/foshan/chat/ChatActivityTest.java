/*
 * Drives ChatActivity under Robolectric as signed-in user 1001, chatting with 1002 or with group
 * 2001. Each test seeds the chart table with insert and opens the activity with open. It then lays
 * out the message list through rv so rows bind, and checks bound row views, stored rows read back
 * with column, count and state, and what an ImPeer for 1002 receives. Outgoing media are driven by
 * clicking an item in the more panel, taking the intent that click started with next, and handing
 * it back through receiveResult with the result code and extras the chat reacts to. Every test
 * calls signIn before opening the chat, and tests that expect traffic open the peer before the
 * chat.
 */
package com.quavator.foshan.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.lzy.imagepicker.bean.ImageItem;
import com.quavator.foshan.AppTestBase;
import com.quavator.foshan.ImPeer;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.MyView.MyButton;
import com.quavator.foshan.R;
import com.quavator.foshan.ui.ChatActivity;
import com.quavator.foshan.util.ThreadManager;
import com.quavator.foshan.vue.SDKWebViewActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import net.openmob.mobileimsdk.android.conf.ConfigEntity;
import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ChatActivityTest extends AppTestBase {
    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * setup() runs create, start and resume, so the activity has read every extra before this
     * returns. friendIcon is always empty, and msgIdtf may be null when no message should be
     * scrolled to.
     */
    private ChatActivity open(String id, String name, int isGroup, int topicId, String msgIdtf) {
        Intent i = new Intent(app(), ChatActivity.class).putExtra("friendId", id)
                .putExtra("friendName", name).putExtra("friendIcon", "").putExtra("isGroup", isGroup)
                .putExtra("topicId", topicId).putExtra("msgIdtf", msgIdtf);
        return Robolectric.buildActivity(ChatActivity.class, i).setup().get();
    }

    /**
     * A RecyclerView only creates view holders during layout, so without this measure and layout
     * pass findViewHolderForAdapterPosition would return null. ORing a size with EXACTLY gives the
     * same spec as makeMeasureSpec for sizes this small. Callers run it again after a change to
     * the data so that new rows get bound.
     */
    private static XRecyclerView rv(ChatActivity a) {
        XRecyclerView rv = a.findViewById(R.id.chat_recyclerview);
        rv.measure(1080 | View.MeasureSpec.EXACTLY, 1920 | View.MeasureSpec.EXACTLY);
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /**
     * Only rows that fit on the laid-out 1920-pixel screen have holders, so a position off screen
     * makes this throw a NullPointerException.
     */
    private static View row(ChatActivity a, int pos, int id) {
        return rv(a).findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    /**
     * The timestamp is 1000 plus the rows already stored, so each insert sorts after the one
     * before it: the first row gets 1000 and the third gets 1002. isSend 1 rows are tested as
     * received (left side) and isSend 0 rows as sent (right side); msgState 0 is tested as sent
     * and 2 as failed.
     */
    private static void insert(String conv, String fp, int type, int isSend, int state, String content, String from) {
        MyApplication.getDatabaseHelper().getWritableDatabase().execSQL("insert into chart(conversationID, msgIdtf,"
                + " timeTamp, msgType, isSend, msgState, msgContent, fromName) values(?,?,?,?,?,?,?,?)",
                new Object[]{conv, fp, 1000 + count("select * from chart"), type, isSend, state, content, from});
    }

    /**
     * Takes the first match, so it throws if no row carries that identifier yet.
     */
    private static String state(String fp) {
        return column("select msgState from chart where msgIdtf = ?", fp).get(0);
    }

    /**
     * Reads the left-hand (received) bubble, so it only suits rows stored with isSend 1.
     */
    private static String text(ChatActivity a, int pos) {
        return ((TextView) row(a, pos, R.id.left_msg_con)).getText().toString();
    }

    /**
     * Each call consumes the started intent, so consecutive calls return consecutive launches, and
     * a click must come before every call.
     */
    private static Intent next(ChatActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Toasts and row updates posted from background threads only reach the UI once the paused main
     * looper runs its queue.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The more button must be clicked first to show the panel; the item click then passes a null
     * view with the same value as both position and id.
     */
    private static void more(ChatActivity a, int pos) {
        a.findViewById(R.id.chart_more).performClick();
        ((GridView) a.findViewById(R.id.chart_gv)).performItemClick(null, pos, pos);
    }

    /**
     * Overwrites any earlier file of that name in the app's files directory, so tests can reuse
     * names like doc.txt.
     */
    private static File file(String name, String text) throws Exception {
        File f = new File(app().getFilesDir(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void opensNewestTenPullsOlderAndScrollsToRecord() throws Exception {
        signIn(1001);
        for (int i = 0; i < 40; i++) {
            insert("1002", "fp" + i, 11, 1, 0, "m" + i, null);
        }
        MyApplication.getDatabaseHelper().getWritableDatabase()
                .execSQL("insert into conversation(fid, num, isG) values(1002, 5, 1)");
        ChatActivity a = open("1002", "李娜", 1, 0, null);
        XRecyclerView rv = rv(a);
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals("m30", text(a, 0));
        assertEquals("m39", text(a, 9));
        assertEquals("0", column("select num from conversation where fid = '1002'").get(0));

        // A downward drag of 590 pixels that starts at the top of the list fires XRecyclerView's
        // pull-to-refresh, which loads the next ten older rows, so position 0 becomes m20.
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 600, 0));
        rv(a);
        assertEquals(20, rv.getAdapter().getItemCount());
        assertEquals("m20", text(a, 0));

        // When a message identifier is passed, the chat loads far enough back to contain it (all
        // 40 rows here) and scrolls so that fp3 is the first visible row.
        ChatActivity b = open("1002", "李娜", 1, 0, "fp3");
        assertEquals(40, rv(b).getAdapter().getItemCount());
        assertEquals(3, ((LinearLayoutManager) rv(b).getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void sendsTextWithEmoticonsEncryptedAndShowsReceivedIcons() throws Exception {
        signIn(1001);
        try (ImPeer peer = peer(1002)) {
            ChatActivity a = open("1002", "李娜", 1, 0, null);
            EditText et = a.findViewById(R.id.chart_et);
            // Emoticon grid item 1 puts the four characters f001 into the box, covered by one
            // ImageSpan, and on send they are stored as the bracketed name [撇嘴].
            a.findViewById(R.id.chart_biaoqing).performClick();
            ((GridView) a.findViewById(R.id.chart_biaoqing_gv)).performItemClick(null, 1, 1);
            assertEquals("f001", et.getText().toString());
            assertEquals(1, et.getText().getSpans(0, 4, ImageSpan.class).length);
            et.append("你好");
            a.findViewById(R.id.chart_send).performClick();
            String fp = column("select msgIdtf from chart where msgContent = '[撇嘴]你好' and isSend = 0").get(0);
            // A new outgoing row starts in state 1 and only moves to 0 once the send has been
            // confirmed; the failure mark stays hidden once that happens.
            assertEquals("1", state(fp));
            waitFor("sent", () -> "0".equals(state(fp)));
            assertEquals(View.GONE, row(a, 0, R.id.right_send_state).getVisibility());
            Protocal got = peer.receiveData();
            assertEquals("11[撇嘴]你好", got.getTypeu() + got.getDataContent());

            // Text that is only whitespace is rejected with a toast and never stored, so the row
            // count stays at 1.
            et.setText(" ");
            a.findViewById(R.id.chart_send).performClick();
            idle();
            assertEquals("消息不能为空", ShadowToast.getTextOfLatestToast());
            assertEquals(1, count("select * from chart"));

            // In the other direction, [微笑] in received text is shown as f000 with one ImageSpan
            // over it.
            peer.sendText("1001", 11, "hi[微笑]");
            waitFor("received", () -> count("select * from chart") == 2);
            idle();
            Spanned shown = (Spanned) ((TextView) row(a, 1, R.id.left_msg_con)).getText();
            assertEquals("hif000", shown.toString());
            assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
        }
    }

    @Test
    public void sendsPickedPictureAsUploadedUrlThePeerCanFetch() throws Exception {
        signIn(1001);
        try (ImPeer peer = peer(1002)) {
            ChatActivity a = open("1002", "李娜", 1, 0, null);
            File pic = file("pic.jpg", "picture-bytes");
            more(a, 0);
            ImageItem item = new ImageItem();
            item.path = pic.getPath();
            shadowOf(a).receiveResult(next(a), 1004,
                    new Intent().putExtra("extra_result_items", new ArrayList<>(Collections.singletonList(item))));
            Protocal got = peer.receiveData();
            assertEquals(12, got.getTypeu());
            JSONObject json = new JSONObject(got.getDataContent());
            assertEquals("pic.jpg", json.getString("fileName"));
            assertEquals(32, json.getString("idtf").length());
            assertTrue(json.getString("url").startsWith("http://media-server.example:9802/im/file/"));
            try (Scanner in = new Scanner(new URL(json.getString("url")).openStream(), "UTF-8")) {
                assertEquals("picture-bytes", in.useDelimiter("\\A").next());
            }
        }
    }

    /**
     * Returns the same single row for any query: the static path, a duration of 1000 and a size of
     * 2048. Tests set path before each pick, since the chat reads _data, duration and _size from
     * the picked URI.
     */
    public static class Videos extends ContentProvider {
        static String path;

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data", "duration", "_size"});
            c.addRow(new Object[]{path, 1000, 2048});
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void mediaResultsReachTheSendPathAndOnlyMp4VideosAreAccepted() throws Exception {
        signIn(1001);
        // Permissions are granted before the chat opens, so the voice, camera and storage paths do
        // not stop at a permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Videos.class, "chattest");
        try (ImPeer peer = peer(1002)) {
            ChatActivity a = open("1002", "李娜", 1, 0, null);
            Intent picked = new Intent().setData(Uri.parse("content://chattest/video/1"));
            // A picked video whose path does not end in mp4 only produces a toast, and nothing is
            // stored.
            Videos.path = "/sdcard/clip.avi";
            more(a, 1);
            shadowOf(a).receiveResult(next(a), ChatActivity.RESULT_OK, picked);
            idle();
            assertEquals("请选择视频", ShadowToast.getTextOfLatestToast());
            assertEquals(0, count("select * from chart"));

            Videos.path = file("clip.mp4", "video").getPath();
            more(a, 1);
            shadowOf(a).receiveResult(next(a), ChatActivity.RESULT_OK, picked);
            assertEquals(14, peer.receiveData().getTypeu());
            more(a, 2);
            shadowOf(a).receiveResult(next(a), 101, new Intent().putExtra("picPath", file("shot.jpg", "p").getPath()));
            assertEquals(12, peer.receiveData().getTypeu());
            more(a, 2);
            shadowOf(a).receiveResult(next(a), 102, new Intent().putExtra("videoPath", file("shot.mp4", "v").getPath()));
            assertEquals(14, peer.receiveData().getTypeu());
            more(a, 3);
            shadowOf(a).receiveResult(next(a), 103, new Intent().putStringArrayListExtra("filesPath",
                    new ArrayList<>(Collections.singletonList(file("doc.txt", "hello").getPath()))));
            assertEquals(15, peer.receiveData().getTypeu());

            MyButton say = a.findViewById(R.id.chart_say_btn);
            a.findViewById(R.id.chart_yuyin).performClick();
            say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            assertEquals(a.getString(R.string.chat_say_release), say.getText().toString());
            // The button records to a private path. A non-empty file is written there by
            // reflection so that, after 2.5 seconds of hold and a release, a voice message is
            // sent.
            Field path = MyButton.class.getDeclaredField("path");
            path.setAccessible(true);
            Files.write(new File((String) path.get(say)).toPath(), "voice".getBytes("UTF-8"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            say.dispatchTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_UP, 5, 5, 0));
            assertEquals(a.getString(R.string.chat_say_hold), say.getText().toString());
            assertEquals(13, peer.receiveData().getTypeu());
            // Rows in id order: the picked clip's 2048 bytes are shown as 2.0k, the five bytes of
            // hello as 5B, and the voice row held for 2.5 seconds stores 3.
            assertEquals(Arrays.asList("2.0k", "5B", "3"),
                    column("select fileTime from chart where fileName in ('clip.mp4', 'doc.txt') or msgType = 13 order by id"));
        }
    }

    @Test
    public void sendsLocationAsType17WithItsJson() throws Exception {
        signIn(1001);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try (ImPeer peer = peer(1002)) {
            ChatActivity a = open("1002", "李娜", 1, 0, null);
            more(a, 5);
            String json = "{\"title\":\"佛山\",\"path\":\"http://media-server.example:9802/im/map/staticmap?location=1,2\"}";
            shadowOf(a).receiveResult(next(a), 104, new Intent().putExtra("data", json));
            Protocal got = peer.receiveData();
            assertEquals(17 + json, got.getTypeu() + got.getDataContent());
            waitFor("sent", () -> "0".equals(column("select msgState from chart where msgType = 17").get(0)));
        }
    }

    @Test
    public void tappingTheFailedMarkResendsTheMessage() throws Exception {
        signIn(1001);
        try (ImPeer peer = peer(1002)) {
            insert("1002", "fp-failed", 11, 0, 2, "again", "张伟");
            ChatActivity a = open("1002", "李娜", 1, 0, null);
            View mark = row(a, 0, R.id.right_send_state);
            assertEquals(View.VISIBLE, mark.getVisibility());
            mark.performClick();
            Protocal got = peer.receiveData();
            assertEquals("fp-failed again", got.getFp() + " " + got.getDataContent());
            waitFor("sent", () -> "0".equals(state("fp-failed")));
        }
    }

    @Test
    public void failedResendsEndMarkedFailedAndFreeTheirThread() throws Exception {
        signIn(1001);
        insert("1002", "fp-text", 11, 0, 2, "again", "张伟");
        insert("1002", "fp-file", 15, 0, 2, file("doc.txt", "hello").getPath(), "张伟");
        ChatActivity a = open("1002", "李娜", 1, 0, null);
        ConfigEntity.serverIP = "im.invalid"; // the IM send throws
        row(a, 0, R.id.right_send_state).performClick();
        row(a, 1, R.id.right_send_state).performClick();
        waitFor("failed", () -> "2".equals(state("fp-text")) && "2".equals(state("fp-file")));
        server.stop(); // the upload gets no answer
        row(a, 1, R.id.right_send_state).performClick();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadManager.THREAD_POOL_EXECUTOR;
        waitFor("failed, pool idle", () -> "2".equals(state("fp-file")) && pool.getActiveCount() == 0);
        idle();
        assertEquals("发送失败,请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textWithAStrayOpeningBracketIsShownAsSent() throws Exception {
        signIn(1001);
        insert("1002", "fp-in", 11, 1, 0, "好]的[", "李娜");
        insert("1002", "fp-out", 11, 0, 0, "看]这里[", "张伟");
        ChatActivity a = open("1002", "李娜", 1, 0, null);
        assertEquals("好]的[", text(a, 0));
        assertEquals("看]这里[", ((TextView) row(a, 1, R.id.right_msg_con)).getText().toString());
    }

    @Test
    public void groupMorePanelAndNoticeCardOpenTheirPages() throws Exception {
        signIn(1001);
        assertEquals(6, ((GridView) open("1002", "李娜", 1, 0, null).findViewById(R.id.chart_gv)).getCount());
        // Type 26 rows hold notice JSON: type 1 with notice_id 7 is a notice card and type 5 is a
        // draft card. Their details views open noticeDetail with web=1 and the notice_id as n_id.
        insert("2001", "fp-notice", 26, 1, 0,
                "{\"type\":1,\"notice_level\":2,\"notice_name\":\"放假\",\"notice_id\":7}", "李娜");
        insert("2001", "fp-draft-in", 26, 1, 0, "{\"type\":5,\"notice_name\":\"初稿\",\"notice_id\":8}", "李娜");
        insert("2001", "fp-draft-out", 26, 0, 0, "{\"type\":5,\"notice_name\":\"二稿\",\"notice_id\":9}", "张伟");
        ChatActivity a = open("2001", "全体成员", 2, 3001, null);
        assertEquals(12, ((GridView) a.findViewById(R.id.chart_gv)).getCount());
        StringBuilder pages = new StringBuilder();
        for (int i = 6; i < 12; i++) {
            more(a, i);
            Intent web = next(a);
            assertEquals(SDKWebViewActivity.class.getName(), web.getComponent().getClassName());
            pages.append(web.getStringExtra("url")).append(' ');
        }
        assertEquals("notices meetings tasks materials manuscripts talks ", pages.toString());
        row(a, 0, R.id.left_notice_details).performClick();
        assertEquals("noticeDetail?web=1&n_id=7", next(a).getStringExtra("url"));
        assertEquals("初稿", ((TextView) row(a, 1, R.id.left_notice_title)).getText().toString());
        assertEquals("二稿", ((TextView) row(a, 2, R.id.right_notice_title)).getText().toString());
        row(a, 1, R.id.left_notice_details).performClick();
        assertEquals("noticeDetail?web=1&n_id=8", next(a).getStringExtra("url"));
        row(a, 2, R.id.right_notice_details).performClick();
        assertEquals("noticeDetail?web=1&n_id=9", next(a).getStringExtra("url"));
    }
}
