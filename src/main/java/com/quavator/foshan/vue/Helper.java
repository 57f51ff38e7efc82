/*
 * Bridges page-level actions to native Android work: signing in and out, caching friend and group
 * records in the local SQLite user table, deleting conversations, sending notices and shared
 * files, opening chat screens and downloading files. login is the main entry: it stores session
 * fields in the userInfo preferences, wipes local chat data when a different uid signs in, logs in
 * the signalling and IM clients, then posts three requests whose replies come back to a Handler as
 * what codes 200, 201 and 202. Those replies feed saveFriendsInfo, saveGroupsInfo and the launcher
 * badge, and the first two also fill the static friendsMap and groupsMap of
 * MyPandoraEntryActivity. The fields context, uid, token, signal and sharedPreferences are set by
 * login and read later by loginAgoraAPIOnlySignal and logout, so login must run first on the same
 * instance; logout alone reloads the preferences and signal client when they are still null.
 */
package com.quavator.foshan.vue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.igexin.sdk.PushManager;
import com.quavator.foshan.IMImpl.IMClientManager;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.R;
import com.quavator.foshan.database.MyConverContentProvider;
import com.quavator.foshan.ui.ChatActivity;
import com.quavator.foshan.ui.WebViewActivity;
import com.quavator.foshan.util.FileUtils;
import com.quavator.foshan.util.ImLogin;
import com.quavator.foshan.util.SendMessageUtil;
import com.quavator.foshan.util.SharedPreferenceUtil;
import com.quavator.foshan.util.ThreadManager;
import com.quavator.foshan.util.UpDataChart;
import com.quavator.foshan.volley.DownloadUtil;
import com.quavator.foshan.volley.NetworkUtil;

import io.agora.AgoraAPIOnlySignal;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-instance session state; a fresh instance has null token, signal and handler and uid 0
 * until login succeeds.
 */
public class Helper {
    /**
     * Set only by login, and loginAgoraAPIOnlySignal reads it for the app id, so login must run
     * before that method.
     */
    private Activity context;
    private String TAG = "Helper";
    private String userName = null;
    /**
     * Stays 0 until a successful login reads userId; the badge log line and every request body
     * built by login use this value.
     */
    private int uid;
    private String token = null;
    private AgoraAPIOnlySignal signal = null;
    private Observer onLoginSucessObserver = null;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Created anew on each login call; it receives replies keyed 200 for friends, 201 for groups
     * and 202 for the unread count.
     */
    private Handler handler = null;
    private String imLoginTag;

    public void toUpdate(){
        // Does nothing while the static entry activity reference is null.
        if(MyPandoraEntryActivity.context != null){
            MyPandoraEntryActivity.context.update(true);
        }
    }

    public void appBack(Activity activity){
        Log.i("helper","appBack");
        // With false the task is moved back only when this activity is the root of its task;
        // otherwise nothing moves, and the activity is not finished either way.
        activity.moveTaskToBack(false);
    }

    public void loadOk(Activity activity){
        // The cast is unchecked, so the caller must be a MyPandoraEntryActivity or a
        // ClassCastException is thrown; message 1 is posted to its handler before the UpDataChart
        // fetch starts.
        MyPandoraEntryActivity myPandoraEntryActivity = (MyPandoraEntryActivity)activity;
        myPandoraEntryActivity.handler.sendEmptyMessage(1);
        UpDataChart upDataChart = new UpDataChart(activity);
        upDataChart.getLineMessage();

    }
    /**
     * Removes one conversation: its messages from chart and its row from conversation, then
     * notifies the provider URI so observers reload. conversationId must parse as an int, so a
     * value like "12a" throws NumberFormatException before either delete runs. The conversation
     * delete matches on fid alone, so id 7 removes that row whatever isGroup is.
     */
    public void deleteChat(Activity activity,int isGroup,String conversationId){
        SQLiteDatabase writableDatabase = MyApplication.getDatabaseHelper().getWritableDatabase();
        int fid = Integer.parseInt(conversationId);
        String del_chart_conversationsql = "delete from chart where isGroup = "+isGroup+" and conversationID = "+conversationId;
        String del_conversationssql = "delete from conversation where fid = "+fid;
        writableDatabase.execSQL(del_chart_conversationsql);
        writableDatabase.execSQL(del_conversationssql);
        writableDatabase.close();
        // The notification is sent after both deletes so listeners read the post-delete state.
        activity.getContentResolver().notifyChange(MyConverContentProvider.CONTENT_URI, null);
    }

