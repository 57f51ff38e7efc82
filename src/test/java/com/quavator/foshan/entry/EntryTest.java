/*
 * Robolectric tests for the Helper bridge methods that the entry web page calls, and for the push
 * receivers. The covered paths are opening chats and groups, deleting chats, sending notices,
 * sharing and viewing files, GPS reporting, web pages, updates, back and finish, and JPush and
 * notification-click handling. Small helpers build JSON payloads, upload files to the test server,
 * and consume the activity intents the application started. Each test signs in or launches the
 * entry page, calls a Helper method, and checks started intents, toasts, local tables and the test
 * server's data. Asynchronous results are awaited with waitFor.
 */
package com.quavator.foshan.entry;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.GridView;

import cn.jpush.android.api.JPushInterface;
import com.igexin.sdk.PushManager;
import com.quavator.foshan.AppTestBase;
import com.quavator.foshan.IMImpl.IMClientManager;
import com.quavator.foshan.ImPeer;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.R;
import com.quavator.foshan.agora.openvcall.ui.GroupVideoChatActivity2;
import com.quavator.foshan.receiver.NotificationClickReceiver;
import com.quavator.foshan.ui.ChatActivity;
import com.quavator.foshan.ui.WebViewActivity;
import com.quavator.foshan.util.SharedPreferenceUtil;
import com.quavator.foshan.util.UploadUtils;
import com.quavator.foshan.vue.Helper;
import com.quavator.foshan.vue.MyPandoraEntry;
import com.quavator.foshan.vue.MyPandoraEntryActivity;
import com.quavator.foshan.vue.SDKWebViewActivity;

