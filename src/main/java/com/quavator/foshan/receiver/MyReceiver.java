/*
 * Handles broadcasts from the JPush SDK and acts on two of them: a received notification and an
 * opened one. A received notification's extras JSON fills the static room and caller fields and
 * pushType. Type "1" goes through the shared Agora signaling instance: it logs in first when the
 * status is 0, otherwise it queries the room's user count at once, and the count callback opens
 * the video call screen. Any other type, or extras that fail to parse, reloads messages through
 * UpDataChart. Opening a notification starts one of two entry activities, and every other action
 * is only logged.
 */
package com.quavator.foshan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.R;
import com.quavator.foshan.agora.openvcall.ui.GroupVideoChatActivity2;
import com.quavator.foshan.database.MyDatabaseHelper;
import com.quavator.foshan.util.UpDataChart;
import com.quavator.foshan.vue.MyPandoraEntry;
import com.quavator.foshan.vue.MyPandoraEntryActivity;

import io.agora.AgoraAPIOnlySignal;
import io.agora.IAgoraAPI;

import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "MyReceiver";
    private SharedPreferences sharedPreferences;
    private String uid;
    private String token;
    private SQLiteDatabase database;
    private MyDatabaseHelper databaseHelper;
    private AgoraAPIOnlySignal agoraAPIOnlySignal;
    /**
     * Kept on the instance so the login helper and the signaling callback, which can run after
     * onReceive has returned, can still read resources and start activities.
     */
    private Context context;
    private String sendUser="";
    public String filePath=null;
    public String localPath=null;
    public Integer fileTime=0;

    /**
     * Static so the latest notification's values are still readable when a login or count query
     * finishes later. Each new notification that parses overwrites them.
     */
    public static String roomName;
    public static String friendName;
    public static String friendId;

    public Handler handler;
    public UpDataChart upDataChart;

    /**
     * Survives across broadcasts. A later notification whose extras fail to parse clears it, so
     * that notification refreshes messages.
     */
    public static String pushType;


    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        agoraAPIOnlySignal = MyApplication.getmAgoraAPI();
        sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // uid and token are null when "userInfo" lacks these keys. A null uid makes the login
        // helper throw, and that exception only reaches the log through the outer catch.
        uid = sharedPreferences.getString("uid", null);
        token = sharedPreferences.getString("token", null);
        databaseHelper = MyApplication.getDatabaseHelper();
        database = databaseHelper.getWritableDatabase();

        upDataChart = new UpDataChart(context);

        Log.e(TAG,"推送----------");

        // Every exception in here is logged and dropped, including one from a missing extras
        // bundle.
        try {
            Bundle bundle = intent.getExtras();
            // Putting the constant first means a null action skips every branch without throwing
            // and ends in the final log.
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 接收Registration Id : " + bundle.getString("cn.jpush.android.REGISTRATION_ID"));

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
                String extras = bundle.getString("cn.jpush.android.EXTRA");

                // A null or empty extra stops handling here, so no field changes and messages are
                // not refreshed.
                if (extras == null || extras.isEmpty())
                    return;
                // getString throws on a missing key. Fields assigned before that key take the new
                // values, and the rest keep the old ones; pushType is cleared, so no call screen opens.
                try {
                    JSONObject json = new JSONObject(extras);
                    roomName = json.getString("roomId");
                    friendId = json.getString("fromUserId");
                    friendName = json.getString("fromUserName");
                    pushType = json.getString("contentType");
                }catch (Exception e){
                    e.printStackTrace();
                    pushType = null;
                }



                // The status is read before the type is checked, although only the type "1" branch
                // uses it.
                int state = agoraAPIOnlySignal.getStatus();
                Log.e(TAG,"信令登录状态------------"+state);
                if (pushType!=null&&!pushType.isEmpty()){
                    if (pushType.equals("1")){
                        // Any entry in activityList stops the call path here.
                        // onChannelQueryUserNumResult checks again, because an entry may appear
                        // before the count arrives.
                        if (MyApplication.getInstance().activityList.size()>0){
                            return;
                        }
                        if (state==0){
                            // 信令未登录时
                            if (MyApplication.iCallBack!=null){
                                // A callback already held by MyApplication is reused. Only when
                                // there is none is this receiver's own callback installed, with
                                // its count query on login success and its screen launch.
                                agoraAPIOnlySignal.callbackSet(MyApplication.iCallBack);
                            }else {
                                addCallback();
                            }
                            // Nothing is queried here. For this path, the count query is made from
                            // onLoginSuccess once login succeeds.
                            loginAgoraAPIOnlySignal();
                        }else {
                            // 信令已登录时
                            agoraAPIOnlySignal.channelQueryUserNum(roomName);
                        }
                    }else{
                        if (upDataChart == null){
                            upDataChart = new UpDataChart(context);
                        }
                        // Any contentType other than "1", for example "2", refreshes messages
                        // instead of starting a call.
                        upDataChart.getLineMessage();
                    }
                }else{
                    // Reached when parsing failed or contentType was empty, and messages are
                    // refreshed the same way.
                    if (upDataChart == null){
                        upDataChart = new UpDataChart(context);
                    }
                    upDataChart.getLineMessage();
                }

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
                Intent i;
                // Any entry in MyApplication's list selects MyPandoraEntryActivity, and an empty
                // list selects MyPandoraEntry.
                if (MyApplication.getInstance().list.size()>0){
                    i = new Intent(context, MyPandoraEntryActivity.class);
                }else {
                    i = new Intent(context, MyPandoraEntry.class);
                }
                // NEW_TASK is needed because the broadcast context is not an activity. Without it,
                // startActivity throws.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);

            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // Defaults to false when the extra is absent.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            Log.e(TAG, "[MyReceiver] onReceive", e);
        }
    }

    /**
     * Logs in with the app id from resources and the stored uid and token. uid.toString() throws
     * when no uid is stored, and onReceive's catch logs that exception.
     */
    private void loginAgoraAPIOnlySignal() {
        String appId = context.getString(R.string.agora_app_id3);
        agoraAPIOnlySignal.login(appId, uid.toString(), token, 0, null);
    }

    private void addCallback() {
        // Only three methods act: onLoginSuccess, onInviteEndByPeer and
        // onChannelQueryUserNumResult. The rest are empty or only log.
        IAgoraAPI.ICallBack iCallBack = new IAgoraAPI.ICallBack() {
            @Override
            public void onLoginSuccess(int i, int i1) {

                // Reads the static roomName at callback time, so it uses the room from the most
                // recent notification, not necessarily the one that started the login.
                agoraAPIOnlySignal.channelQueryUserNum(roomName);
            }

            @Override
            public void onLoginFailed(int i) {

            }

            @Override
            public void onLogout(int i) {

            }

            @Override
            public void onInvokeRet(String s, String s1, String s2) {

            }

            @Override
            public void onMessageSendProgress(String s, String s1, String s2, String s3) {

            }

            @Override
            public void onMessageSendError(String s, int i) {

            }

            @Override
            public void onMessageSendSuccess(String s) {

            }

            @Override
            public void onMessageAppReceived(String s) {

            }

            @Override
            public void onMessageInstantReceive(String s, int i, String s1) {

            }

            @Override
            public void onMessageChannelReceive(String s, String s1, int i, String s2) {

            }

            @Override
            public void onMsg(String s, String s1, String s2) {

            }

            @Override
            public void onBCCall_result(String s, String s1, String s2) {

            }

            @Override
            public void onLog(String s) {

            }

            @Override
            public void onInviteReceived(String s, String s1, int i, String s2) {

            }

            @Override
            public void onInviteReceivedByPeer(String s, String s1, int i) {

            }

            @Override
            public void onInviteAcceptedByPeer(String s, String s1, int i, String s2) {
                Log.e(TAG,"对方加入频道");
            }

            @Override
            public void onInviteRefusedByPeer(String s, String s1, int i, String s2) {
                Log.e(TAG,"对方拒绝了您的视频请求");
            }

            @Override
            public void onInviteFailed(String s, String s1, int i, int i1, String s2) {
                Log.e(TAG,"邀请他们加入房间失败");
            }

            @Override
            public void onInviteEndByPeer(String channel, String s1, int i, String s2) {
                Log.e(TAG,"对方终止呼叫");
                // An end for the latest notification's room exits the app through MyApplication.
                // Ends for other channels are only logged.
                if (channel.equals(roomName)){
                    MyApplication.getInstance().exit();
                }
            }

            @Override
            public void onInviteEndByMyself(String s, String s1, int i) {

            }

            @Override
            public void onInviteMsg(String s, String s1, int i, String s2, String s3, String s4) {

            }

            @Override
            public void onError(String name, int ecode, String desc) {
                Log.e(TAG,name+"---"+ecode+"---"+desc);
            }

            @Override
            public void onQueryUserStatusResult(String s, String s1) {

            }

            @Override
            public void onDbg(String s, byte[] bytes) {

            }

            @Override
            public void onUserAttrResult(String s, String s1, String s2) {

            }

            @Override
            public void onUserAttrAllResult(String s, String s1) {

            }

            @Override
            public void onChannelJoined(String s) {
                Log.e(TAG,"加入房间成功");
            }

            @Override
            public void onChannelJoinFailed(String s, int i) {

            }

            @Override
            public void onChannelLeaved(String s, int i) {

            }

            @Override
            public void onChannelUserJoined(String s, int i) {

            }

            @Override
            public void onChannelUserLeaved(String s, int i) {
                Log.e(TAG,"有人离开房间");
            }

            @Override
            public void onChannelQueryUserNumResult(String channel, int ecode, int num) {
                Log.e(TAG,"查询房间人数回调:"+channel+"---"+ecode+"---"+num);
                if (MyApplication.getInstance().activityList.size()>0){
                    return;
                }
                // The screen opens only when num is above zero. Zero or less does nothing.
                if (num>0){
                    try {
                        // A null pushType throws here and is caught below, so no screen opens. A
                        // type other than "1" also returns without opening one.
                        if (!pushType.equals("1"))return;
                        // Starts the call screen with isCall false, isPush true and isLoginSignal
                        // true, plus the room and caller fields from the latest notification.
                        Intent intent = new Intent(context, GroupVideoChatActivity2.class);
                        intent.putExtra("isCall", false);
                        intent.putExtra("roomName",roomName);
                        intent.putExtra("friendId",friendId);
                        intent.putExtra("isPush",true);
                        intent.putExtra("fName",friendName);
                        intent.putExtra("isLoginSignal",true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onChannelQueryUserIsIn(String s, String s1, int i) {

            }

            @Override
            public void onChannelAttrUpdated(String s, String s1, String s2, String s3) {

            }

            @Override
            public void onReconnecting(int i) {

            }

            @Override
            public void onReconnected(int i) {

            }

            @Override
            public void onChannelUserList(String[] strings, int[] ints) {

            }
        };
        // Replaces the callback the signal instance held before, so this one also receives the
        // results of later queries and invites.
        agoraAPIOnlySignal.callbackSet(iCallBack);
    }
}
