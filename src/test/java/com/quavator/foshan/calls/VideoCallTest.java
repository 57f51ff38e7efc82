/*
 * Drives the video-call screen and the paths into it under Robolectric: calls started from a
 * friend or group chat, incoming invites and pushes, the end and refuse paths, in-call text and
 * the call controls. Before each test the signalling singleton is replaced by Signal, which
 * records the calls made on it. The media player shadow collects each player created, so the
 * ringtone can be checked. Tests fire signalling callbacks through MyApplication.getICallBack()
 * and engine events through the handler read from RtcEngine. They then check the test engine's
 * fields, the started intents and the views.
 */
package com.quavator.foshan.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavator.foshan.AppTestBase;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.R;
import com.quavator.foshan.agora.openvcall.model.WorkerThread;
import com.quavator.foshan.agora.openvcall.ui.GroupVideoChatActivity2;
import com.quavator.foshan.agora.propeller.preprocessing.VideoPreProcessing;
import com.quavator.foshan.receiver.MyReceiver;
import com.quavator.foshan.ui.ChatActivity;
import com.quavator.foshan.ui.DeleteGroupUsersActivity;
import com.quavator.foshan.vue.Helper;

import io.agora.AgoraAPIOnlySignal;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class VideoCallTest extends AppTestBase {
    /**
     * Logs each call as "verb account" or "query channel". Refuse and query are only logged, while
     * invite, accept and end also run the real method.
     */
    static class Signal extends AgoraAPIOnlySignal {
        final List<String> calls = new ArrayList<>();

        @Override public void channelInviteUser2(String c, String a, String e) { calls.add("invite " + a); super.channelInviteUser2(c, a, e); }
        @Override public void channelInviteAccept(String c, String a, int u, String e) { calls.add("accept " + a); super.channelInviteAccept(c, a, u, e); }
        @Override public void channelInviteRefuse(String c, String a, int u, String e) { calls.add("refuse " + a); }
        @Override public void channelInviteEnd(String c, String a, int u) { calls.add("end " + a); super.channelInviteEnd(c, a, u); }
        @Override public void channelQueryUserNum(String c) { calls.add("query " + c); }
    }

    private Signal signal;
    /**
     * Shadows of the players created during the test, in creation order, so the last one is the
     * newest.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Every controller built through open, destroyed after the test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void fresh() throws Exception {
        signal = new Signal();
        // The static singleton is swapped for the recorder before any screen is built.
        ReflectionHelpers.setStaticField(AgoraAPIOnlySignal.class, "instance", signal);
        // Static call state left by an earlier test is cleared.
        GroupVideoChatActivity2.channelKey = null;
        MyApplication.groupVideo = false;
        // Any data source gets default media info, so a player can be prepared without a real
        // audio file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : screens) {
            // Screens that a test already destroyed are skipped.
            if (!c.get().isDestroyed()) c.destroy();
        }
    }

    private RtcEngine engine() {
        // The engine held by the WorkerThread singleton. Its public fields (channel, canvases,
        // mute and video flags) are what the tests assert on.
        return WorkerThread.getInstance(RuntimeEnvironment.getApplication()).getRtcEngine();
    }

    private IRtcEngineEventHandler handler() throws Exception {
        // Reads the engine's private event handler so a test can raise engine events, such as a
        // decoded first frame or a stream message, as though the engine sent them.
        Field f = RtcEngine.class.getDeclaredField("handler");
        f.setAccessible(true);
        return (IRtcEngineEventHandler) f.get(engine());
    }

    private Intent next() {
        // Pops the next activity start recorded on the application, or null once none is left. The
        // drain loop and the assertNull checks depend on that null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup runs create, start and resume, and the controller is kept so closeScreens can
        // destroy the screen.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    private ChatActivity chat(int id, String name, int typeu) throws Exception {
        // Signs in as user 1001 and opens a chat the way the page does. Only group chats (typeu 2)
        // get topic 3001; others get topic 0.
        new Helper().toChat(signIn(1001), new JSONObject().put("friendId", id).put("friendName", name)
                .put("friendIcon", "").put("typeu", typeu).put("topicId", typeu == 2 ? 3001 : 0).toString());
        return open(ChatActivity.class, next());
    }

    private GroupVideoChatActivity2 caller() {
        // Opens the screen as the caller of user 1002 in room 1001_5. It returns only after the
        // engine has joined that room.
        GroupVideoChatActivity2 a = open(GroupVideoChatActivity2.class, new Intent(RuntimeEnvironment.getApplication(), GroupVideoChatActivity2.class)
                .putExtra("roomName", "1001_5").putExtra("isCall", true).putExtra("friendId", "1002").putExtra("fName", "李娜"));
        waitFor("joined", () -> "1001_5".equals(engine().channel));
        return a;
    }

    private static void click(Activity a, int id) {
        // performClick returns true only when a click listener ran, so this also fails for a view
        // with no listener.
        assertTrue(a.findViewById(id).performClick());
    }

    private static String row(Activity a, int pos) {
        RecyclerView list = a.findViewById(R.id.msg_list);
        // A fresh view holder of view type 0 is bound at the position instead of reading laid-out
        // children, so any row can be read.
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(h, pos);
        return ((TextView) h.itemView).getText().toString();
    }

    private static int rows(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.msg_list)).getAdapter().getItemCount();
    }

    private static int icon(Activity a, int id) {
        // The resource id the image's drawable was created from, to tell which icon a button
        // shows.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void videoCallInFriendChatInvitesAndJoinsAsCaller() throws Exception {
        ChatActivity chat = chat(1002, "李娜", 1);
        ((GridView) chat.findViewById(R.id.chart_gv)).performItemClick(null, 4, 4);
        assertEquals(Arrays.asList("invite 1002"), signal.calls);
        Intent call = next();
        String room = call.getStringExtra("roomName");
        // The room name begins with the caller's id 1001 and an underscore.
        assertTrue(room.startsWith("1001_"));
        GroupVideoChatActivity2 screen = open(GroupVideoChatActivity2.class, call);
        // The answer and refuse panel is hidden on the side that placed the call.
        assertEquals(View.GONE, screen.findViewById(R.id.call_layout).getVisibility());
        assertEquals("李娜", ((TextView) screen.findViewById(R.id.channel_name)).getText().toString());
        waitFor("channel joined", () -> room.equals(engine().channel));
        // Once the channel is joined, the static channel key holds 32 characters.
        assertEquals(32, GroupVideoChatActivity2.channelKey.length());
        assertTrue(engine().previewing);
        // The local preview sits in the main grid until a remote frame arrives.
        assertSame(screen.findViewById(R.id.grid_video_view_container), engine().localCanvas.view.getParent());
    }

    @Test
    public void groupVideoCallInvitesEachPickedMember() throws Exception {
        ChatActivity chat = chat(2001, "全体成员", 2);
        ((GridView) chat.findViewById(R.id.chart_gv)).performItemClick(null, 4, 4);
        Intent pick = next();
        // In a group chat the same item first opens the member picker, flagged for video.
        assertEquals(DeleteGroupUsersActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("video", false));
        // The picker result, under request code 105, lists the chosen ids separated by commas.
        // Each id gets its own invite, in list order.
        shadowOf(chat).receiveResult(pick, 105, new Intent().putExtra("userIds", "1002,1003"));
        assertEquals(Arrays.asList("invite 1002", "invite 1003"), signal.calls);
        Intent call = next();
        assertEquals(GroupVideoChatActivity2.class.getName(), call.getComponent().getClassName());
        assertTrue(call.getBooleanExtra("isCall", false));
        // A group call sets the application-wide group flag, which fresh resets for the next test.
        assertTrue(MyApplication.groupVideo);

        GroupVideoChatActivity2 screen = open(GroupVideoChatActivity2.class, call);
        handler().onFirstRemoteVideoDecoded(1002, 640, 480, 0);
        // With member 1002 already showing video, a refusal from member 1003 must leave the group
        // call open.
        MyApplication.getICallBack().onInviteRefusedByPeer(call.getStringExtra("roomName"), "1003", 0, "");
        assertFalse(screen.isFinishing());
        // The grid holds only the one remote view.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.grid_video_view_container)).getChildCount());
    }

    @Test
    public void incomingCallRingsThenAnswerJoinsAndPeerEndOrRefuseCloses() throws Exception {
        signIn(1001);
        MyApplication.groupVideo = true; // left by an earlier group call
        // An invite from user 1002 to room 1002_7 arrives through the app's signalling callback.
        MyApplication.getICallBack().onInviteReceived("1002_7", "1002", 0, "");
        Intent in = next();
        assertFalse(in.getBooleanExtra("isCall", true));
        GroupVideoChatActivity2 screen = open(GroupVideoChatActivity2.class, in);
        // The invite carries only the account id, so the name shown must come from the friend data
        // stored at sign-in.
        assertEquals("李娜", ((TextView) screen.findViewById(R.id.video_name)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_layout).getVisibility());
        Vibrator vibrator = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The newest player is taken as the ringtone the incoming screen started.
        ShadowMediaPlayer ring = players.get(players.size() - 1);
        assertTrue(ring.isReallyPlaying());

        click(screen, R.id.group_video_answer);
        assertEquals(Arrays.asList("accept 1002"), signal.calls);
        // Answering releases the ringtone player rather than only pausing it.
        assertEquals(ShadowMediaPlayer.State.END, ring.getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        waitFor("channel joined", () -> "1002_7".equals(engine().channel));
        assertEquals(View.GONE, screen.findViewById(R.id.call_layout).getVisibility());
        MyApplication.getICallBack().onInviteEndByPeer("1002_7", "1002", 0, "");
        assertTrue(screen.isFinishing());

        // A second screen from the same invite intent tests the refuse path. Index 1 follows the
        // earlier accept.
        GroupVideoChatActivity2 second = open(GroupVideoChatActivity2.class, in);
        click(second, R.id.group_video_refuse);
        assertEquals("refuse 1002", signal.calls.get(1));
        assertTrue(second.isFinishing());
    }

    @Test
    public void endButtonAndPeerEndOrRefuseCloseTheCall() throws Exception {
        // Built directly, without sign-in, with isLoginSignal set as on a push-started call. After
        // ending, the test expects the signalling status back at 0.
        ActivityController<GroupVideoChatActivity2> c = Robolectric.buildActivity(GroupVideoChatActivity2.class,
                new Intent().putExtra("roomName", "1002_9").putExtra("isCall", false).putExtra("friendId", "1002")
                        .putExtra("isLoginSignal", true)).setup();
        // login is not overridden, so this runs the real client's login on the recorder.
        signal.login("app", "1001", "t", 0, null);
        click(c.get(), R.id.group_video_answer);
        waitFor("channel joined", () -> "1002_9".equals(engine().channel));
        click(c.get(), R.id.bottom_action_end_call);
        // Index 0 holds the accept from the answer click.
        assertEquals("end 1002", signal.calls.get(1));
        assertTrue(c.get().isFinishing());
        c.destroy();
        // After destroy the engine has left the channel and the application's activity list is
        // empty.
        assertNull(engine().channel);
        assertEquals(0, signal.getStatus());
        assertTrue(MyApplication.getInstance().activityList.isEmpty());

        GroupVideoChatActivity2 a = caller();
        MyApplication.getICallBack().onInviteEndByPeer("1001_5", "1002", 0, "");
        assertTrue(a.isFinishing());
        // The finished screen is destroyed before the next caller opens on the same room.
        screens.get(screens.size() - 1).destroy();
        GroupVideoChatActivity2 b = caller();
        // A one-to-one refusal closes the caller's screen.
        MyApplication.getICallBack().onInviteRefusedByPeer("1001_5", "1002", 0, "");
        assertTrue(b.isFinishing());
    }

    @Test
    public void inCallTextIsSentReceivedAndCappedAt16() throws Exception {
        GroupVideoChatActivity2 screen = caller();
        click(screen, R.id.onBtn0Clicked);
        EditText input = screen.findViewById(R.id.msg_content);
        input.setText("你好");
        // The send action ships the text as a UTF-8 stream message, adds a "uid: text" row and
        // clears the box.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("你好", new String(engine().lastStreamMessage, "UTF-8"));
        assertEquals(engine().uid + ": 你好", row(screen, 0));
        assertEquals("", input.getText().toString());

        engine().lastStreamMessage = null;
        // Sending with an empty box sends nothing and adds no row.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertNull(engine().lastStreamMessage);
        assertEquals(1, rows(screen));

        // Worked cap: the own row plus 17 received rows makes 18. The two oldest, the own message
        // and m0, are dropped, which leaves m1 at row 0 and m16 at row 15.
        for (int i = 0; i < 17; i++) {
            handler().onStreamMessage(4242, 1, ("m" + i).getBytes("UTF-8"));
        }
        assertEquals(16, rows(screen));
        assertEquals("4242: m1", row(screen, 0));
        assertEquals("4242: m16", row(screen, 15));
    }

    @Test
    public void controlsMuteVideoSwitchBeautyAndMusic() throws Exception {
        GroupVideoChatActivity2 s = caller();
        ImageView mute = s.findViewById(R.id.onVoiceMuteClicked);
        click(s, R.id.onVoiceMuteClicked);
        // Muting sets the engine flag and tints the button; a second click clears both.
        assertTrue(engine().localAudioMuted);
        assertNotNull(mute.getColorFilter());
        click(s, R.id.onVoiceMuteClicked);
        assertFalse(engine().localAudioMuted);
        assertNull(mute.getColorFilter());

        // Switching to voice disables video, hides the local view and turns the camera button into
        // a speaker button.
        click(s, R.id.onVoiceChatClicked);
        assertFalse(engine().videoEnabled);
        assertEquals(View.GONE, engine().localCanvas.view.getVisibility());
        assertEquals(R.drawable.btn_video, icon(s, R.id.onVoiceChatClicked));
        assertEquals(R.drawable.btn_speaker, icon(s, R.id.customized_function_id));
        click(s, R.id.customized_function_id);
        assertTrue(engine().speakerphone);
        click(s, R.id.onVoiceChatClicked);
        assertTrue(engine().videoEnabled);
        assertEquals(View.VISIBLE, engine().localCanvas.view.getVisibility());
        assertEquals(R.drawable.btn_voice, icon(s, R.id.onVoiceChatClicked));
        assertEquals(R.drawable.btn_switch_camera, icon(s, R.id.customized_function_id));
        // Back in video mode, the same button flips between the front and back camera.
        boolean front = engine().frontCamera;
        click(s, R.id.customized_function_id);
        assertEquals(!front, engine().frontCamera);

        // The beauty filter's state is private, so it is read by reflection after each toggle.
        Field f = GroupVideoChatActivity2.class.getDeclaredField("mVideoPreProcessing");
        f.setAccessible(true);
        click(s, R.id.onBtnNClicked);
        assertTrue(((VideoPreProcessing) f.get(s)).enabled);
        click(s, R.id.onBtnNClicked);
        assertFalse(((VideoPreProcessing) f.get(s)).enabled);

        click(s, R.id.img_audio_control);
        // The music button mixes the bundled mp3 into the call and shows the stop icon. A second
        // click stops mixing and shows the play icon.
        assertEquals("/assets/qt.mp3", engine().audioMixingFile);
        assertEquals(R.drawable.stop, icon(s, R.id.img_audio_control));
        click(s, R.id.img_audio_control);
        assertNull(engine().audioMixingFile);
        assertEquals(R.drawable.play, icon(s, R.id.img_audio_control));
    }

    @Test
    public void remoteFirstFrameFillsGridAndMovesPreviewToSmallWindow() throws Exception {
        GroupVideoChatActivity2 s = caller();
        View local = engine().localCanvas.view;
        // The first frame from user 77 puts that user's view in the grid and moves the local
        // preview to the small window, which becomes visible.
        handler().onFirstRemoteVideoDecoded(77, 640, 480, 0);
        ViewGroup grid = s.findViewById(R.id.grid_video_view_container);
        ViewGroup small = s.findViewById(R.id.video_self);
        assertEquals(1, grid.getChildCount());
        assertSame(engine().remoteCanvases.get(77).view, grid.getChildAt(0));
        assertSame(small, local.getParent());
        assertEquals(View.VISIBLE, small.getVisibility());

        handler().onFirstRemoteVideoDecoded(78, 640, 480, 0);
        // With 77 offline, only 78's view is left in the grid.
        handler().onUserOffline(77, 0);
        assertEquals(1, grid.getChildCount());
        assertSame(engine().remoteCanvases.get(78).view, grid.getChildAt(0));
    }

    @Test
    public void inviteWhileInCallAndWaitingCallPushFollowTheRules() throws Exception {
        signIn(1001);
        caller();
        // Drains the activity starts so far, so the next check sees only what the invite starts.
        while (next() != null) { }
        MyApplication.getICallBack().onInviteReceived("1003_1", "1003", 0, "");
        // An invite while a call is already open starts no screen.
        assertNull(next());
        MyApplication.getInstance().exit();

        // Push fields as the receiver leaves them. On signalling login the app queries the user
        // count of the pushed room.
        MyReceiver.pushType = "1";
        MyReceiver.roomName = "1003_2";
        MyReceiver.friendId = "1003";
        MyReceiver.friendName = "王芳";
        MyApplication.getICallBack().onLoginSuccess(0, 0);
        assertEquals("query 1003_2", signal.calls.get(signal.calls.size() - 1));
        // A count of 0 opens nothing; a count of 1 opens the incoming screen for the pushed
        // caller.
        MyApplication.getICallBack().onChannelQueryUserNumResult("1003_2", 0, 0);
        assertNull(next());
        MyApplication.getICallBack().onChannelQueryUserNumResult("1003_2", 0, 1);
        Intent push = next();
        assertFalse(push.getBooleanExtra("isCall", true));
        assertEquals("王芳", push.getStringExtra("fName"));
        assertTrue(push.getBooleanExtra("isLoginSignal", false));
    }

    @Test
    public void pushCallInSignedInSessionKeepsTheSignallingLoggedIn() throws Exception {
        signIn(1001);
        // Delivers a push notification broadcast carrying the room, the caller and the content
        // type.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("cn.jpush.android.EXTRA",
                        new JSONObject().put("roomId", "1002_3").put("fromUserId", "1002").put("fromUserName", "李娜").put("contentType", "1").toString()));
        // Runs the main looper so the broadcast reaches the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("query 1002_3", signal.calls.get(signal.calls.size() - 1));
        MyApplication.getICallBack().onChannelQueryUserNumResult("1002_3", 0, 1);
        ActivityController<GroupVideoChatActivity2> c = Robolectric.buildActivity(GroupVideoChatActivity2.class, next()).setup();
        click(c.get(), R.id.group_video_answer);
        click(c.get(), R.id.bottom_action_end_call);
        c.destroy();
        // The status stays at 2 here, not the 0 seen when the push-started screen closed in
        // endButtonAndPeerEndOrRefuseCloseTheCall.
        assertEquals(2, signal.getStatus());
        MyApplication.getICallBack().onInviteReceived("1003_4", "1003", 0, "");
        // A new invite still opens a screen, so signalling kept working after the call ended.
        assertEquals("1003_4", next().getStringExtra("roomName"));
    }
}