    public void callAndroidMethodBack(Activity activity){
        activity.finish();
    }

    /**
     * The caller must be an SDKWebViewActivity, whose groupId and topicId pick the target group.
     * The message goes out with type code 26 and the activity then finishes; any exception is only
     * printed, so on failure the activity stays open.
     */
    public void sendNotice(Activity activity,String data){
        Log.i("helper","sendNotice data="+data);
        SDKWebViewActivity mActivity = (SDKWebViewActivity)activity;
        try {
            JSONObject group = MyPandoraEntryActivity.groupsMap.get(Integer.valueOf(mActivity.groupId));
            String groupName = group == null ? null : group.optString("groupName", null);
            String groupIcon = group == null ? null : group.optString("groupIcon", null);
            // Only a missing name triggers the database lookup; a map entry that has a name but no
            // icon keeps the null icon. If several isGroup 2 rows match, the last one read wins.
            if(groupName == null){
                SQLiteDatabase writableDatabase = MyApplication.getDatabaseHelper().getWritableDatabase();
                String sql = "select nickName,userIcon from user where isGroup = 2 and uid = ?";
                Cursor cursor = writableDatabase.rawQuery(sql,new String[]{mActivity.groupId});
                if(cursor != null){
                    while (cursor.moveToNext()) {
                        groupName = cursor.getString(0);
                        groupIcon = cursor.getString(1);
                    }
                    cursor.close();
                }
            }
            SendMessageUtil sendMessageUtil = new SendMessageUtil(activity,mActivity.groupId,groupName,groupIcon,2,mActivity.topicId);
            sendMessageUtil.sendMessage(data,26);
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one file message per comma-separated user id, then opens ChatActivity for the first
     * id. Incoming type 1, 2 and 3 become message types 12, 15 and 14; any other number passes
     * through unchanged, and a non-numeric type throws and aborts before anything is sent.
     */
    public void fileShare(Activity activity,String data){
        Log.i("helper","fileShare data="+data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            String userIds = jsonObject.optString("userIds");
            int type = Integer.parseInt(jsonObject.optString("type"));
            if(type == 1){
                type = 12;
            }else if(type == 2){
                type = 15;
            }else if(type == 3){
                type = 14;
            }
            String url = jsonObject.optString("url");
            String filesize = jsonObject.optString("size");
            // Splitting an empty userIds yields one empty element, so the loop still runs once.
            String[] split = userIds.split(",");
            String nickName = null;
            String userIcon = null;
            String firstName = null;
            String firstIcon = null;
            // Each pass looks up that id's nickname and icon among isGroup 1 rows; resetting both
            // to null at the end of the pass makes the nickName guard force a fresh lookup for
            // every id.
            for(int i = 0;i < split.length;i++){
                if(nickName == null) {
                    SQLiteDatabase writableDatabase = MyApplication.getDatabaseHelper().getWritableDatabase();
                    String sql = "select nickName,userIcon from user where isGroup = 1 and uid = ?";
                    Cursor cursor = writableDatabase.rawQuery(sql,new String[]{split[i]});
                    if(cursor != null){
                        while (cursor.moveToNext()) {
                            nickName = cursor.getString(0);
                            userIcon = cursor.getString(1);
                        }
                        cursor.close();
                    }
                }
                Log.i("helper","fileShare id="+split[i]);
                SendMessageUtil sendMessageUtil = new SendMessageUtil(activity, split[i], nickName, userIcon, 1,0);
                sendMessageUtil.sendFileMessage2(url,type,filesize);
                // The first id's name and icon are kept for the chat screen opened after the loop;
                // for ids "5,9" ChatActivity opens on 5.
                if(i == 0){
                    firstName = nickName;
                    firstIcon = userIcon;
                }
                nickName = null;
                userIcon = null;
            }
            Intent intent = new Intent(activity, ChatActivity.class);
            intent.putExtra("friendId", String.valueOf(split[0]));
            intent.putExtra("friendName", firstName);
            intent.putExtra("friendIcon", firstIcon);
            intent.putExtra("isGroup", 1);
            intent.putExtra("topicId", 0);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.i("helper","fileShare err="+e.getMessage());
            e.printStackTrace();
        }
    }

    public void finish(Activity activity){
        activity.finish();
    }
    /**
     * Adds a group both to groupsMap and to user as an isGroup 2 row, then opens its chat from the
     * same JSON. A missing friendId, friendName, friendIcon or topicId throws before any write;
     * toChat also reads "typeu", so groupInfo without it stores the group but opens no screen.
     */
    public void insertGroup(Activity activity,String groupInfo){
        try {
            JSONObject jsonObject = new JSONObject(groupInfo);
            Integer groupId = jsonObject.getInt("friendId");
            String userName = jsonObject.getString("friendName");
            String nickName = jsonObject.getString("friendName");
            String userIcon = jsonObject.getString("friendIcon");
            Integer topicId = jsonObject.getInt("topicId");
            SQLiteDatabase writableDatabase = MyApplication.getDatabaseHelper().getWritableDatabase();
            JSONObject group = new JSONObject();
            group.put("groupId",groupId);
            group.put("groupName",userName);
            group.put("nickName",nickName);
            group.put("groupIcon",userIcon);
            group.put("topicId",topicId);
            // The map entry is written before the insert, so if the insert throws the map holds
            // the group while the table does not.
            MyPandoraEntryActivity.groupsMap.put(jsonObject.getInt("friendId"),group);
            writableDatabase.execSQL("insert into user(uid, userName, nickName, userIcon, isGroup, topicId) values(?,?,?,?,?,?)",new Object[]{groupId,userName,nickName,userIcon,2,topicId});
            toChat(activity,groupInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * When status is 1, replaces all cached groups: every isGroup 2 row is deleted, then one row
     * per element of data is inserted and groupsMap updated. Any other status leaves the table
     * untouched, and groups dropped on the server remain in groupsMap because the map is only
     * added to.
     */
    public void saveGroupsInfo(String data){
        try {
            JSONObject groupObj = new JSONObject(data);
            int code = groupObj.getInt("status");
            if(code == 1){
                // getJSONArray throws rather than returning null when data is absent, so that case
                // lands in the catch before anything is deleted.
                JSONArray userArray = new JSONObject(data).getJSONArray("data");
                if(userArray != null){
                    SQLiteDatabase writableDatabase = MyApplication.getDatabaseHelper().getWritableDatabase();
                    writableDatabase.execSQL("delete from user where isGroup = 2");
                    // A malformed element stops the loop part way, leaving the old groups already
                    // deleted and only the earlier new ones inserted.
                    for(int i = 0;i < userArray.length();i++){
                        JSONObject group = userArray.getJSONObject(i);
                        MyPandoraEntryActivity.groupsMap.put(group.getInt("groupId"),group);
                        Integer groupId = group.getInt("groupId");
                        String userName = group.getString("groupName");
                        String nickName = group.getString("groupName");
                        String userIcon = group.getString("groupIcon");
                        Integer topicId = group.getInt("topicId");
                        writableDatabase.execSQL("insert into user(uid, userName, nickName, userIcon, isGroup, topicId) values(?,?,?,?,?,?)",new Object[]{groupId,userName,nickName,userIcon,2,topicId});
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same replace-all scheme as saveGroupsInfo for isGroup 1 rows, keyed by userId in friendsMap.
     */
    public void saveFriendsInfo(String data){
        try {
            JSONObject user = new JSONObject(data);
            int resultCode = user.getInt("status");
            if(resultCode == 1){
                JSONArray result = user.getJSONArray("data");
                if(result != null){
                    SQLiteDatabase writableDatabase = MyApplication.getDatabaseHelper().getWritableDatabase();
                    writableDatabase.execSQL("delete from user where isGroup = 1");
                    for(int i = 0;i < result.length();i++){
                        JSONObject user_sub = result.getJSONObject(i);
                        MyPandoraEntryActivity.friendsMap.put(user_sub.getInt("userId"),user_sub);
                        // Absent optional fields are stored as SQL NULL and a missing depId as 0;
                        // every row is tagged isGroup 1 with topicId 0.
                        writableDatabase.execSQL("insert into user(uid, userName, nickName, tel, userIcon, longitude, latitude, depId, depName, isGroup, topicId) values(?,?,?,?,?,?,?,?,?,?,?)" ,new Object[]{user_sub.getInt("userId"),user_sub.optString("userName",null),user_sub.optString("nickName",null),user_sub.optString("tel",null),user_sub.optString("userIcon",null),user_sub.optString("longitude",null),user_sub.optString("latitude",null),user_sub.optInt("depId"),user_sub.optString("depName",null),1,0});
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the sign-in reply; only code 0 continues. On success it saves the session fields,
     * clock offset and uid, clears cached chats if another user was signed in before, starts the
     * push alias, signalling and IM logins, then requests friends, groups and the unread count.
     */
    public void login(Activity activity, String data){
        context = activity;
        sharedPreferences = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 200:
                        String friendInfo = msg.obj.toString();
                        saveFriendsInfo(friendInfo);
                        break;
                    case 201:
                        String groupInfo = msg.obj.toString();
                        saveGroupsInfo(groupInfo);
                        break;
                    case 202:
                        try {
                            // A missing or non-numeric data value leaves badgeCount at 0, which
                            // clears the launcher badge.
                            String badgeCountStr = new JSONObject(String.valueOf(msg.obj)).optString("data");
                            int badgeCount = 0;
                            try {
                                badgeCount = Integer.parseInt(badgeCountStr);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.i("gdl","number = "+badgeCount+",uid="+uid);
                            // The raw count is stored even when negative, while the branch below
                            // applies any count of 0 or less to the badge as 0.
                            sharedPreferences.edit().putInt("badgeCount",badgeCount).commit();
                            if (badgeCount > 0) {
                                ShortcutBadger.applyCount(activity, badgeCount);
                            } else {
                                ShortcutBadger.applyCount(activity, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        try {
            JSONObject jsonObject = new JSONObject(data);
            Integer code = jsonObject.getInt("code");
            String jsessionId = jsonObject.getString("JSESSIONID");
            // Read before the commit below, so it still holds the previous user's uid for the
            // switch check.
            String my_uid = sharedPreferences.getString("uid", null);
            if(code == 0){
                editor.putString("JSESSIONID", jsessionId);
                JSONObject result = jsonObject.getJSONObject("result");
                // Each getString or getInt in this block throws when its key is absent, which
                // skips the commit and every later step because the catch only prints.
                editor.putString("nickName", result.getString("nickName"));
                editor.putString("userIcon", result.getString("userIcon"));
                userName = result.getString("userName");
                editor.putString("userName", userName);
                token = result.getString("token");
                editor.putString("token", token);
                uid = result.getInt("userId");
                editor.putString("caibianHost",result.getString("caibianHost"));
                editor.putString("moni", result.getString("moni"));
                editor.putString("uid", String.valueOf(uid));
                //系统时间
                Long systemTime = result.getLong("time");
                // timeDif is the absolute server-minus-device gap and isAdd its sign: server
                // 1000500 and device 1000000 store isAdd true and timeDif 500. Equal clocks write
                // neither key, so values from a previous login remain.
                Long localTime = new Date().getTime();
                if(systemTime != null) {
                    if (systemTime > localTime) {
                        editor.putBoolean("isAdd", true);
                        editor.putLong("timeDif", systemTime - localTime);
                    } else if (systemTime < localTime) {
                        editor.putBoolean("isAdd", false);
                        editor.putLong("timeDif", localTime - systemTime);
                    }
                }
                editor.commit();
                // A first login with no stored uid keeps the tables; a stored uid of 7 and a new
                // uid of 9 deletes all chart, user and conversation rows and reloads messages.
                if(my_uid != null && !(String.valueOf(uid).equals(my_uid))){
                    SQLiteDatabase writableDatabase = MyApplication.getDatabaseHelper().getWritableDatabase();
                    writableDatabase.delete("chart", null, null);
                    writableDatabase.delete("user", null, null);
                    writableDatabase.delete("conversation", null, null);
                    writableDatabase.close();
                    context.getContentResolver().notifyChange(MyConverContentProvider.CONTENT_URI, null);
                    UpDataChart upDataChart = new UpDataChart(activity);
                    upDataChart.getLineMessage();
                }
                signal = MyApplication.getmAgoraAPI();
                // The callback is attached before the login below so events from that login reach
                // it.
                signal.callbackSet(MyApplication.getICallBack());
                PushManager.getInstance().bindAlias(activity, String.valueOf(uid), "2");
                Log.i("GetuiSdkDemo","uid="+uid);
                loginAgoraAPIOnlySignal();
                ImLogin imLogin = new ImLogin(context);
                imLogin.doLogin();
            }else{
                // a refused sign-in has no user id of its own to fetch with
                return;
            }
            // The same userId and release_sign map is posted to both lookup endpoints; their
            // replies are parsed on the handler, not here.
            Map<String, String> hashMap = new HashMap<String,String>();
            hashMap.put("userId",String.valueOf(uid));
            hashMap.put("release_sign","foshan");
            NetworkUtil.getInstance().post(activity,"http://media-server.example:9802/im/member/getAllUserInfo",hashMap,200,handler);
            NetworkUtil.getInstance().post(activity,"http://media-server.example:9802/im/group/getGroupInfoByUserId",hashMap,201,handler);
            Map<String, String> hashMap_badgeCount = new HashMap<String,String>();
            hashMap_badgeCount.put("currentUserId",String.valueOf(uid));
            hashMap_badgeCount.put("release_sign","foshan");
            NetworkUtil.getInstance().post(activity,"http://media-server.example:8088/fsCommandSystem/source/queryUnReadNums",hashMap_badgeCount,202,handler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Logs out first whenever getStatus is not 0, then logs in with the app id resource, the uid
     * as account and the token, all taken from the last successful login.
     */
    private void loginAgoraAPIOnlySignal(){
        String appId = context.getString(R.string.agora_app_id3);
        int status = signal.getStatus();
        if(status != 0){
            signal.logout();
        }
        signal.login(appId, String.valueOf(uid),token,0,null);
    }
    /**
     * Requires friendId, friendName, friendIcon and typeu; topicId is optional and falls back to 0
     * through the inner catch. typeu becomes the isGroup extra of ChatActivity.
     */
    public void toChat(Activity activity,String data){
        try {
            Log.i("helper","toChat data="+data);
            JSONObject jsonObject = new JSONObject(data);
            Integer groupId = jsonObject.getInt("friendId");
            String groupName = jsonObject.getString("friendName");
            String groupIcon = jsonObject.getString("friendIcon");
            Integer isgroup = jsonObject.getInt("typeu");
            Integer topicid = 0;
            try{
                topicid = jsonObject.getInt("topicId");
            }catch (Exception e){
                e.printStackTrace();
            }
            Intent intent = new Intent( activity,ChatActivity.class);
            intent.putExtra("friendId",String.valueOf(groupId));
            intent.putExtra("friendName", groupName);
            intent.putExtra("friendIcon", groupIcon);
            intent.putExtra("isGroup",isgroup);
            intent.putExtra("topicId",topicid);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Downloads a file on the shared thread pool into MyApplication.filePath. With type 0 the file
     * is opened once downloaded or when already present; otherwise the entry activity's handler
     * gets 200 after a new download, 202 when the file already exists, and 201 on any failure, and
     * a new download also fires a download-log request.
     */
    public void lookFile(Activity activity, String data,int type){
        try {
            JSONObject jsonObject = new JSONObject(data);
            String url = jsonObject.getString("url");
            String fileName = jsonObject.getString("fileName");
            // With no fileName the last path segment of the url is used, so a url ending
            // "/a/b.pdf" gives "b.pdf".
            if(TextUtils.isEmpty(fileName)){
                fileName = url.substring(url.lastIndexOf("/")+1,url.length());
            }
            // Reduces the name to its last segment after "/" or "\\" so no directory part reaches
            // httpDown; "x/../y.doc" becomes "y.doc".
            fileName = toBaseName(fileName);
            // A bare "." or ".." has no separator to strip, so it is rejected here and the throw
            // lands in the outer catch before any download starts.
            if(".".equals(fileName) || "..".equals(fileName)){
                throw new IllegalArgumentException("Invalid file name: " + fileName);
            }
            // Copied into a final local because the anonymous Runnable can only capture
            // effectively final variables, and fileName was reassigned.
            final String finalFilename = fileName;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                        DownloadUtil.get().httpDown(url, MyApplication.filePath, finalFilename, new DownloadUtil.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File f) {
                            Log.i("gdl","filepath"+f.getPath());
                            // type is captured from the parameter: 0 opens the file, any other
                            // value notifies the entry activity instead.
                            if(type == 0) {
                                FileUtils.openFile(f.getPath(), activity);
                            } else {
                                MyPandoraEntryActivity.context.handler.sendEmptyMessage(200);
                                String file_id="";
                                String currentUserId="";
                                // A missing file_id or currentUserId leaves that part empty in the
                                // log url rather than skipping the request.
                                try {
                                    file_id = jsonObject.getString("file_id");
                                    currentUserId = jsonObject.getString("currentUserId");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String getUrl = "http://media-server.example:8088/fsCommandSystem/file/saveDownloadLog?"+
                                        "release_sign=foshan&currentUserId="+currentUserId+"&file_id="+file_id;
                                NetworkUtil.getInstance().get(getUrl, new NetworkUtil.RequestResponse() {
                                    @Override
                                    public void success(String response) {
                                        Log.e("hyy", "下载文件返回：--"+response);
                                    }
                                    @Override
                                    public void error(String response) {
                                        Log.e("hyy", "下载文件报错：--"+response);
                                    }
                                });
                            }
                        }
                        @Override
                        public void onFileIsExit(String filePath) {
                            Log.i("gdl","file is exit");
                            if(type == 0) {
                                FileUtils.openFile(filePath, activity);
                            } else {
                                MyPandoraEntryActivity.context.handler.sendEmptyMessage(202);
                            }
                        }
                        @Override
                        public void onDownloadFailed(Exception e) {
                            Log.i("gdl","downerror"+e.getMessage());
                            MyPandoraEntryActivity.context.handler.sendEmptyMessage(201);
                        }
                    });
                }
            };
            ThreadManager.THREAD_POOL_EXECUTOR.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the part after the last "/" or "\\"; with neither present lastIndexOf gives -1 and
     * the whole name is returned, so "a\\b/c.txt" and "c.txt" both give "c.txt".
     */
    private static String toBaseName(String name){
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(index + 1);
    }

    //打开GPS
    public void openGPS(Activity activity){
        // The location_open flag is saved first; the location service starts only while
        // location_is_on reads false, so a repeat call does not start it again.
        SharedPreferenceUtil.saveBoolean("location_open",true);
        if(!SharedPreferenceUtil.getBoolean("location_is_on",false)){
            ((MyApplication)activity.getApplication()).startLocation();
        }
    }
    //关闭GPS
    public void closeGPS(Activity activity){
        // The flag is cleared and stopLocation runs whether or not location was running.
        SharedPreferenceUtil.saveBoolean("location_open",false);
        ((MyApplication)activity.getApplication()).stopLocation();
    }
    public void toManuscripts(Activity activity){
        Intent intent = new Intent(activity, WebViewActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 注销
     */
    public void logout(Activity activity) {
        // The IM sign-out runs on a background task that is not awaited; the remaining steps run
        // at once on the calling thread.
        doLogout(activity);

        MyApplication.getInstance().logout();
        JPushInterface.setAlias(activity, 1, "");
        // Reloaded when login never ran on this instance, so the stored uid can still be unbound.
        if(sharedPreferences == null){
            sharedPreferences = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        }
        PushManager.getInstance().unBindAlias(activity,sharedPreferences.getString("uid",""),true,"1");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only JSESSIONID is removed; uid and the profile fields stay, which lets the next login
        // compare uids and clear local data when a different user signs in.
        editor.remove("JSESSIONID");
        editor.commit();
        // Falls back to the shared signalling client when login did not set it on this instance.
        if(signal == null){
            signal = MyApplication.getmAgoraAPI();
        }
        signal.logout();
    }
    /**
     * Sends the sign-out packet in doInBackground and resets the IM client's init flag even when
     * sending throws; in that case code stays -1 and onPostExecute logs the failure message, since
     * only 0 counts as success.
     */
    private void doLogout(Activity activity) {
        new AsyncTask<Object, Integer, Integer>()
        {
            @Override
            protected Integer doInBackground(Object... arg0) {
                int code = -1;

                try {
                    code = LocalUDPDataSender.getInstance(activity).sendLoginout();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                IMClientManager.getInstance(activity).resetInitFlag();

                return code;
            }

            @Override
            protected void onPostExecute(Integer code) {
                if (code == 0) {
                    Log.d("TAG", "注销登陆请求已完成！");
                } else {
                    Log.d("TAG", "注销登陆请求失败！");
                }
            }
        }.execute();
    }
}
