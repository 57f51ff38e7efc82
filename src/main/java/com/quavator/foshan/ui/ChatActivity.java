/*
 * Runs the chat screen for one conversation, either one-on-one (isGroup 1) or group (isGroup 2).
 * initOthers reads the partner from the launching Intent and the user from shared preferences, and
 * builds the SendMessageUtil that sends every outgoing message. initView wires the input bar, the
 * emoji grid and the attachment grid. initData loads stored messages from the local "chart" table
 * into the RecyclerView adapter. A ContentObserver on MyContentProvider reruns initData whenever
 * stored messages change. Attachment and camera screens hand their results back through
 * onActivityResult, which picks a type code (1x for one-on-one, 2x for group) and sends. onCreate
 * must call initOthers before initView, and initView before initData.
 */
package com.quavator.foshan.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.quavator.foshan.Bean.ChartMoreBean;
import com.quavator.foshan.Bean.ChatMsgEntity;
import com.quavator.foshan.IMImpl.IMClientManager;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.MyView.MyButton;
import com.quavator.foshan.R;
import com.quavator.foshan.adapter.ChartMoreAdapter;
import com.quavator.foshan.adapter.ChatRecyclerViewAdapter;
import com.quavator.foshan.agora.openvcall.ui.GroupVideoChatActivity2;
import com.quavator.foshan.database.MyContentProvider;
import com.quavator.foshan.database.MyConverContentProvider;
import com.quavator.foshan.database.MyDatabaseHelper;
import com.quavator.foshan.location.LocationActivity;
import com.quavator.foshan.manager.MediaManager;
import com.quavator.foshan.util.ExpressionUtil;
import com.quavator.foshan.util.ImLogin;
import com.quavator.foshan.util.MyToast;
import com.quavator.foshan.util.OnRecyclerviewItemClickListener;
import com.quavator.foshan.util.SendMessageUtil;
import com.quavator.foshan.util.StatusBarFontUtil;
import com.quavator.foshan.util.Watermark;
import com.quavator.foshan.volley.NetworkUtil;
import com.quavator.foshan.vue.SDKWebViewActivity;

