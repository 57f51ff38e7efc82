/*
 * Robolectric tests for the group screens reached from a group chat. These cover member add,
 * remove and leave, the picker used for group video calls, renaming, the chat record tabs (search,
 * date and members), user info, and refused or failing requests. Helpers open each screen from the
 * click and started intent that lead to it. They run the member picker and return its result, read
 * visible list texts after idling the main looper, and read the test server's group records by id.
 * Checks compare what the screens show with server data, local chart, conversation and user rows,
 * and toasts.
 */
package com.quavator.foshan.group;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer.RoundedDrawable;
import com.quavator.foshan.AppTestBase;
import com.quavator.foshan.ImPeer;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.R;
import com.quavator.foshan.ui.ChatActivity;
import com.quavator.foshan.ui.ChatRecordActivity;
import com.quavator.foshan.ui.ChatUserInfoActivity;
import com.quavator.foshan.ui.DeleteGroupUsersActivity;
import com.quavator.foshan.ui.GroupUsersActivity;
import com.quavator.foshan.ui.UpDataGroupNameActivity;
import com.quavator.foshan.ui.UserChatRecordActivity;
import com.quavator.foshan.vue.Helper;
import com.quavator.foshan.vue.MyPandoraEntryActivity;
import com.quavator.foshan.vue.SDKWebViewActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class GroupScreensTest extends AppTestBase {
    @Test
    public void groupInfoAddsAndRemovesMembersAndLeavingClosesTheChat() throws Exception {
        MyPandoraEntryActivity entry = signIn(1001);
        // User 1003 loses the avatar field before sign-in, so the test can later check the default
        // avatar for a member without one.
        user(1003).remove("userIcon");
        say(1002, "2002", "大家好");
        ActivityController<ChatActivity> chat = openChat(entry, 2002);
        GroupUsersActivity group = open(chat.get(), R.id.group_more_tv, GroupUsersActivity.class);
        // The chat is paused while the group screens are used. Resuming it after leaving must
        // close it.
        chat.pause();
        GridView gv = group.findViewById(R.id.group_users_gv);
        // Two members are shown, followed by two cells with empty names: the add icon in cell 2
        // and the remove icon in cell 3.
        waitFor("members", () -> texts(gv, R.id.group_user_name).equals(asList("张伟", "李娜", "", "")));
        assertEquals(R.drawable.jy_drltsz_btn_addperson, icon(gv, 2));
        assertEquals(R.drawable.reduce_user, icon(gv, 3));
        gv.performItemClick(gv.getChildAt(2), 2, 2);
        // The add picker lists only the one user outside the group. Picking that user adds 1003 to
        // the server's member list.
        pick(group, asList("王芳"), "王芳");
        assertEquals("[1001,1002,1003]", members(2002));
        waitFor("added", () -> texts(gv, R.id.group_user_name).equals(asList("张伟", "李娜", "王芳", "", "")));
        // 王芳 has no avatar address and takes the cell that showed the add icon
        assertEquals(R.drawable.default_useravatar, icon(gv, 2));
        // After the add, the remove icon sits in cell 4. The remove picker lists the members other
        // than the signed-in user, and one of them is removed.
        gv.performItemClick(gv.getChildAt(4), 4, 4);
        pick(group, asList("李娜", "王芳"), "李娜");
        assertEquals("[1001,1003]", members(2002));
        waitFor("removed", () -> texts(gv, R.id.group_user_name).equals(asList("张伟", "王芳", "", "")));
        // Leaving removes the signed-in user on the server and deletes the group's local
        // conversation and chart rows.
        group.findViewById(R.id.group_quit).performClick();
        waitFor("left", group::isFinishing);
        assertEquals("[1003]", members(2002));
        assertEquals(0, localRows());
        chat.resume();
        assertTrue(chat.get().isFinishing());
    }

    @Test
    public void groupVideoCallReturnsPickedMembersToTheChat() throws Exception {
        ChatActivity chat = openChat(signIn(1001), 2001).get();
        chat.findViewById(R.id.chart_more).performClick();
        GridView more = chat.findViewById(R.id.chart_gv);
        // Grid item 4 opens the member picker for a video call. The picker returns result code 105
        // with the chosen ids joined by commas.
        more.performItemClick(more.getChildAt(4), 4, 4);
        DeleteGroupUsersActivity picker = pick(chat, asList("李娜", "王芳"), "李娜", "王芳");
        assertEquals(105, shadowOf(picker).getResultCode());
        assertEquals("1002,1003", shadowOf(picker).getResultIntent().getStringExtra("userIds"));
    }

    @Test
    public void renameChangesTopicGroupLocalRowsTitleAndPage() throws Exception {
        MyPandoraEntryActivity entry = signIn(1001);
        say(1002, "2002", "大家好");
        ActivityController<ChatActivity> chat = openChat(entry, 2002);
        GroupUsersActivity group = open(chat.get(), R.id.group_more_tv, GroupUsersActivity.class);
        chat.pause();
        List<String> sent = new Vector<>();
        // Records the last path segment of every finished request so the test can check which
        // server calls the rename made, and in what order.
        MyApplication.getQueue().addRequestFinishedListener(r -> sent.add(r.getUrl().replaceAll(".*/", "")));
        group.findViewById(R.id.group_name_layout).performClick();
        IntentForResult req = shadowOf(group).getNextStartedActivityForResult();
        UpDataGroupNameActivity rename = Robolectric.buildActivity(UpDataGroupNameActivity.class, req.intent).setup().get();
        EditText et = rename.findViewById(R.id.up_group_et);
        // A blank name and the unchanged name must send nothing. Only the third name goes through,
        // which leaves exactly the topic update and then the group update.
        for (String name : new String[]{" ", "新闻小组", "快讯小组"}) {
            et.setText(name);
            rename.findViewById(R.id.up_group_ok).performClick();
        }
        waitFor("renamed", rename::isFinishing);
        List<String> steps = asList("updateTopicNameByApp", "updateGroupName");
        sent.retainAll(steps);
        assertEquals(steps, sent);
        assertEquals("快讯小组", group(2002).get("topicName").getAsString());
        assertEquals("快讯小组", group(2002).get("groupName").getAsString());
        // The new name must reach the conversation row, the group's user row and the page, which
        // is told to reload through getGroupDatas().
        assertEquals(asList("快讯小组", "快讯小组"), column("select nickName from conversation where fid = '2002' union all select nickName from user where uid = 2002"));
        assertEquals("getGroupDatas()", lastJs(entry));
        // A cancelled result is delivered on purpose. The group screen must still show the new
        // name, so it cannot depend on the rename screen's result.
        shadowOf(group).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        assertEquals("快讯小组", text(group, R.id.group_name_tv));
        chat.resume();
        assertEquals("快讯小组", text(chat.get(), R.id.chart_friend_name));
        ((EditText) chat.get().findViewById(R.id.chart_et)).setText("改名后");
        // A text and a notice are sent after the rename. Both sent chart rows and the conversation
        // row must carry the new name.
        chat.get().findViewById(R.id.chart_send).performClick();
        ((GridView) chat.get().findViewById(R.id.chart_gv)).performItemClick(null, 6, 6);
        new Helper().sendNotice(follow(chat.get(), SDKWebViewActivity.class), "{\"type\":2,\"title\":\"周会\"}");
        assertEquals(asList("快讯小组", "快讯小组", "快讯小组"),
                column("select toName from chart where isSend = 0 union all select nickName from conversation where fid = '2002'"));
    }

    @Test
    public void renameOfAGroupMissingFromTheCacheStillUpdatesTheUserRow() throws Exception {
        signIn(1001);
        waitFor("groups", () -> count("select * from user where isGroup = 2") == 2);
        // With the groupsMap cache emptied, renaming must still update the group's row in the user
        // table.
        MyPandoraEntryActivity.groupsMap.clear();
        UpDataGroupNameActivity rename = Robolectric.buildActivity(UpDataGroupNameActivity.class,
                new Intent().putExtra("groupId", "2002").putExtra("groupName", "新闻小组")).setup().get();
        ((EditText) rename.findViewById(R.id.up_group_et)).setText("快讯小组");
        rename.findViewById(R.id.up_group_ok).performClick();
        waitFor("renamed", rename::isFinishing);
        assertEquals(asList("快讯小组"), column("select nickName from user where uid = 2002"));
    }

    @Test
    public void chatRecordsSearchAndDateTabOpenTheChatAtAMessage() throws Exception {
        MyPandoraEntryActivity entry = signIn(1001);
        // Three messages in group 2001 from two senders. The fingerprints are kept to check which
        // message a chat opens at.
        String[] fp = {say(1002, "2001", "早上好"), say(1003, "2001", "开会通知"), say(1002, "2001", "下午开会")};
        ChatRecordActivity records = records(entry);
        RecyclerView rv = records.findViewById(R.id.rv_conversation);
        // Records are listed newest first. The search keeps the two messages containing the search
        // text, and an empty search shows all three again.
        assertEquals(asList("下午开会", "开会通知", "早上好"), texts(rv, R.id.con_connect));
        EditText search = records.findViewById(R.id.con_search_et);
        search.setText("开会");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(asList("下午开会", "开会通知"), texts(rv, R.id.con_connect));
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(3, texts(rv, R.id.con_connect).size());
        // Clicking a record opens the group chat with that message's fingerprint in the msgIdtf
        // extra.
        rv.getChildAt(1).performClick();
        assertChatAt(records, fp[1]);
        records.findViewById(R.id.time_tv).performClick();
        DatePicker picker = records.findViewById(R.id.date_picker);
        // No message is dated 1 January 2020, so a toast is shown and no screen opens. The day of
        // the first message opens the chat at that message.
        picker.updateDate(2020, 0, 1);
        toast("没有该日期消息");
        assertNull(shadowOf(records).getNextStartedActivity());
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(Long.parseLong(column("select timeTamp from chart where msgIdtf = ?", fp[0]).get(0)));
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertChatAt(records, fp[0]);
    }

    @Test
    public void memberTabSortsFiltersScrollsAndShowsOneMembersMessages() throws Exception {
        // Seven members are added on the server, ids 1004 to 1010, as copies of user 1003. One
        // name starts with digits and six names share one leading character. This fills the member
        // list past one screen.
        for (int i = 0; i < 7; i++) {
            JsonObject u = user(1003).deepCopy();
            u.addProperty("userId", 1004 + i);
            u.addProperty("nickName", i == 0 ? "007" : "艾" + i);
            server.data().getAsJsonArray("users").add(u);
            group(2001).getAsJsonArray("members").add(1004 + i);
        }
        MyPandoraEntryActivity entry = signIn(1001);
        say(1002, "2001", "早上好");
        String fp = say(1003, "2001", "开会通知");
        ChatRecordActivity records = records(entry);
        records.findViewById(R.id.user_tv).performClick();
        RecyclerView rv = records.findViewById(R.id.rv_group_user);
        waitFor("members", () -> texts(rv, R.id.friend_item_name).size() > 0);
        List<String> head = texts(rv, R.id.friend_item_name);
        // The expected order lists the six added names first and puts the name starting with
        // digits after every other. One member is not among the first visible rows before
        // scrolling.
        assertEquals(asList("艾1", "艾2", "艾3", "艾4", "艾5", "艾6", "李娜"), head.subList(0, 7));
        assertFalse(head.contains("张伟"));
        View side = records.findViewById(R.id.side_bar);
        // Touches the middle of the 26th of 27 equal slots on the side bar. The list must then
        // scroll so that its last four names are visible.
        side.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, side.getHeight() * 25.5f / 27, 0));
        List<String> tail = texts(rv, R.id.friend_item_name);
        assertEquals(asList("李娜", "王芳", "张伟", "007"), tail.subList(tail.size() - 4, tail.size()));
        ((EditText) records.findViewById(R.id.user_search_et)).setText("王");
        assertEquals(asList("王芳"), texts(rv, R.id.friend_item_name));
        // Filtering to one member and opening that member shows only the messages that member
        // sent. Clicking one opens the group chat at it.
        rv.getChildAt(0).performClick();
        UserChatRecordActivity mine = follow(records, UserChatRecordActivity.class);
        RecyclerView list = mine.findViewById(R.id.rv);
        assertEquals(asList("开会通知"), texts(list, R.id.con_connect));
        list.getChildAt(0).performClick();
        assertChatAt(mine, fp);
    }

    @Test
    public void chatUserInfoShowsNameAvatarAndBackCloses() throws Exception {
        // The avatar address for 1002 is set before sign-in. The info screen then loads it and
        // shows it as a rounded drawable.
        user(1002).addProperty("userIcon", "http://media-server.example:9802/im/map/staticmap");
        MyPandoraEntryActivity entry = signIn(1001);
        say(1002, "2002", "大家好");
        ChatActivity chat = openChat(entry, 2002).get();
        ChatUserInfoActivity info = open(chat, R.id.left_msg_icon, ChatUserInfoActivity.class);
        assertEquals("李娜", text(info, R.id.user_nick));
        waitFor("avatar", () -> ((ImageView) info.findViewById(R.id.user_icon)).getDrawable() instanceof RoundedDrawable);
        info.findViewById(R.id.finish).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void pickingNobodyAndRefusedRenameOrQuitChangeNothing() throws Exception {
        MyPandoraEntryActivity entry = signIn(1001);
        say(1002, "2002", "大家好");
        GroupUsersActivity group = open(openChat(entry, 2002).get(), R.id.group_more_tv, GroupUsersActivity.class);
        GridView gv = group.findViewById(R.id.group_users_gv);
        waitFor("members", () -> gv.getChildCount() == 4);
        // Cell 3 holds the remove icon while the group has two members. Confirming with nobody
        // picked shows a toast and changes nothing.
        gv.performItemClick(gv.getChildAt(3), 3, 3);
        DeleteGroupUsersActivity picker = follow(group, DeleteGroupUsersActivity.class);
        picker.findViewById(R.id.delete_users_ok).performClick();
        toast("请选择成员");
        assertEquals("[1001,1002]", members(2002));
        // Removing the first member on the server, 1001, makes the signed-in user's quit fail. The
        // two local rows, one conversation and one chart, must stay.
        group(2002).getAsJsonArray("members").remove(0);
        group.findViewById(R.id.group_quit).performClick();
        toast("退出失败");
        assertEquals(2, localRows());
        // Group 9999 does not exist on the server, so the rename fails with a toast and group 2002
        // keeps its name.
        UpDataGroupNameActivity rename = Robolectric.buildActivity(UpDataGroupNameActivity.class,
                new Intent().putExtra("groupId", "9999").putExtra("groupName", "旧名")).setup().get();
        ((EditText) rename.findViewById(R.id.up_group_et)).setText("新名");
        rename.findViewById(R.id.up_group_ok).performClick();
        toast("更新失败");
        assertEquals("新闻小组", group(2002).get("groupName").getAsString());
        // the topic is renamed, then the group rename request fails
        UpDataGroupNameActivity failed = Robolectric.buildActivity(UpDataGroupNameActivity.class,
                new Intent().putExtra("groupId", "2002").putExtra("groupName", "新闻小组")).setup().get();
        ((EditText) failed.findViewById(R.id.up_group_et)).setText("快讯小组");
        // Stops the server as soon as the first rename request finishes. The topic rename
        // completes, and the group rename then gets no answer.
        MyApplication.getQueue().addRequestFinishedListener(r -> server.stop());
        int toasts = ShadowToast.shownToastCount();
        failed.findViewById(R.id.up_group_ok).performClick();
        // Waits for any new toast by comparing the count taken before the click. The failure toast
        // must appear, the screen must stay open, and the local names must be unchanged.
        waitFor("answer", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(asList("更新失败", false), asList(ShadowToast.getTextOfLatestToast(), failed.isFinishing()));
        assertEquals(asList("新闻小组", "新闻小组"), column("select nickName from conversation where fid = '2002' union all select nickName from user where uid = 2002"));
    }

    /**
     * Sends a group text of type 21 from the peer, waits until the fingerprint has one chart row,
     * and returns the fingerprint.
     */
    private String say(int from, String groupId, String text) throws Exception {
        try (ImPeer peer = peer(from)) {
            String fp = peer.sendText(groupId, 21, text);
            waitFor("stored", () -> count("select * from chart where msgIdtf = ?", fp) == 1);
            return fp;
        }
    }

    private ActivityController<ChatActivity> openChat(MyPandoraEntryActivity entry, int groupId) {
        JsonObject g = group(groupId);
        // Builds the toChat JSON from the server's group record. The Gson elements print with
        // their JSON quoting, and the keys are left unquoted. It returns the controller so tests
        // can pause and resume the chat.
        new Helper().toChat(entry, "{friendId:" + groupId + ",friendName:" + g.get("groupName") + ",friendIcon:'',typeu:2,topicId:" + g.get("topicId") + "}");
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(entry).getNextStartedActivity()).setup();
    }

    private ChatRecordActivity records(MyPandoraEntryActivity entry) {
        ChatActivity chat = openChat(entry, 2001).get();
        return open(open(chat, R.id.group_more_tv, GroupUsersActivity.class), R.id.group_record_layout, ChatRecordActivity.class);
    }

    /**
     * Clicks the view, then checks that the next started intent targets the expected screen and
     * builds that screen.
     */
    private <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        return follow(from, screen);
    }

    private <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private DeleteGroupUsersActivity pick(Activity from, List<String> listed, String... names) {
        // Takes the for-result request started by from and waits until the picker lists exactly
        // the expected names. It checks each label in order and clicks the ones in names. After
        // confirming, it delivers the picker's result code and intent back to from.
        IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
        DeleteGroupUsersActivity picker = Robolectric.buildActivity(DeleteGroupUsersActivity.class, req.intent).setup().get();
        ListView lv = picker.findViewById(R.id.delete_users_lv);
        waitFor("list", () -> lv.getCount() == listed.size());
        for (int i = 0; i < lv.getCount(); i++) {
            assertEquals(listed.get(i), lv.getItemAtPosition(i));
            if (asList(names).contains(listed.get(i))) {
                lv.performItemClick(lv.getChildAt(i), i, i);
            }
        }
        picker.findViewById(R.id.delete_users_ok).performClick();
        waitFor("ok", picker::isFinishing);
        shadowOf(from).receiveResult(req.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    private void assertChatAt(Activity from, String fp) {
        Intent chat = shadowOf(from).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2001", chat.getStringExtra("friendId"));
        assertEquals(fp, chat.getStringExtra("msgIdtf"));
    }

    private static int icon(GridView gv, int cell) {
        // Returns the drawable resource the cell's icon was created from, so icon cells can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) gv.getChildAt(cell).findViewById(R.id.group_user_icon)).getDrawable()).getCreatedFromResId();
    }

    private static List<String> texts(ViewGroup list, int id) {
        // Idles the main looper so adapters are bound before reading. Only children attached to
        // the list are read, so rows scrolled out of view are not included.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private JsonObject group(int groupId) {
        // Assumes group ids are consecutive from 2001: group 2001 is index 0 and 2002 is index 1.
        return server.data().getAsJsonArray("groups").get(groupId - 2001).getAsJsonObject();
    }

    private String members(int groupId) {
        // Returns the member id array as JSON text, for example "[1001,1002]".
        return group(groupId).get("members").toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void toast(String text) {
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static int localRows() {
        // Total of the local conversation and chart rows for group 2002. Leaving the group should
        // bring it to 0.
        return count("select * from conversation where fid = '2002'") + count("select * from chart where conversationID = '2002'");
    }
}