import io.agora.AgoraAPIOnlySignal;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.server.protocal.Protocal;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EntryTest extends AppTestBase {
    private final Helper helper = new Helper();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pairs up alternating key and value arguments, so json("a", 1, "b", "x") gives
     * {"a":1,"b":"x"}. An odd argument count throws when the last key has no value.
     */
    private static String json(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o.toString();
    }

    private static String chat(int id, String name, int typeu, int topicId) throws Exception {
        return json("friendId", id, "friendName", name, "friendIcon", "", "typeu", typeu, "topicId", topicId);
    }

    /**
     * True while the test server still holds undelivered messages for uid under "offline". The
     * tests use this to tell that a recipient was not online.
     */
    private boolean queued(String uid) {
        return server.data().getAsJsonObject("offline").has(uid);
    }

    /**
     * Waits until the application has recorded a started activity, then takes it off the queue.
     * Each started intent can therefore be checked only once.
     */
    private Intent started() {
        waitFor("started", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, started()).setup().get();
    }

    /**
     * Opens the chat the last Helper call started. It returns friendId, friendName, isGroup and
     * topicId in that order so a single assertEquals can compare them.
     */
    private List<Object> chatShown() {
        ChatActivity c = open(ChatActivity.class);
        return asList(c.friendId, c.friendName, c.isGroup, c.topicId);
    }

    /**
     * Assumes the screen's content view has the WebView as its first child.
     */
    private static WebView webOf(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void waitToast(String text) {
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Writes the 9 UTF-8 bytes of "file body" into the cache and uploads them. It returns the
     * "result" field of the server's JSON reply, which the tests pass on as the file's url.
     */
    private String upload(String name) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), "file body".getBytes("UTF-8"));
        return new JSONObject(UploadUtils.uploadFile(3, name, f, app)).getString("result");
    }

    // a viewer for any file
    private void addViewer() throws Exception {
        // Registers a dummy activity that accepts ACTION_VIEW for any MIME type in the default
        // category, so the view intents the app starts for downloaded files can resolve.
        ComponentName viewer = new ComponentName("viewer", "viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void loadOkSignsTheStoredUserInAgain() throws Exception {
        MyPandoraEntryActivity a = signIn(1001);
        IMClientManager im = IMClientManager.getInstance(a);
        // Resetting the init flag makes loadOk run the IM sign-in again. Success is seen through
        // the launch observer's code changing from 99 to 0.
        im.resetInitFlag();
        int[] login = {99};
        im.getBaseEventListener().setLoginOkForLaunchObserver((o, code) -> login[0] = (Integer) code);
        helper.loadOk(a);
        waitFor("signed in again", () -> login[0] == 0);
    }

    @Test
    public void logoutClosesChatsClearsSessionAndReleasesIm() throws Exception {
        MyPandoraEntryActivity a = signIn(1001);
        helper.toChat(a, chat(1002, "李娜", 1, 0));
        ChatActivity chat = open(ChatActivity.class);
        assertEquals("1001", PushManager.getInstance().alias);
        helper.logout(a);
        // Checked in order: the chat closes, the entry page stays open, the JPush alias is
        // emptied, the other push alias is cleared, the session id is removed, and the Agora
        // signaling status is 0.
        assertEquals(asList(true, false, "", null, null, 0), asList(chat.isFinishing(), a.isFinishing(), JPushInterface.alias,
                PushManager.getInstance().alias, a.getSharedPreferences("userInfo", 0).getString("JSESSIONID", null),
                MyApplication.getmAgoraAPI().getStatus()));
        waitFor("IM released", () -> !ClientCoreSDK.getInstance().isInitialed());
        // After logout the IM client is no longer initialised, so a message to 1001 must wait in
        // the server's offline queue.
        try (ImPeer li = peer(1002)) {
            li.sendText("1001", 11, "还在吗");
            waitFor("queued", () -> queued("1001"));
        }
    }

    @Test
    public void toChatAndInsertGroupOpenTheChatAndStoreTheNewGroup() throws Exception {
        MyPandoraEntryActivity a = signIn(1001);
        helper.toChat(a, chat(1002, "李娜", 1, 0));
        // friendId comes back as a string, while isGroup and topicId come back as ints. Type 1
        // gives a one-to-one chat and type 2 a group chat with its topic.
        assertEquals(asList("1002", "李娜", 1, 0), chatShown());
        helper.toChat(a, chat(2001, "全体成员", 2, 3001));
        assertEquals(asList("2001", "全体成员", 2, 3001), chatShown());
        // insertGroup both stores the new group (one user row and a groupsMap entry) and opens its
        // chat.
        helper.insertGroup(a, chat(2009, "新群", 2, 3009));
        assertEquals(1, count("select * from user where isGroup = 2 and uid = 2009 and nickName = '新群' and topicId = 3009"));
        assertEquals("新群", MyPandoraEntryActivity.groupsMap.get(2009).getString("groupName"));
        assertEquals(asList("2009", "新群", 2, 3009), chatShown());
    }

    @Test
    public void deleteChatRemovesTheFriendsRowsAndReloadsThePage() throws Exception {
        MyPandoraEntryActivity a = signIn(1001);
        try (ImPeer li = peer(1002)) {
            li.sendText("1001", 11, "你好");
            li.sendText("2001", 21, "大家好");
            // One message goes to peer 1002's direct chat and one to group 2001, which gives two
            // conversations. Only the direct one is deleted next.
            waitFor("received", () -> count("select * from conversation") == 2);
        }
        // Idles the main looper so pending UI work from the received messages runs before the
        // deletion.
        shadowOf(Looper.getMainLooper()).idle();
        a.web.evaluateJavascript("", null);
        helper.deleteChat(a, 1, "1002");
        // After deleting chat type 1 for 1002, only group 2001 is left: one chart row and one
        // conversation row, which union all lists as "2001", "2001".
        assertEquals(asList("2001", "2001"), column("select conversationID from chart union all select fid from conversation"));
        waitFor("reload", () -> "getGroupDatas()".equals(lastJs(a)));
    }

    @Test
    public void sendNoticeFromGroupNoticePageReachesTheGroupAndIsStored() throws Exception {
        MyPandoraEntryActivity a = signIn(1001);
        waitFor("groups", () -> count("select * from user where isGroup = 2") == 2);
        helper.toChat(a, chat(2002, "新闻小组", 2, 3002));
        ((GridView) open(ChatActivity.class).findViewById(R.id.chart_gv)).performItemClick(null, 6, 6);
        SDKWebViewActivity notices = open(SDKWebViewActivity.class);
        assertTrue(shadowOf(webOf(notices)).getLastLoadedUrl().endsWith("#/notices"));
        String card = json("type", 2, "title", "周会");
        try (ImPeer li = peer(1002)) {
            helper.sendNotice(notices, card);
            assertTrue(notices.isFinishing());
            // The group member receives the notice with typeu 26, a from value joining the group
            // id and the sender id, and the card JSON unchanged as content.
            Protocal got = li.receiveData();
            assertEquals(asList(26, "2002_1001", card), asList(got.getTypeu(), got.getFrom(), got.getDataContent()));
        }
        assertEquals(1, count("select * from chart where conversationID = 2002 and msgType = 26 and msgContent = ?", card));
        // The notice is stored as a chart row of type 26. The group's conversation shows a
        // bracketed label in place of the card JSON and keeps topicId 3002.
        assertEquals(asList("新闻小组 [会议] 3002"), column("select nickName || ' ' || content || ' ' || topicId from conversation where isG = 2"));
        // a page opened from a notice card has no group id
        SDKWebViewActivity detail = Robolectric.buildActivity(SDKWebViewActivity.class).setup().get();
        helper.sendNotice(detail, card);
        assertFalse(detail.isFinishing());
    }

    @Test
    public void fileShareSendsTheFileToEachUserAndOpensTheFirstChat() throws Exception {
        MyPandoraEntryActivity a = signIn(1001);
        String url = upload("plan.pdf");
        // Shares one uploaded file with two users given as a comma list. Neither user is online,
        // so delivery is checked through the server's offline queue.
        helper.fileShare(a, json("userIds", "1002,1003", "type", "2", "url", url, "size", "2048"));
        Intent next = started();
        // Only the first listed user's chat is opened. Both users still get a conversation row
        // with the file label.
        assertEquals(asList("1002", "李娜", 1), asList(next.getStringExtra("friendId"), next.getStringExtra("friendName"), next.getIntExtra("isGroup", 0)));
        assertEquals(asList("1002 李娜 [文件]", "1003 王芳 [文件]"), column("select fid || ' ' || nickName || ' ' || content from conversation order by fid"));
        waitFor("sent", () -> queued("1002") && queued("1003"));
    }

    @Test
    public void lookFileType0DownloadsThenOpens() throws Exception {
        MyPandoraEntryActivity a = launch();
        addViewer();
        // Type 0 downloads the file into MyApplication.filePath and then starts a view intent for
        // it. The saved file is 9 bytes, the size of the uploaded body.
        helper.lookFile(a, json("url", upload("a.txt"), "fileName", "a.txt"), 0);
        Intent view = started();
        assertEquals(asList(Intent.ACTION_VIEW, true), asList(view.getAction(), view.getData().toString().endsWith("/a.txt")));
        assertEquals(9, new File(MyApplication.filePath, "a.txt").length());
    }

    @Test
    public void lookFileType1SavesAndLogsThenReportsExistingAndFailedDownloads() throws Exception {
        MyPandoraEntryActivity a = launch();
        // Type 1 saves without opening. file_id and currentUserId are what the server's download
        // log records.
        String data = json("url", upload("b.txt"), "fileName", "b.txt", "file_id", "77", "currentUserId", "1001");
        helper.lookFile(a, data, 1);
        waitToast("文件已保存到" + MyApplication.filePath);
        // log is read once and checked later, so the test relies on the server appending to this
        // same array. After the second lookFile the size stays 1, because an existing file is not
        // downloaded or logged again.
        com.google.gson.JsonArray log = server.data().getAsJsonArray("downloadLog");
        waitFor("logged", () -> log.size() == 1);
        assertEquals("77", log.get(0).getAsJsonObject().get("file_id").getAsString());
        helper.lookFile(a, data, 1);
        waitToast("文件已存在");
        assertEquals(1, log.size());
        // A file path the server does not have, with an empty fileName, must show the failure
        // toast and leave no c.txt behind.
        helper.lookFile(a, json("url", "http://media-server.example:9802/im/file/999/c.txt", "fileName", ""), 1);
        waitToast("文件下载失败");
        assertFalse(new File(MyApplication.filePath, "c.txt").exists());
    }

    @Test
    public void openGpsSendsLocationsAndCloseGpsStopsThem() throws Exception {
        MyPandoraEntryActivity a = signIn(1001);
        LocationManager lm = (LocationManager) a.getSystemService("location");
        // Closing GPS first resets any location state left from an earlier test before the
        // permission is granted and GPS is opened.
        helper.closeGPS(a);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        helper.openGPS(a);
        assertTrue(SharedPreferenceUtil.getBoolean("location_is_on", false));
        Location here = new Location("gps");
        here.setLongitude(113.25);
        shadowOf(lm).simulateLocation(here);
        // The simulated fix at longitude 113.25 must reach the server's record for user 1001.
        // Closing GPS then clears the flag and removes every location listener.
        waitFor("sent", () -> "113.25".equals(user(1001).get("longitude").getAsString()));
        helper.closeGPS(a);
        assertFalse(SharedPreferenceUtil.getBoolean("location_is_on", true));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void toManuscriptsOpensTheHostWithTheSessionCookie() throws Exception {
        helper.toManuscripts(signIn(1001));
        String host = "http://app-server.example:8088/manuscripts";
        assertEquals(host, shadowOf(webOf(open(WebViewActivity.class))).getLastLoadedUrl());
        // The WebView must load the manuscripts page with the session id from sign-in set as a
        // cookie for that host.
        assertTrue(CookieManager.getInstance().getCookie(host).contains("JSESSIONID=session-1001"));
    }

    @Test
    public void toUpdateDownloadsANewerApkOrSaysUpToDate() throws Exception {
        launch();
        addViewer();
        helper.toUpdate();
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Accepting the update dialog downloads app.apk (4096 bytes from the test server) and
        // starts a view intent for it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(started().getData().toString().endsWith("/app.apk"));
        assertEquals(4096, new File(MyApplication.filePath, "app.apk").length());
        // Setting the server's versionCode to 1 makes the next check report that the app is up to
        // date.
        server.data().getAsJsonObject("version").addProperty("versionCode", 1);
        helper.toUpdate();
        waitToast("已是最新版本");
    }

    @Test
    public void appBackMovesToBackWhileCallAndroidMethodBackAndFinishClose() {
        MyPandoraEntryActivity a = launch();
        // appBack moves the task to the back without finishing. callAndroidMethodBack and finish,
        // by contrast, close their screens.
        helper.appBack(a);
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
        SDKWebViewActivity page = Robolectric.buildActivity(SDKWebViewActivity.class).setup().get();
        helper.callAndroidMethodBack(page);
        assertTrue(page.isFinishing());
        helper.finish(a);
        assertTrue(a.isFinishing());
    }

    private Intent jpush(String action, String extra) {
        // Sends a broadcast shaped like a JPush intent, with the action suffix, the app's category
        // and package, and the payload in the JPush extra. The main looper then runs the receiver,
        // and the intent it started is returned, or null when none was started.
        app.sendBroadcast(new Intent("cn.jpush.android.intent." + action).addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("cn.jpush.android.EXTRA", extra));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static String push(String room, String type) throws Exception {
        return json("roomId", room, "fromUserId", "1002", "fromUserName", "李娜", "contentType", type);
    }

    /**
     * Class name of the started activity, or null when nothing was started.
     */
    private static String name(Intent i) {
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void callPushOpensThePendingCallAndFetchesOfflineMessages() throws Exception {
        try (ImPeer li = peer(1002)) {
            li.sendText("1001", 11, "推送前的消息");
            waitFor("queued", () -> queued("1001"));
        }
        signIn(1001);
        // nanoTime makes the room name unique. An invite left by another run therefore cannot
        // match this room.
        String appId = app.getString(R.string.agora_app_id3), room = "1002_" + System.nanoTime();
        // Peer 1002 logs into Agora signaling, invites 1001 to the room and logs out. This leaves
        // a pending call for the push to find.
        AgoraAPIOnlySignal signal = AgoraAPIOnlySignal.getInstance(app, appId);
        signal.callbackSet(null);
        signal.login(appId, "1002", token(1002), 0, null);
        signal.channelInviteUser2(room, "1001", null);
        signal.logout();
        Intent call = jpush("NOTIFICATION_RECEIVED", push(room, "1"));
        // A call push with contentType "1" for a room that holds an invite opens
        // GroupVideoChatActivity2 as a pushed incoming call. The extras are room, caller id,
        // caller name, isCall false and isPush true.
        assertEquals(asList(GroupVideoChatActivity2.class.getName(), room, "1002", "李娜", false, true), asList(name(call),
                call.getStringExtra("roomName"), call.getStringExtra("friendId"), call.getStringExtra("fName"),
                call.getBooleanExtra("isCall", true), call.getBooleanExtra("isPush", false)));
        // Nothing is started for a room without an invite, for a payload without caller fields, or
        // for contentType "2".
        assertNull(jpush("NOTIFICATION_RECEIVED", push("empty" + room, "1")));
        assertNull(jpush("NOTIFICATION_RECEIVED", json("roomId", room)));
        assertNull(jpush("NOTIFICATION_RECEIVED", push(room, "2")));
        // Handling the push also fetches the message queued before sign-in.
        waitFor("fetched", () -> count("select * from chart where msgContent = ?", "推送前的消息") == 1);
    }

    @Test
    public void openedPushStartsTheLauncherOrTheRunningPage() {
        // With no entry page running, opening a notification starts the launcher activity. Once
        // the page has launched, it starts MyPandoraEntryActivity.
        assertEquals(MyPandoraEntry.class.getName(), name(jpush("NOTIFICATION_OPENED", null)));
        launch();
        assertEquals(MyPandoraEntryActivity.class.getName(), name(jpush("NOTIFICATION_OPENED", null)));
    }

    @Test
    public void notificationClickOpensThePageOnlyForJsonData() {
        // Only the first value parses as JSON. A string that is not JSON, and a missing extra,
        // must start nothing.
        String[] data = {"{\"type\":1}", "not json", null};
        for (int i = 0; i < 3; i++) {
            app.sendBroadcast(new Intent(app, NotificationClickReceiver.class).putExtra("pushData", data[i]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(data[i], i == 0 ? MyPandoraEntryActivity.class.getName() : null, name(shadowOf(app).getNextStartedActivity()));
        }
    }
}