import io.agora.AgoraAPIOnlySignal;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ChatActivity extends FragmentActivity implements View.OnClickListener {

    private String TAG = "GroupVideoChatActivity";
    private AgoraAPIOnlySignal signal;
    private TextView friend_name;
    private EditText chart_et;
    private ImageView chart_more, chart_keyboard;
    /**
     * Shared static flag; nothing in this class reads or writes it.
     */
    public static Boolean ISUPDATE = false;
    /**
     * Set by another screen to make this chat close itself. onResume clears it and then finishes.
     */
    public static Boolean DELETE_GROUP_TAG = false;
    private GridView chart_more_gv, biaoqingGv;
    private List<String> path = new ArrayList<>();
    private TextView chart_send;
    private String uid = null;
    private String token = null;
    public String userIcon = null;
    public String nickName = null;
    private MyButton chart_say_btn;
    private ImageView chart_yuyin, biaoqing;
    /**
     * Message type code for the attachment being sent. The tens digit is 1 for one-on-one and 2
     * for group chats; the units digit picks the kind, e.g. 12 or 22 for an image and 13 or 23 for
     * voice.
     */
    private Integer chart_type;
    private SharedPreferences sharedPreferences;
    /**
     * Static name of the chat shown on screen. initOthers sets it from the Intent, and onResume
     * copies it back into the title and into friendName.
     */
    public static String CURRENT = "";
    private View chart_left;
    private TextView chart_left_name, group_more;
    public String friendIcon;
    private InputFilter inputFilter;
    public String friendId;
    public String friendName;
    private LinearLayout chart_finish;
    private List<ChatMsgEntity> mDataArrays = new ArrayList<>();
    /**
     * Topic the group belongs to; 0 means none. Only a group with a nonzero topicId gets the six
     * extra web-page entries in the attachment grid.
     */
    public int topicId = 0;
    /**
     * 1 marks a one-on-one chat and 2 marks a group. It defaults to 1 when the Intent carries no
     * value.
     */
    public Integer isGroup = 1;
    private XRecyclerView recyclerView = null;
    private ContentObserver observer = null;
    private ConnectivityManager connectivityManager = null;
    private ImLogin imLogin;
    private NetworkInfo networkInfo = null;
    /**
     * Drawable resource ids for the 107 emoji cells, filled by createGridView. A cell whose
     * drawable lookup fails keeps the value 0.
     */
    private int[] imageIds = new int[107];
    String[] expressioniconArr = null;
    String[] expressionStrArr = null;
    /**
     * Two lookup maps built in onCreate from parallel string arrays: icon name to text, and text
     * back to icon name. The send handler passes the icon-to-text map to ExpressionUtil.
     */
    HashMap<String, String> expressioniconMap = new HashMap<String, String>();
    HashMap<String, String> expressionStrMap = new HashMap<String, String>();
    private MyDatabaseHelper databaseHelper;
    /**
     * Number of ten-message windows currently shown. Pull-to-refresh raises it by one, and
     * onNewIntent resets it to 1.
     */
    private int page = 1;
    private LinearLayoutManager linearLayoutManager = null;
    private ChatRecyclerViewAdapter recyclerViewAdapter = null;
    private OnRecyclerviewItemClickListener itemClickListener = null;
    private SendMessageUtil sendMessageUtil = null;
    /**
     * Identifier of a message to jump to, taken from the Intent. When it is set, initData loads
     * the whole conversation instead of a window.
     */
    private String recordMsgIdtf=null;
    /**
     * Cursor row of the message named by recordMsgIdtf, or -1 when that message is absent. Each
     * initData call resets it before scanning.
     */
    private int recordMsgIdtfPos=-1;



    /**
     * Builds the screen in a set order. The emoji maps are filled first, then initOthers must run
     * before initView, because initView reads isGroup, topicId, CURRENT and inputFilter. The
     * adapter and layout manager must exist before initData, since initData notifies the adapter
     * and scrolls the layout manager.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this activity with the application's list of open activities.
        MyApplication.getInstance().addAllActivity(this);
        // The Agora signaling client shared by the application. Video-call invites and onResume
        // use it.
        signal = MyApplication.getmAgoraAPI();

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
        expressioniconArr = getResources().getStringArray(R.array.expressionicon);
        expressionStrArr = getResources().getStringArray(R.array.expressionstr);
        // Walks both arrays by the icon array's length, so the text array must have at least as
        // many entries.
        for (int i = 0; i < expressioniconArr.length; i++) {
            expressioniconMap.put(expressioniconArr[i], expressionStrArr[i]);
            expressionStrMap.put(expressionStrArr[i], expressioniconArr[i]);
        }
        setContentView(R.layout.activity_chart);
        StatusBarFontUtil.setStatusBarMode(this, true, R.color.background);
        databaseHelper = MyApplication.getDatabaseHelper();
        // Row clicks only show a toast with the row's position.
        itemClickListener = new OnRecyclerviewItemClickListener() {
            @Override
            public void onItemClickListener(View view, int position) {
                MyToast.toast(ChatActivity.this, "位置:" + position);
            }
        };
        recyclerViewAdapter = new ChatRecyclerViewAdapter(ChatActivity.this, mDataArrays, itemClickListener);

        initOthers(getIntent());
        initView();
        // The watermark is drawn only when a nickname was read; initOthers supplies an empty
        // string rather than null when none is stored.
        if (nickName != null) {
            Watermark.getInstance().show(ChatActivity.this, R.id.chat_layout, nickName);
        }
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(recyclerViewAdapter);
        // First load: shows the newest ten messages, resets the unread counter (isRed true) and
        // scrolls to the bottom.
        initData(true, page, false);
        recyclerViewAdapter.setOnRemoveListnner(new ChatRecyclerViewAdapter.OnRemoveListnner() {
            @Override
            public void ondelect(int position) {

            }
        });
        recyclerView.setRefreshProgressStyle(22);
        // Only pull-down refresh is used; it pages further back in history.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // layout shrank (e.g. keyboard shown): keep the latest message visible
                if (bottom < oldBottom) {
                    // The 100 ms delay lets the shrunken layout settle before scrolling to the
                    // last item.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(recyclerViewAdapter.getItemCount());
                        }
                    }, 100);

                }

            }
        });
        // Pulling down widens the window by ten older messages. isScroll is true, so initData
        // leaves the scroll position alone instead of jumping to the bottom.
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                page += 1;
                initData(false, page, true);
                if (recyclerView != null) {
                    recyclerView.refreshComplete();
                }

            }

            @Override
            public void onLoadMore() {
                if (recyclerView != null) {
                    recyclerView.setNoMore(true);
                }

            }
        });

        // Must run before the registration below, otherwise a null observer would be registered.
        // onDestroy unregisters the same instance.
        initObserver();
        //注册观察者
        getContentResolver().registerContentObserver(MyContentProvider.CONTENT_URI, true, observer);
    }

    /**
     * Logs into Agora signaling with the app id string resource, the stored uid and the stored
     * token.
     */
    private void loginAgoraAPIOnlySignal() {
        String appId = getString(R.string.agora_app_id3);
        signal.login(appId, uid.toString(), token, 0, null);
    }

    /**
     * Creates the observer, bound to a Handler on the creating (main) thread, so every reload runs
     * on the UI thread.
     */
    private void initObserver() {
        observer = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                // Returning true means changes this screen makes itself, such as its own sent
                // messages, also trigger a reload.
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                // Reloads the current window without resetting unread counts. isScroll is false,
                // so the list scrolls to the newest message or to recordMsgIdtf.
                initData(false, page, false);
            }
        };
    }

    /**
     * Reads all per-conversation state. Both onCreate and onNewIntent call it, so calling it again
     * replaces the partner, the listener registration and the message sender.
     */
    private void initOthers(Intent intent) {
        imLogin = new ImLogin(this);
        //注册消息监听器
        IMClientManager.getInstance(this).getTransDataListener().setChartGUI(this);
        // Points the IM client's data, event and QoS listeners at this activity, so incoming
        // callbacks reach whichever chat screen initialised most recently.
        IMClientManager.getInstance(this).getBaseEventListener().setChartGUI(this);
        IMClientManager.getInstance(this).getMessageQoSListener().setChartGUI(this);
        //表情
        inputFilter = new InputFilter() {
            // Matches characters from the two surrogate-pair emoji blocks and the U+2600 to U+27FF
            // symbol range.
            Pattern pattern = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]",
                    Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Checks the whole inserted chunk. One matching character rejects everything typed
                // or pasted in that edit.
                if (pattern.matcher(source).find()) {     //表情
                    MyToast.toast(ChatActivity.this, "不支持输入法自带的表情");
                    // An empty replacement drops the inserted text after the toast is shown.
                    return "";

                }
                // Null tells the framework to accept the input unchanged.
                return null;
            }
        };
        //从sp中获取用户信息
        sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // uid has no default, so it is null when nothing is stored. The other user fields fall
        // back to empty strings.
        uid = sharedPreferences.getString("uid", null);
        nickName = sharedPreferences.getString("nickName", "");
        userIcon = sharedPreferences.getString("userIcon", "");
        token = sharedPreferences.getString("token", "");
        // The friend id doubles as the conversation id. initData queries messages with it, and the
        // unread reset matches it against the conversation table's fid column.
        friendId = intent.getStringExtra("friendId");
        friendName = intent.getStringExtra("friendName");
        friendIcon = intent.getStringExtra("friendIcon");
        topicId = intent.getIntExtra("topicId", 0);
        isGroup = intent.getIntExtra("isGroup", 1);
        // Null unless the caller wants to open the chat at one specific message.
        recordMsgIdtf=intent.getStringExtra("msgIdtf");
        // Published statically so the title and onResume can read it.
        CURRENT = friendName;
        //消息发送类
        sendMessageUtil = new SendMessageUtil(this, friendId, friendName, friendIcon, isGroup, topicId);
    }

    /**
     * Rebuilds mDataArrays from the database. isRed resets the conversation's unread count, and
     * isScroll true suppresses the jump after loading. Without recordMsgIdtf it loads the newest
     * page*10 rows in timestamp order; with it, it loads the whole conversation so the target row
     * is always included.
     */
    private void initData(boolean isRed, int page, boolean isScroll) {
        // The list is cleared and refilled in place, because the adapter holds this same list
        // object.
        mDataArrays.clear();
        recordMsgIdtfPos = -1;
        //页面数据
        //根据会话id查询消息列表
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String[] selectionArgs = new String[]{String.valueOf(friendId)};
        Cursor cursor = null;
        if (recordMsgIdtf!=null){
            cursor = db.query("chart", null, "conversationID = ?", selectionArgs, null, null, "timeTamp", null);
        }else {
            cursor = db.query("chart", null, "conversationID = ?", selectionArgs, null, null, "timeTamp", null);
            // The first query only counts rows; it is closed and replaced by the limited query
            // below.
            int count = cursor.getCount();
            cursor.close();
            // Skips all but the newest page*10 rows. With 35 rows, page 1 gives offset 25 (rows 25
            // to 34) and page 2 gives offset 15. With 5 rows the offset is negative and is clamped
            // to 0.
            int offset = count - page * 10;
            if (offset <= 0) {
                offset = 0;
            }
            // The limit string becomes SQLite's "offset,count" form. Asking for count rows after
            // the offset simply returns every remaining row.
            cursor = db.query("chart", null, "conversationID = ?", selectionArgs, null, null, "timeTamp", offset + "," + count);
        }

        while (cursor.moveToNext()) {
            Integer msgType = cursor.getInt(cursor.getColumnIndex("msgType"));
            Log.i("gdl", "msgtype=" + msgType);
            int isSend = cursor.getInt(cursor.getColumnIndex("isSend"));
            ChatMsgEntity entity = new ChatMsgEntity();
            entity.setDate(cursor.getString(cursor.getColumnIndex("timeTamp")));
            // isSend 0 marks an outgoing message. For incoming messages whose type's tens digit is
            // 2 (group types 21 to 27), the sender's name is also attached so group rows can show
            // it.
            if (isSend == 0) {
                entity.setMsgType(false);
            } else {
                entity.setMsgType(true);
                if (msgType / 10 == 2) {
                    entity.setName(cursor.getString(cursor.getColumnIndex("fromName")));
                }
            }
            entity.setMessage(cursor.getString(cursor.getColumnIndex("msgContent")));
            entity.setIcon(cursor.getString(cursor.getColumnIndex("sendUserIcon")));
            entity.setType(cursor.getInt(cursor.getColumnIndex("msgType")));
            entity.setVoiceTime(cursor.getString(cursor.getColumnIndex("fileTime")));
            entity.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));
            entity.setMsgState(cursor.getInt(cursor.getColumnIndex("msgState")));
            entity.setMsgIdtf(cursor.getString(cursor.getColumnIndex("msgIdtf")));
            entity.setVideoBitPath(cursor.getString(cursor.getColumnIndex("videoBit")));
            entity.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
            entity.setFriendId(friendId);
            Log.i("gdl", "msg=" + entity.toString());
            // In the full-load branch the cursor position equals the list index, so the matched
            // row can be scrolled to directly.
            if (recordMsgIdtf!=null && recordMsgIdtf.equals(cursor.getString(cursor.getColumnIndex("msgIdtf")))){
                recordMsgIdtfPos=cursor.getPosition();
            }
            mDataArrays.add(entity);
        }

        // Notifies the adapter after the whole list is rebuilt, so it never sees a half-filled
        // list.
        recyclerViewAdapter.notifyDataSetChanged();

        if (mDataArrays.size() > 0) {
            // A scroll happens only when messages exist and the caller allowed it. A matched
            // target message wins; otherwise the list goes to the end.
            if (!isScroll){
                if (recordMsgIdtf!=null && recordMsgIdtfPos!=-1){
                    linearLayoutManager.scrollToPosition(recordMsgIdtfPos);
                }else {
                    linearLayoutManager.scrollToPosition(recyclerViewAdapter.getItemCount());
                }
            }

        }
        cursor.close();
        // Looks up the conversation row whose fid equals friendId and writes num = 0 to it through
        // the conversation provider, which notifies that provider's observers. The id string is
        // passed as the selection argument, and the provider decides how to apply it.
        if (isRed) {
            //查询该会话的id
            SQLiteDatabase tDb = databaseHelper.getWritableDatabase();
            Cursor cursor1 = tDb.rawQuery("select id from conversation where fid = ?", selectionArgs);
            ContentValues values = new ContentValues();
            if (cursor1 != null && cursor1.moveToNext()) {
                values.put("num", 0);
                getContentResolver().update(MyConverContentProvider.CONTENT_URI, values, cursor1.getString(0), null);

            }
            cursor1.close();
        }
    }

    /**
     * Finds and wires every view. It relies on initOthers having set CURRENT, isGroup, topicId and
     * inputFilter first.
     */
    private void initView() {
        recyclerView = (XRecyclerView) findViewById(R.id.chat_recyclerview);
        chart_finish = (LinearLayout) findViewById(R.id.chart_finish);
        friend_name = (TextView) findViewById(R.id.chart_friend_name);
        friend_name.setText(CURRENT);
        biaoqingGv = (GridView) findViewById(R.id.chart_biaoqing_gv);
        // Must come after biaoqingGv is found, since it fills that grid.
        createGridView();
        chart_et = (EditText) findViewById(R.id.chart_et);
        chart_et.addTextChangedListener(new MyEditTextChangeListener());
        chart_et.setOnClickListener(this);
        // Focusing the text field hides both the attachment grid and the emoji grid.
        chart_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    chart_more_gv.setVisibility(View.GONE);
                    biaoqingGv.setVisibility(View.GONE);
                }
            }
        });
        // Adds the emoji-rejecting filter; the length filter's cap is Integer.MAX_VALUE.
        chart_et.setFilters(new InputFilter[]{inputFilter, new InputFilter.LengthFilter(Integer.MAX_VALUE)});
        chart_yuyin = (ImageView) findViewById(R.id.chart_yuyin);
        chart_yuyin.setOnClickListener(this);
        chart_send = (TextView) findViewById(R.id.chart_send);
        chart_send.setOnClickListener(this);
        chart_finish.setOnClickListener(this);
        group_more = (TextView) findViewById(R.id.group_more_tv);
        group_more.setOnClickListener(this);
        biaoqing = (ImageView) findViewById(R.id.chart_biaoqing);
        biaoqing.setOnClickListener(this);
        chart_more = (ImageView) findViewById(R.id.chart_more);
        chart_more.setOnClickListener(this);
        chart_keyboard = (ImageView) findViewById(R.id.chart_keyboard);
        chart_keyboard.setOnClickListener(this);
        chart_say_btn = (MyButton) findViewById(R.id.chart_say_btn);
        chart_say_btn.setOnClickListener(this);
        chart_more_gv = (GridView) findViewById(R.id.chart_gv);
        // The first six entries always appear in this order. The six topic entries are appended
        // only for a group with a nonzero topicId, so positions 6 to 11 exist only then.
        ArrayList<ChartMoreBean> list = new ArrayList<>();
        list.add(new ChartMoreBean("图片", R.drawable.chat_img));
        list.add(new ChartMoreBean("视频", R.drawable.chat_video));
        list.add(new ChartMoreBean("拍摄", R.drawable.chat_camera));
        list.add(new ChartMoreBean("文件", R.drawable.chat_file));
        list.add(new ChartMoreBean("视频通话", R.drawable.chat_video_call));
        list.add(new ChartMoreBean("位置", R.drawable.chat_location));
        if (isGroup == 2) {
            if (topicId != 0) {
                list.add(new ChartMoreBean("通知", R.drawable.chat_notice));
                list.add(new ChartMoreBean("会议", R.drawable.chat_meeting));
                list.add(new ChartMoreBean("任务", R.drawable.chat_task));
                list.add(new ChartMoreBean("素材", R.drawable.chat_source_material));
                list.add(new ChartMoreBean("稿件", R.drawable.chat_manuscript));
                list.add(new ChartMoreBean("策划讨论", R.drawable.chat_talks));
            }
        }
        ChartMoreAdapter adapter = new ChartMoreAdapter(list, ChatActivity.this);
        chart_more_gv.setAdapter(adapter);
        chart_more_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the list built above. Storage, camera and location entries ask
                // for the permission first and open their screen only once it is already granted.
                // Each started screen has its own request code (101 to 106), which
                // onActivityResult matches.
                switch (position) {
                    case 0:
                        goPicker();
                        break;
                    case 1:
                        if (ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, 106);
                        }
                        break;
                    case 2:
                        if (ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.CAMERA},
                                    1);
                        } else {
                            Intent intent = new Intent(ChatActivity.this, ShotActivity.class);
                            startActivityForResult(intent, 102);
                        }
                        break;
                    case 3:
                        if (ContextCompat.checkSelfPermission(ChatActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(ChatActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        } else {
                            Intent intent = new Intent(ChatActivity.this, FilesActivity.class);
                            startActivityForResult(intent, 103);
                        }
                        break;
                    case 4:
                        // In a one-on-one chat the friend is invited straight into a new room
                        // named uid_milliseconds. In a group, a member picker opens and
                        // onActivityResult case 105 sends the invites.
                        if (isGroup==1) {
                            MyApplication.groupVideo = false;
                            Intent intent = new Intent(ChatActivity.this, GroupVideoChatActivity2.class);
                            String rName = uid + "_" + new Date().getTime();
                            signal.channelInviteUser2(rName, friendId, null);
                            intent.putExtra("roomName", rName);
                            intent.putExtra("isCall", true);
                            intent.putExtra("fName", friendName);
                            intent.putExtra("friendId", friendId);
                            startActivity(intent);
                        }
                        else{
                            Intent intent = new Intent(ChatActivity.this, DeleteGroupUsersActivity.class);
                            intent.putExtra("video", true);
                            intent.putExtra("groupId", friendId);
                            intent.putExtra("groupName", friendName);
                            startActivityForResult(intent, 105);
                        }
                        // Hides the grid for the video entry; the line after the switch hides it
                        // for every entry.
                        chart_more_gv.setVisibility(View.GONE);
                        break;
                    case 5:
                        if (ContextCompat.checkSelfPermission(ChatActivity.this,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    1);
                        } else {
                            Intent intent = new Intent(ChatActivity.this, LocationActivity.class);
                            startActivityForResult(intent, 104);
                        }
                        break;
                    case 6:
                        Intent intent = new Intent(ChatActivity.this, SDKWebViewActivity.class);
                        intent.putExtra("groupId", friendId);
                        intent.putExtra("topicId", topicId);
                        intent.putExtra("url", "notices");
                        startActivity(intent);
                        break;
                    case 7:
                        Intent intent1 = new Intent(ChatActivity.this, SDKWebViewActivity.class);
                        intent1.putExtra("groupId", friendId);
                        intent1.putExtra("topicId", topicId);
                        intent1.putExtra("url", "meetings");
                        startActivity(intent1);
                        break;
                    case 8:
                        Intent intent2 = new Intent(ChatActivity.this, SDKWebViewActivity.class);
                        intent2.putExtra("groupId", friendId);
                        intent2.putExtra("topicId", topicId);
                        intent2.putExtra("url", "tasks");
                        startActivity(intent2);
                        break;
                    case 9:
                        Intent intent3 = new Intent(ChatActivity.this, SDKWebViewActivity.class);
                        intent3.putExtra("groupId", friendId);
                        intent3.putExtra("topicId", topicId);
                        intent3.putExtra("url", "materials");
                        startActivity(intent3);
                        break;
                    case 10:
                        Intent intent4 = new Intent(ChatActivity.this, SDKWebViewActivity.class);
                        intent4.putExtra("groupId", friendId);
                        intent4.putExtra("topicId", topicId);
                        intent4.putExtra("url", "manuscripts");
                        startActivity(intent4);
                        break;
                    case 11:
                        Intent intent5 = new Intent(ChatActivity.this, SDKWebViewActivity.class);
                        intent5.putExtra("groupId", friendId);
                        intent5.putExtra("topicId", topicId);
                        intent5.putExtra("url", "talks");
                        startActivity(intent5);
                        break;
                }
                chart_more_gv.setVisibility(View.GONE);
            }
        });
        // Voice recordings are sent as type 13, or 23 in a group. Seconds are truncated and one is
        // added, so a 3.7 s clip is sent as "4".
        chart_say_btn.setAudioFinishRecorderListener(new MyButton.AudioFinishRecorderListener() {
            @Override
            public void onFinish(float seconds, String filePath) {
                File file = new File(filePath);
                if (isGroup == 2) {
                    chart_type = 23;
                } else {
                    chart_type = 13;
                }
                sendMessageUtil.sendFileMessage(filePath, chart_type, file, "" + ((int) seconds + 1));
            }
        });
        // Inflates a detached copy of the incoming-message row; nothing here adds it to the
        // screen. The visible group-members button is toggled by chat type in the same branch.
        chart_left = getLayoutInflater().inflate(R.layout.chatting_item_msg_text_left, null);
        chart_left_name = (TextView) chart_left.findViewById(R.id.msg_name);
        if (isGroup == 2) {
            chart_left_name.setVisibility(View.VISIBLE);
            group_more.setVisibility(View.VISIBLE);
        } else {
            chart_left_name.setVisibility(View.GONE);
            group_more.setVisibility(View.GONE);
        }
    }

    /**
     * Handles every clickable control registered in initView. The voice, keyboard and emoji
     * buttons swap which of the text field, the record button and the two grids are visible.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chart_finish:
                finish();
                break;
            case R.id.chart_send:
                String msgText = chart_et.getText().toString().trim();
                // The trimmed text is run through ExpressionUtil with the pattern for emoji codes
                // f000 to f107 and the icon-to-text map. The empty check runs on the converted
                // result.
                msgText = ExpressionUtil.getExpressionStr(ChatActivity.this, msgText, "f0[0-9]{2}|f10[0-7]", expressioniconMap);
                if (msgText.isEmpty()) {
                    MyToast.toast(this, "消息不能为空");
                } else {
                    // Text is sent as type 21 in a group and 11 otherwise. The field is cleared
                    // only after a send call.
                    if (isGroup == 2) {
                        sendMessageUtil.sendMessage(msgText, 21);
                    } else {
                        sendMessageUtil.sendMessage(msgText, 11);
                    }
                    chart_et.setText("");
                }
                break;
            // The keyboard is hidden before the grid is shown, so the two do not stack on screen.
            case R.id.chart_more:
                closeInputMethod();
                chart_more_gv.setVisibility(View.VISIBLE);
                biaoqingGv.setVisibility(View.GONE);
                break;
            case R.id.group_more_tv:
                Intent intent = new Intent(this, GroupUsersActivity.class);
                intent.putExtra("groupId", friendId);
                intent.putExtra("groupName", friendName);
                intent.putExtra("groupIcon", friendIcon);
                intent.putExtra("isGroup", isGroup);
                intent.putExtra("topicId", topicId);
                startActivity(intent);
                break;
            case R.id.chart_keyboard:
                chart_keyboard.setVisibility(View.GONE);
                chart_say_btn.setVisibility(View.GONE);
                chart_yuyin.setVisibility(View.VISIBLE);
                chart_et.setVisibility(View.VISIBLE);
                chart_more_gv.setVisibility(View.GONE);
                break;
            case R.id.chart_biaoqing:
                closeInputMethod();
                chart_keyboard.setVisibility(View.GONE);
                chart_say_btn.setVisibility(View.GONE);
                chart_yuyin.setVisibility(View.VISIBLE);
                chart_et.setVisibility(View.VISIBLE);
                biaoqingGv.setVisibility(View.VISIBLE);
                chart_more_gv.setVisibility(View.GONE);
                break;
            // Switches to voice mode: the record button and keyboard toggle appear, while the text
            // field and voice toggle become INVISIBLE, keeping their space in the layout.
            case R.id.chart_yuyin:
                chart_et.setFocusable(true);
                chart_et.setFocusableInTouchMode(true);
                closeInputMethod();
                chart_more_gv.setVisibility(View.GONE);
                biaoqingGv.setVisibility(View.GONE);
                chart_keyboard.setVisibility(View.VISIBLE);
                chart_say_btn.setVisibility(View.VISIBLE);
                chart_yuyin.setVisibility(View.INVISIBLE);
                chart_et.setVisibility(View.INVISIBLE);

                break;
            case R.id.chart_et:
                chart_more_gv.setVisibility(View.GONE);
                biaoqingGv.setVisibility(View.GONE);
                break;
            // Only asks for the microphone permission when it is missing. Recording itself is
            // handled inside MyButton, and results arrive through the listener set in initView.
            case R.id.chart_say_btn:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                }
                break;
        }
    }

    /**
     * Each request code also expects a specific result code from its screen: 1004 for the image
     * picker, 102 (video) or 101 (photo) for the camera screen, 103 for files, 104 for location,
     * 105 for the member picker, and RESULT_OK for the system video picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            //图片相册选择
            case 101:
                // Every image the picker returns is sent as its own message, in the order
                // returned.
                if (resultCode == 1004 && data != null && requestCode == 101) {
                    ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                    if (images != null && images.size() > 0) {
                        for (int i = 0; i < images.size(); i++) {
                            String picPath = images.get(i).path;
                            if (isGroup == 2) {
                                chart_type = 22;      //类型为群组图片
                            } else {
                                chart_type = 12;      //单聊类型为为图片
                            }
                            sendMessageUtil.sendFileMessage(picPath, chart_type, new File(picPath), null);
                        }
                    }
                }
                break;
            //图片或视频拍摄
            case 102:
                if (resultCode == 102 && data != null) {     //视频
                    String videoPath = data.getStringExtra("videoPath");
                    File file = new File(videoPath);
                    if (isGroup == 2) {
                        chart_type = 24;      //类型为群组视频
                    } else {
                        chart_type = 14;      //单聊类型为为视频
                    }
                    // The video's size is sent as the extra text. When getFileSize returns null,
                    // 1024 is sent instead.
                    Long size = getFileSize(file);
                    if (size == null) size = 1024l;
                    String fileSize = size + "";
                    sendMessageUtil.sendFileMessage(videoPath, chart_type, file, fileSize);
                } else if (resultCode == 101 && data != null) {    //图片
                    String pic = data.getStringExtra("picPath");
                    if (isGroup == 2) {
                        chart_type = 22;      //类型为群组图片
                    } else {
                        chart_type = 12;      //单聊类型为为图片
                    }
                    sendMessageUtil.sendFileMessage(pic, chart_type, new File(pic), null);
                }
                break;
            case 103:
                if (resultCode == 103 && data != null) {
                    if (isGroup == 2) {
                        chart_type = 25;      //类型为群组文档
                    } else {
                        chart_type = 15;      //单聊类型为为文档
                    }
                    // Only the first returned file path is sent.
                    ArrayList<String> list = data.getStringArrayListExtra("filesPath");
                    String filePath = list.get(0);
                    File file = new File(filePath);
                    Long size = getFileSize(file);
                    // Unlike the video case, a null size is passed on as null.
                    String fileSize = size == null ? null : "" + size;
                    sendMessageUtil.sendFileMessage(filePath, chart_type, new File(filePath), fileSize);

                }

                break;
            case 104:
                // The location screen's "data" extra is sent as the text of a type 17 or 27
                // message.
                if (resultCode == 104 && data != null) {
                    if (isGroup == 2) {
                        chart_type = 27;      //类型为群组地址
                    } else {
                        chart_type = 17;      //单聊类型为为地址
                    }
                    sendMessageUtil.sendMessage(data.getStringExtra("data"), chart_type);
                }
                break;
            case 105:
                if (resultCode == 105 && data != null) {
                    String userIds = data.getStringExtra("userIds");
                    // The member picker returns ids joined by commas. Every id is invited into one
                    // room named uid_milliseconds, and the caller then joins that room with
                    // groupVideo set to true.
                    String[] split = userIds.split(",");
                    String roomName = uid + "_" + new Date().getTime();
                    for (int i = 0; i < split.length; i++) {
                        signal.channelInviteUser2(roomName, split[i], null);
                    }
                    MyApplication.groupVideo = true;
                    Intent videoIntent = new Intent(ChatActivity.this, GroupVideoChatActivity2.class);
                    videoIntent.putExtra("roomName", roomName);
                    videoIntent.putExtra("isCall", true);
                    videoIntent.putExtra("fName", friendName);
                    videoIntent.putExtra("friendId", friendId);
                    startActivity(videoIntent);
                }
                break;
            case 106:
                // Looks up the picked video's file path through the media store. Only paths ending
                // in mp4 or MP4 are sent, with the size column as the extra text.
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    ContentResolver resolver = getContentResolver();  //查询内容解析者
                    Cursor cursor = resolver.query(uri, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {  //移动游标
                            int idx = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                            String path = cursor.getString(idx);  //获得要PATH字段的值
                            if (!(path.endsWith("mp4") || path.endsWith("MP4"))) {
                                MyToast.toast(this, "请选择视频");
                            } else {
                                int idx1 = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                                int duration = cursor.getInt(idx1);  //获得视频播放时间
                                int idx2 = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                                // The size column is read as a long and sent as the file-size
                                // text.
                                long size = cursor.getLong(idx2);  //获得视频大小

                                int idx3 = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                                String videoPath = cursor.getString(idx3);
                                Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MICRO_KIND);

                                if (isGroup == 2) {
                                    chart_type = 24;      //类型为群组视频
                                } else {
                                    chart_type = 14;      //单聊类型为为视频
                                }
                                sendMessageUtil.sendFileMessage(path, chart_type, new File(path), String.valueOf(size));
                            }
                        }
                        cursor.close();
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Opens the multi-image picker under request code 101.
     */
    private void goPicker() {
        Intent intent = new Intent(ChatActivity.this, ImageGridActivity.class);
        startActivityForResult(intent, 101);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    /**
     * Pauses media playback while the screen is not in front; onResume resumes it and onDestroy
     * releases it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MediaManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before finishing, so the next chat screen does not also close.
        if (ChatActivity.DELETE_GROUP_TAG) {
            ChatActivity.DELETE_GROUP_TAG = false;
            finish();
        }
        // CURRENT is static and can change while this screen is paused (a group rename sets it), so
        // the title, the name and the sender are reread on resume.
        friend_name.setText(CURRENT);
        if (!TextUtils.equals(CURRENT, friendName)) {
            friendName = CURRENT;
            sendMessageUtil = new SendMessageUtil(this, friendId, friendName, friendIcon, isGroup, topicId);
        }
        // Asks the shared signaling client for its status on every resume.
        signal.getStatus();
        MediaManager.resume();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the observer registered in onCreate, so database changes stop reaching this
        // destroyed activity.
        getContentResolver().unregisterContentObserver(observer);
        // Clears the conversation id as the activity is destroyed.
        friendId = null;
        super.onDestroy();
        MediaManager.release();

    }

    /**
     * 关闭手机键盘
     */
    private void closeInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the input method manager reports it is active, using the
        // text field's window token.
        boolean isOpen = imm.isActive();
        if (isOpen) {
            imm.hideSoftInputFromWindow(chart_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);//隐藏键盘
        }
    }


    /**
     * 获取指定文件大小
     */
    public Long getFileSize(File file) {
        // Returns the byte count reported by the stream's available(). It returns null when the
        // file is absent or reading throws.
        Long size = null;
        try {
            if (file.exists()) {
                FileInputStream fis = null;
                fis = new FileInputStream(file);
                size = (long) fis.available();
                fis.close();
            } else {
                file.createNewFile();
                Log.e("获取文件大小", "文件不存在!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return size;
    }

    /**
     * Posts the sender and receiver ids and names, the given type and an empty roomId to the IM
     * push endpoint. The response handler does nothing beyond its superclass.
     */
    public void pushUser(String type) {
        Map<String, String> map = new HashMap<>();
        map.put("fromUserId", uid);
        map.put("toUserId", friendId);
        map.put("fromUserName", nickName);
        map.put("toUserName", friendName);
        map.put("type", type);
        map.put("roomId", "");

        NetworkUtil.getInstance().post(this, "http://im.example:9802/im/jgpush/sendMessage", map, 200, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        });
    }


    /**
     * Fills the emoji grid with 107 cells whose drawables are found by reflection on R.drawable.
     */
    private void createGridView() {
        List<Map<String, Object>> listItems = new ArrayList<>();
        for (int i = 0; i < 107; i++) {
            try {
                // Names are zero-padded to three digits: i = 7 looks up f007, i = 42 looks up f042
                // and i = 106 looks up f106.
                if (i < 10) {
                    Field field = R.drawable.class.getDeclaredField("f00" + i);
                    int resourceId = Integer.parseInt(field.get(null).toString());
                    imageIds[i] = resourceId;
                } else if (i < 100) {
                    Field field = R.drawable.class.getDeclaredField("f0" + i);
                    int resourceId = Integer.parseInt(field.get(null).toString());
                    imageIds[i] = resourceId;
                } else {
                    Field field = R.drawable.class.getDeclaredField("f" + i);
                    int resourceId = Integer.parseInt(field.get(null).toString());
                    imageIds[i] = resourceId;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // Each cell is added even when its lookup failed, so grid positions always match
            // imageIds indexes.
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("image", imageIds[i]);
            listItems.add(listItem);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, listItems, R.layout.team_layout_single_expression_cell,
                new String[]{"image"}, new int[]{R.id.image});
        biaoqingGv.setAdapter(adapter);
        biaoqingGv.setGravity(Gravity.CENTER);

        biaoqingGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Scales the tapped emoji to 45x45 pixels, then draws it at the bar_height
                // dimension as an image span over its four-character code. The field keeps the
                // code text, which the send handler converts.
                Bitmap bitmap = BitmapFactory.decodeResource(ChatActivity.this.getResources(),
                        imageIds[position % imageIds.length]);
                bitmap = Bitmap.createScaledBitmap(bitmap, 45, 45, true);
                String faceText;
                // Rebuilds the same padded code used for the lookup, e.g. position 5 gives f005.
                // Every code is four characters long, which is why the span covers 0 to 4.
                if (position < 10) {
                    faceText = "f00" + position;
                } else if (position < 100) {
                    faceText = "f0" + position;
                } else {
                    faceText = "f" + position;
                }
                Drawable drawable = new BitmapDrawable(bitmap);

                int textSize = (int) ChatActivity.this.getResources().getDimension(R.dimen.bar_height);
                drawable.setBounds(0, 0, textSize, textSize);
                ImageSpan imageSpan = new ImageSpan(drawable);
                SpannableString spanString = new SpannableString(faceText);
                spanString.setSpan(imageSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                chart_et.append(spanString);
            }
        });
    }


    /**
     * Switches between the attachment button and the send button as the text changes. Blank or
     * whitespace-only text shows the attachment button; anything else shows send.
     */
    public class MyEditTextChangeListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().trim().isEmpty()) {
                chart_more.setVisibility(View.VISIBLE);
                chart_send.setVisibility(View.INVISIBLE);
            } else {
                chart_more.setVisibility(View.GONE);
                chart_send.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * On each finger-down the event is always passed on; the checks only add side effects. A touch
     * on the send button skips them, so sending does not close the keyboard first. A touch outside
     * the text field hides the keyboard, and a touch on the message list also hides both grids.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {//点击EditText之外的区域时自动关闭键盘
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getRawX();
            int y = (int) ev.getRawY();

            if (!isTouchPointInView(chart_send, x, y)) {
                if (isShouldHideInput(ev)) {
                    closeInputMethod();
                }
                if (isTouchPointInView(recyclerView, x, y)) {
                    chart_more_gv.setVisibility(View.GONE);
                    biaoqingGv.setVisibility(View.GONE);
                    return super.dispatchTouchEvent(ev);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true when the touch falls outside the text field's window rectangle, with its edges
     * counting as outside. It returns false when the field does not exist yet.
     */
    private boolean isShouldHideInput(MotionEvent event) {

        if (chart_et != null) {
            int[] location = {0, 0};
            chart_et.getLocationInWindow(location);
            int left = location[0],
                    top = location[1],
                    bottom = top + chart_et.getHeight(),
                    right = left + chart_et.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * Compares raw screen coordinates with the view's on-screen rectangle from its measured size,
     * edges included. It returns false for a null view.
     */
    private boolean isTouchPointInView(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        int[] leftTop = {0, 0};
        view.getLocationOnScreen(leftTop);
        int left = leftTop[0];
        int top = leftTop[1];
        int bottom = top + view.getMeasuredHeight();
        int right = left + view.getMeasuredWidth();
        if (y >= top && y <= bottom && x >= left
                && x <= right) {
            return true;
        }
        return false;
    }

    /**
     * Called when this activity is reused for a new Intent. It rereads the partner, rebuilds the
     * sender and reloads from page 1, resetting that conversation's unread count.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initOthers(intent);
        page = 1;
        initData(true, page, false);
    }
}
