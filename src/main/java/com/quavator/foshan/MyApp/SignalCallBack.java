/*
 * Opens or closes the call screen in response to signalling events, with shared state kept in
 * static fields of MyReceiver and MyApplication. A direct invite looks up a display name in the
 * local user table and opens the screen as callee. After login, a pending push (pushType "1")
 * triggers a channel member count query, and the result opens the screen only if someone is in the
 * channel. Both paths do nothing while MyApplication.activityList is non-empty. A refusal or
 * hang-up by the peer calls finishChat.
 */
package com.quavator.foshan.MyApp;

import android.content.Intent;
import android.database.Cursor;

import com.quavator.foshan.agora.openvcall.ui.GroupVideoChatActivity2;
import com.quavator.foshan.receiver.MyReceiver;

import io.agora.IAgoraAPI;

/**
 * 全局的信令回调（MyApplication.getICallBack()）：来电时打开通话页面，一对一通话中对方挂断或拒绝时关闭它，
 * 以及处理 MyReceiver 保存的来电推送（登录后查询频道人数，有人就打开通话页面）
 */
public class SignalCallBack implements IAgoraAPI.ICallBack {
    //信令是否由来电推送登录（推送到来时未登录），是则通话结束时退出信令
    private boolean pushLogin;

    //以被叫身份打开通话页面
    private void openCall(String roomName, String friendId, String fName, boolean isPush) {
        MyApplication app = MyApplication.getInstance();
        // Reset so that a later peer hang-up or refusal closes this one-to-one screen through
        // finishChat.
        MyApplication.groupVideo = false;
        Intent intent = new Intent(app, GroupVideoChatActivity2.class);
        // false marks this side as the callee; the values for roomName, friendId and fName come
        // from the caller of openCall.
        intent.putExtra("isCall", false);
        intent.putExtra("roomName", roomName);
        intent.putExtra("friendId", friendId);
        intent.putExtra("fName", fName);
        if (isPush) {
            intent.putExtra("isPush", true);
            // Only push-started calls carry isPush and isLoginSignal, which tells the screen
            // whether this login came from the push.
            intent.putExtra("isLoginSignal", pushLogin);
        }
        // Required because the activity is started from the application context, not from an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    private void finishChat() {
        MyApplication app = MyApplication.getInstance();
        // Skipped when no listener is registered or a group call is active, so group calls are not
        // closed by a single peer.
        if (app.finishChatListener != null && !MyApplication.groupVideo) {
            app.finishChatListener.finish();
        }
    }

    @Override
    public void onLoginSuccess(int i, int i1) {
        // Only pushType "1" triggers the query. Any other value, including null, leaves pushLogin
        // false, because equals is called on the literal.
        pushLogin = "1".equals(MyReceiver.pushType);
        if (pushLogin) {
            MyApplication.getmAgoraAPI().channelQueryUserNum(MyReceiver.roomName);
        }
    }

    @Override
    public void onInviteReceived(String channel, String account, int uid, String extra) {
        // A call screen is already open, so the new invite is ignored.
        if (MyApplication.getInstance().activityList.size() > 0) {
            return;
        }
        String name = account;
        // The account is the fallback name when no matching row exists; only the first row is
        // read, and the cursor is closed before the screen opens.
        Cursor cursor = MyApplication.getDatabaseHelper().getWritableDatabase()
                .rawQuery("select nickName from user where isGroup = 1 and uid = ?", new String[]{account});
        if (cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        cursor.close();
        openCall(channel, account, name, false);
    }

    @Override
    public void onInviteRefusedByPeer(String s, String s1, int i, String s2) {
        finishChat();
    }

    @Override
    public void onInviteEndByPeer(String s, String s1, int i, String s2) {
        finishChat();
    }

    @Override
    public void onChannelQueryUserNumResult(String channel, int ecode, int num) {
        // pushType is checked again because it can change between login and this result. A count
        // of 0 or less opens nothing, and ecode is not examined.
        if (MyApplication.getInstance().activityList.size() > 0 || num <= 0 || !"1".equals(MyReceiver.pushType)) {
            return;
        }
        // Uses the room saved by MyReceiver rather than the channel argument.
        openCall(MyReceiver.roomName, MyReceiver.friendId, MyReceiver.friendName, true);
    }

    //其余回调不处理
    @Override public void onLoginFailed(int i) { }
    @Override public void onLogout(int i) { }
    @Override public void onInvokeRet(String s, String s1, String s2) { }
    @Override public void onMessageSendProgress(String s, String s1, String s2, String s3) { }
    @Override public void onMessageSendError(String s, int i) { }
    @Override public void onMessageSendSuccess(String s) { }
    @Override public void onMessageAppReceived(String s) { }
    @Override public void onMessageInstantReceive(String s, int i, String s1) { }
    @Override public void onMessageChannelReceive(String s, String s1, int i, String s2) { }
    @Override public void onMsg(String s, String s1, String s2) { }
    @Override public void onBCCall_result(String s, String s1, String s2) { }
    @Override public void onLog(String s) { }
    @Override public void onInviteReceivedByPeer(String s, String s1, int i) { }
    @Override public void onInviteAcceptedByPeer(String s, String s1, int i, String s2) { }
    @Override public void onInviteFailed(String s, String s1, int i, int i1, String s2) { }
    @Override public void onInviteEndByMyself(String s, String s1, int i) { }
    @Override public void onInviteMsg(String s, String s1, int i, String s2, String s3, String s4) { }
    @Override public void onError(String s, int i, String s1) { }
    @Override public void onQueryUserStatusResult(String s, String s1) { }
    @Override public void onDbg(String s, byte[] bytes) { }
    @Override public void onUserAttrResult(String s, String s1, String s2) { }
    @Override public void onUserAttrAllResult(String s, String s1) { }
    @Override public void onChannelJoined(String s) { }
    @Override public void onChannelJoinFailed(String s, int i) { }
    @Override public void onChannelLeaved(String s, int i) { }
    @Override public void onChannelUserJoined(String s, int i) { }
    @Override public void onChannelUserLeaved(String s, int i) { }
    @Override public void onChannelQueryUserIsIn(String s, String s1, int i) { }
    @Override public void onChannelAttrUpdated(String s, String s1, String s2, String s3) { }
    @Override public void onReconnecting(int i) { }
    @Override public void onReconnected(int i) { }
    @Override public void onChannelUserList(String[] strings, int[] ints) { }
}
