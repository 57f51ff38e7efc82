/*
 * Robolectric tests that drive sign-in and IM messaging end to end, using the server, peers and
 * query helpers inherited from AppTestBase. Each test first launches or signs in the entry page.
 * It then acts through Helper calls, ImPeer senders or the content providers. Results are checked
 * in the userInfo preferences, the local user, chart and conversation tables, the entry activity's
 * static friend and group maps, and the last JavaScript sent to the page. Sign-in and delivery
 * finish asynchronously, so tests wait on these visible effects rather than on return values. A
 * @Before step detaches chat screens from the IM listeners so that tests stay independent.
 */
package com.quavator.foshan.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.quavator.foshan.AppTestBase;
import com.quavator.foshan.IMImpl.IMClientManager;
import com.quavator.foshan.ImPeer;
import com.quavator.foshan.R;
import com.quavator.foshan.database.MyContentProvider;
import com.quavator.foshan.database.MyConverContentProvider;
import com.quavator.foshan.ui.ChatActivity;
import com.quavator.foshan.util.ImLogin;
import com.quavator.foshan.vue.Helper;
import com.quavator.foshan.vue.MyPandoraEntryActivity;

import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SignInAndMessagingTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test and clears the chat screen on the IM manager's transfer, event and
     * QoS listeners. A chat screen built by an earlier test therefore cannot receive this test's
     * messages or change its rows.
     */
    @Before
    public void noChatScreenYet() {
        IMClientManager im = IMClientManager.getInstance(app);
        im.getTransDataListener().setChartGUI(null);
        im.getBaseEventListener().setChartGUI(null);
        im.getMessageQoSListener().setChartGUI(null);
    }

    @Test
    public void signInSavesUserFriendsGroupsAndEmptiesOtherUsersChats() throws Exception {
        MyPandoraEntryActivity page = launch();
        // A different uid is stored, and a chart row is inserted, before user 1001 signs in. The
        // final count of zero proves that signing in as a new user empties the previous user's
        // chats.
        prefs().edit().putString("uid", "1003").commit();
        app.getContentResolver().insert(MyContentProvider.CONTENT_URI, chartRow("old-fp"));
        JSONObject json = new JSONObject(loginJson(1001, token(1001)));
        // The server time is put 60000 ms ahead of the device clock. The stored timeDif should
        // then be just under 60000, and the lower bound of 50000 allows up to 10 s to pass during
        // sign-in.
        json.getJSONObject("result").put("time", System.currentTimeMillis() + 60000);
        new Helper().login(page, json.toString());
        // The IM sign-in result reaches the page only as the getNetConnect call, so the test waits
        // for that script. It then waits for the user table to hold three friend rows (isGroup 1)
        // and two group rows (isGroup 2).
        waitFor("IM sign-in", () -> "getNetConnect('true')".equals(lastJs(page)));
        waitFor("friends and groups", () -> count("select * from user where isGroup = 1") == 3
                && count("select * from user where isGroup = 2") == 2);

        SharedPreferences p = prefs();
        assertEquals("1001", p.getString("uid", null));
        assertEquals("token-1001", p.getString("token", null));
        assertEquals("session-1001", p.getString("JSESSIONID", null));
        assertTrue(p.getBoolean("isAdd", false));
        long dif = p.getLong("timeDif", 0);
        assertTrue("timeDif " + dif, dif > 50000 && dif <= 60000);
        assertEquals(new HashSet<>(asList("全体成员", "新闻小组")),
                new HashSet<>(column("select nickName from user where isGroup = 2")));
        assertEquals("李娜", MyPandoraEntryActivity.friendsMap.get(1002).getString("nickName"));
        assertEquals("新闻小组", MyPandoraEntryActivity.groupsMap.get(2002).getString("groupName"));
        assertEquals(0, count("select * from chart"));
    }

    @Test
    public void wrongTokenTellsPageNoConnection() throws Exception {
        MyPandoraEntryActivity page = launch();
        new Helper().login(page, loginJson(1001, "token-wrong"));
        waitFor("IM refusal", () -> "getNetConnect('false')".equals(lastJs(page)));
    }

    @Test
    public void receivedMessagesStoredAndOpenChatShowsThemWithoutCount() throws Exception {
        MyPandoraEntryActivity page = signIn(1001);
        try (ImPeer peer = peer(1002)) {
            // One text goes to user 1001 and one file JSON goes to group 2002. The stored rows
            // should show isGroup 1 and 2 and isSend 1 for both, because both were received.
            peer.sendText("1001", 11, "你好");
            peer.sendText("2002", 22, "{\"url\":\"http://media-server.example:9802/im/file/1/a.png\","
                    + "\"fileName\":\"a.png\",\"size\":\"2048\",\"idtf\":\"x\"}");
            waitFor("two messages", () -> count("select * from chart") == 2);
            // For the file message only the url is kept as content. The size "2048" becomes
            // fileTime "2.0k", since 2048 / 1024 = 2.0. The conversation row shows a placeholder
            // label instead of the JSON, and num counts one unread message for each conversation.
            assertEquals(asList("1002|李娜|1|1|你好|", "2002|李娜|2|1|http://media-server.example:9802/im/file/1/a.png|2.0k"),
                    column("select conversationID||'|'||fromName||'|'||isGroup||'|'||isSend||'|'||msgContent||'|'||fileTime"
                            + " from chart order by msgType"));
            assertEquals(asList("1002|1|你好|1", "2002|2|[图片]|1"),
                    column("select fid||'|'||isG||'|'||content||'|'||num from conversation order by isG"));

            // Once the chat for 1002 is open, a new message must appear in its list, giving two
            // items including the earlier one. The conversation's unread num must also drop to 0,
            // because the user is looking at the chat.
            ChatActivity chat = openChat(page, 1002, "李娜", 1, 0);
            peer.sendText("1001", 11, "在吗");
            waitFor("chat shows both", () -> ((RecyclerView) chat.findViewById(R.id.chat_recyclerview))
                    .getAdapter().getItemCount() == 2);
            assertEquals(asList("0"), column("select num from conversation where isG = 1"));
        }
    }

    @Test
    public void offlineMessagesArriveThroughLoadOkAndDuplicateIsNotStored() throws Exception {
        String fp;
        try (ImPeer peer = peer(1002)) {
            // These messages are sent while 1001 is offline, so the server queues them under
            // "offline" → "1001". The first message's fingerprint is kept so the test can resend
            // it later as a duplicate.
            fp = peer.sendText("1001", 11, "离线你好");
            peer.sendText("2002", 21, "群里离线");
            waitFor("queued", () -> server.data().getAsJsonObject("offline").has("1001")
                    && server.data().getAsJsonObject("offline").getAsJsonArray("1001").size() == 2);
            MyPandoraEntryActivity page = signIn(1001);
            // loadOk is what fetches the queued messages. After the fetch the server's offline
            // entry for 1001 must be gone.
            new Helper().loadOk(page);
            waitFor("offline messages", () -> count("select * from chart") == 2);
            assertFalse(server.data().getAsJsonObject("offline").has("1001"));
            assertEquals(asList("1002|李娜|离线你好", "2002|李娜|群里离线"),
                    column("select conversationID||'|'||fromName||'|'||msgContent from chart order by msgType"));

            // The same fingerprint is resent, then a marker message follows. Waiting for the
            // marker gives the duplicate time to be handled first. One chart row per fingerprint,
            // and num 2 (the offline text plus the marker), show that the duplicate was neither
            // stored nor counted.
            peer.send(fp, "1001", 11, "离线你好");
            peer.sendText("1001", 11, "标记");
            waitFor("marker", () -> count("select * from chart where msgContent = '标记'") == 1);
            assertEquals(1, count("select * from chart where msgIdtf = ?", fp));
            assertEquals(asList("2"), column("select num from conversation where isG = 1"));
        }
    }

    @Test
    public void unackedMessageEndsFailed() throws Exception {
        MyPandoraEntryActivity page = signIn(1001);
        ChatActivity chat = openChat(page, 1002, "李娜", 1, 0);
        // With the server stopped, the sent message gets no acknowledgement. Its msgState is
        // expected to move from 0 to 2, the same value the provider test writes as its failed
        // state.
        server.stop();
        ((EditText) chat.findViewById(R.id.chart_et)).setText("有人吗");
        chat.findViewById(R.id.chart_send).performClick();
        waitFor("sent", () -> asList("0").equals(column("select msgState from chart where isSend = 0")));
        waitFor("lost", () -> asList("2").equals(column("select msgState from chart where isSend = 0")));
    }

    @Test
    public void signInElsewhereSendsUserBackToLogin() throws Exception {
        MyPandoraEntryActivity page = signIn(1001);
        ChatActivity chat = openChat(page, 2002, "新闻小组", 2, 3002);
        // Opening a second peer as 1001 signs the same user in elsewhere. The page must receive
        // goBackToLogin(), the session id must be removed, isDes must be set, and the open chat
        // must close while the entry page stays.
        try (ImPeer other = peer(1001)) {
            waitFor("back to login", () -> "goBackToLogin()".equals(lastJs(page)));
        }
        assertNull(prefs().getString("JSESSIONID", null));
        assertTrue(prefs().getBoolean("isDes", false));
        assertTrue(chat.isFinishing());
        assertFalse(page.isFinishing());
    }

    @Test
    public void signInElsewhereWithoutTheEntryScreenClearsTheSession() throws Exception {
        // This test has no entry screen: the static context and the event listener's page
        // reference are both null. The stored uid, token and session let ImLogin sign in from
        // preferences alone.
        prefs().edit().putString("uid", "1001").putString("token", token(1001)).putString("JSESSIONID", "s").commit();
        MyPandoraEntryActivity.context = null;
        IMClientManager.getInstance(app).getBaseEventListener().setVueGUI(null);
        // A one-element array lets the lambda write the result. The start value 99 differs from
        // the success code 0, so the wait passes only after the observer has run.
        int[] login = {99};
        IMClientManager.getInstance(app).getBaseEventListener().setLoginOkForLaunchObserver((o, code) -> login[0] = (Integer) code);
        new ImLogin(app).doLogin();
        waitFor("signed in", () -> login[0] == 0);
        try (ImPeer other = peer(1001)) {
            waitFor("session cleared", () -> prefs().getString("JSESSIONID", null) == null);
        }
        assertTrue(prefs().getBoolean("isDes", false));
    }

    @Test
    public void providersUpdateOnlyTheKeyedRow() {
        // Covers both providers' update contracts, where the selection string is the key of the
        // single row to change.
        ContentResolver r = app.getContentResolver();
        r.insert(MyContentProvider.CONTENT_URI, chartRow("fp'1"));
        r.insert(MyContentProvider.CONTENT_URI, chartRow("fp2"));
        ContentValues failed = new ContentValues();
        failed.put("msgState", 2);
        // The selection is the msgIdtf value itself, not a SQL clause. The key containing an
        // apostrophe must still match exactly one row, and the other row keeps state 1.
        assertEquals(1, r.update(MyContentProvider.CONTENT_URI, failed, "fp'1", null));
        assertEquals(asList("fp'1|2", "fp2|1"), column("select msgIdtf||'|'||msgState from chart order by id"));

        ContentValues conver = new ContentValues();
        conver.put("num", 3);
        r.insert(MyConverContentProvider.CONTENT_URI, conver);
        r.insert(MyConverContentProvider.CONTENT_URI, conver);
        ContentValues read = new ContentValues();
        read.put("num", 0);
        // For conversations the selection is the row id. Updating the second of two identical rows
        // must leave the first row's num at 3.
        String second = column("select id from conversation order by id").get(1);
        assertEquals(1, r.update(MyConverContentProvider.CONTENT_URI, read, second, null));
        assertEquals(asList("3", "0"), column("select num from conversation order by id"));
    }

    /**
     * Builds the toChat JSON the page would send, then creates the ChatActivity from the intent
     * the entry page just started. getNextStartedActivity consumes that intent, so each call opens
     * exactly one chat.
     */
    private ChatActivity openChat(MyPandoraEntryActivity page, int id, String name, int typeu, int topicId) throws Exception {
        new Helper().toChat(page, new JSONObject().put("friendId", id).put("friendName", name)
                .put("friendIcon", "").put("typeu", typeu).put("topicId", topicId).toString());
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }

    /**
     * Minimal chart row for conversation 1002 with state 1 and type 11. The fingerprint is the
     * only field the tests vary.
     */
    private ContentValues chartRow(String fp) {
        ContentValues v = new ContentValues();
        v.put("conversationID", "1002");
        v.put("msgIdtf", fp);
        v.put("msgState", 1);
        v.put("msgType", 11);
        return v;
    }

    /**
     * The private "userInfo" preferences file, where the assertions read uid, token, JSESSIONID,
     * timeDif, isAdd and isDes.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }
}
