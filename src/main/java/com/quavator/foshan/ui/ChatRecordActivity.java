/*
 * Shows one conversation's stored chat history in three tab panels: a newest-first message list
 * with a content search, a group member list sorted by pinyin initial with a letter sidebar and a
 * name filter, and a date picker. onCreate binds the views, then initOther reads the intent extras
 * and loads every message of the conversation from the local "chart" table, then initData fetches
 * the group's members over the network. Picking a message or a date opens ChatActivity with that
 * message's msgIdtf, and picking a member opens UserChatRecordActivity. The groupId extra filters
 * every query and is forwarded in every intent this screen starts.
 */
package com.quavator.foshan.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavator.foshan.Bean.ChatMsgEntity;
import com.quavator.foshan.Bean.GroupUsers;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.MyView.SideBar;
import com.quavator.foshan.R;
import com.quavator.foshan.adapter.BaseRecyclerAdapter;
import com.quavator.foshan.adapter.ConAdapter;
import com.quavator.foshan.adapter.FriendAdapter;
import com.quavator.foshan.database.MyDatabaseHelper;
import com.quavator.foshan.util.CharacterParser;
import com.quavator.foshan.util.MyToast;
import com.quavator.foshan.util.PinyinComparator1;
import com.quavator.foshan.util.StatusBarFontUtil;
import com.quavator.foshan.volley.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天记录
 * */
public class ChatRecordActivity extends FragmentActivity implements View.OnClickListener,TextView.OnEditorActionListener {
    private RecyclerView conversationRv,groupUserRv;
    private ImageView finishIv;
    private EditText conSearchEt,userSearchEt;
    private TextView allTv,userTv,timeTv,allLineTv,userLineTv,timeLineTv;
    private PinyinComparator1 pinyinComparator1;//排序
    private CharacterParser characterParser;//汉字转拼音
    private DatePicker datePicker;
    private SideBar sideBar;
    /**
     * groupId, groupName and groupIcon are read from the launching intent in initOther and
     * forwarded unchanged in every outgoing intent; groupId is also the conversationID bound into
     * every database query.
     */
    private String groupId = null,groupName,groupIcon;
    /**
     * Both default to 0 when the launching intent does not carry them.
     */
    private int isGroup,topicId;
    private MyDatabaseHelper databaseHelper;
    private Gson gson = null;
    private FriendAdapter groupUserAdapter = null;
    private ConAdapter conAdapter = null;
    /**
     * Holds the full sorted member list so the name filter can rebuild the adapter from it; each
     * member response is appended to it.
     */
    private List<GroupUsers.DataBean.UsersBean> friendDatas = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_record);
        StatusBarFontUtil.setStatusBarMode(this, true, R.color.background);
        // The order matters: initOther sets adapters on the RecyclerViews bound in initView, and
        // the member callback started by initData sorts with pinyinComparator1 and fills
        // groupUserAdapter, both created in initOther.
        initView();
        initOther();
        initData();
    }

    /**
     * Binds the views, gives both lists vertical layout managers and wires the tab, search,
     * sidebar and date listeners; the listeners read the adapters only when they fire, after
     * initOther has created them.
     */
    private void initView() {
        finishIv = (ImageView)findViewById(R.id.finish_iv);
        conSearchEt = (EditText)findViewById(R.id.con_search_et);
        userSearchEt = (EditText)findViewById(R.id.user_search_et);
        allTv = (TextView)findViewById(R.id.all_tv);
        allLineTv = (TextView)findViewById(R.id.all_tv_line);
        userTv = (TextView)findViewById(R.id.user_tv);
        userLineTv = (TextView)findViewById(R.id.user_tv_line);
        timeTv = (TextView)findViewById(R.id.time_tv);
        timeLineTv = (TextView)findViewById(R.id.time_tv_line);
        conversationRv = (RecyclerView)findViewById(R.id.rv_conversation);
        groupUserRv = (RecyclerView)findViewById(R.id.rv_group_user);
        sideBar = (SideBar)findViewById(R.id.side_bar);
        datePicker = (DatePicker)findViewById(R.id.date_picker);


        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(this);
        linearLayoutManager1.setOrientation(LinearLayoutManager.VERTICAL);
        conversationRv.setLayoutManager(linearLayoutManager1);

        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(this);
        linearLayoutManager2.setOrientation(LinearLayoutManager.VERTICAL);
        groupUserRv.setLayoutManager(linearLayoutManager2);

        allTv.setOnClickListener(this);
        userTv.setOnClickListener(this);
        timeTv.setOnClickListener(this);

        finishIv.setOnClickListener(this);
        conSearchEt.setOnEditorActionListener(this);

        userSearchEt.addTextChangedListener(new MyEditTextChangeListener());
        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(
                new SideBar.OnTouchingLetterChangedListener() {

                    @Override
                    public void onTouchingLetterChanged(String s) {
                        //该字母首次出现的位置
                        int position = groupUserAdapter.getPositionForSection(s.charAt(0));
                        if (position != -1) {
                            groupUserRv.scrollToPosition(position+1);
                        }

                    }
                });
        // The picker opens on the current day, and setMaxDate, taken from the moment initView
        // runs, keeps later days from being chosen.
        Calendar ca = Calendar.getInstance();
        int mYear = ca.get(Calendar.YEAR);
        int mMonth = ca.get(Calendar.MONTH);
        int mDay = ca.get(Calendar.DAY_OF_MONTH);
        Date date = new Date();
        datePicker.setMaxDate(date.getTime());
        datePicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Log.e("hyy",year+"-"+ ((monthOfYear + 1 < 10) ? ("0" + (monthOfYear + 1)) : (monthOfYear + 1)) +"-"+((dayOfMonth < 10) ? ("0" + dayOfMonth) : dayOfMonth));

                // DatePicker months start at 0, so month index 2 and day 5 in year Y give "Y-03-05
                // 00:00:00" here and "Y-03-05 23:59:59" below, spanning the whole chosen day.
                String time1 =year+"-"+ ((monthOfYear + 1 < 10) ? ("0" + (monthOfYear + 1)) : (monthOfYear + 1)) +"-"+((dayOfMonth < 10) ? ("0" + dayOfMonth) : dayOfMonth)+" 00:00:00";
                String time2 =year+"-"+ ((monthOfYear + 1 < 10) ? ("0" + (monthOfYear + 1)) : (monthOfYear + 1)) +"-"+((dayOfMonth < 10) ? ("0" + dayOfMonth) : dayOfMonth)+" 23:59:59";
                // date2ms returns 0 if parsing fails, which would move the lower bound of the
                // range to the epoch.
                Long stamp1 = date2ms(time1);
                Long stamp2 = date2ms(time2);

                selectChatByTime(stamp1,stamp2);
            }

        });
    }
    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string in the device's default time zone into epoch
     * milliseconds; a parse failure returns 0 instead of throwing, and each call builds its own
     * formatter.
     */
    public long date2ms(String time) {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = dateTimeFormat.parse(time);
            return date.getTime();
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * Reads the extras before the first query because initChatData filters by groupId, then
     * creates both adapters with their click handlers.
     */
    private void initOther() {
        gson = new Gson();
        groupId = getIntent().getStringExtra("groupId");
        groupName = getIntent().getStringExtra("groupName");
        groupIcon = getIntent().getStringExtra("groupIcon");
        isGroup = getIntent().getIntExtra("isGroup", 0);
        topicId = getIntent().getIntExtra("topicId", 0);

        conAdapter = new ConAdapter(this);
        conversationRv.setAdapter(conAdapter);
        conAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Object obj) {
                Intent intent = new Intent(ChatRecordActivity.this, ChatActivity.class);
                intent.putExtra("friendId", groupId);
                intent.putExtra("friendName", groupName);
                intent.putExtra("friendIcon", groupIcon);
                intent.putExtra("isGroup", isGroup);
                intent.putExtra("topicId", topicId);
                // The clicked row is cast to ChatMsgEntity, and its msgIdtf is sent with the same
                // conversation extras that selectChatByTime sends.
                intent.putExtra("msgIdtf",((ChatMsgEntity)obj).getMsgIdtf());
                startActivity(intent);
            }
        });
        groupUserAdapter = new FriendAdapter(this);
        groupUserRv.setAdapter(groupUserAdapter);
        groupUserAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Object obj) {
                Intent intent = new Intent(ChatRecordActivity.this, UserChatRecordActivity.class);
                intent.putExtra("groupId", groupId);
                // The clicked row is cast to a member bean, and that member's id goes as
                // selectUserId next to the group extras.
                intent.putExtra("selectUserId", ((GroupUsers.DataBean.UsersBean) obj).getUserId());
                intent.putExtra("groupName", groupName);
                intent.putExtra("groupIcon", groupIcon);
                intent.putExtra("isGroup", isGroup);
                intent.putExtra("topicId", topicId);
                startActivity(intent);
            }
        });

        characterParser = CharacterParser.getInstance();
        pinyinComparator1 = new PinyinComparator1();
        databaseHelper = MyApplication.getDatabaseHelper();
        // A null value loads every message of the conversation with no content filter.
        initChatData(null);
    }

    /**
     * Finds messages of this conversation whose timeTamp lies inclusively between the two stamps;
     * the stamps are written into the selection text while only groupId is bound. With no ordering
     * given, the first row SQLite returns is the one used.
     */
    public void selectChatByTime(Long stamp1,Long stamp2) {//传入时间，找到该时间的聊天记录并且跳转到该消息

        SQLiteDatabase db_read = databaseHelper.getWritableDatabase();
        Cursor cursor = db_read.query("chart", null, "conversationID = ? and timeTamp between "+stamp1+" and "+stamp2, new String[]{String.valueOf(groupId)}, null, null, null, null);

        // Stays null when no row matches, which picks the toast branch below.
        String msgIdtf = null;

        if (cursor.moveToNext()){
            msgIdtf = cursor.getString(cursor.getColumnIndex("msgIdtf"));

        }
        // The cursor is closed before the next screen starts, whichever branch follows.
        cursor.close();
        if(msgIdtf==null){
            MyToast.toast(ChatRecordActivity.this,"没有该日期消息");
        }else {
            Intent intent = new Intent(ChatRecordActivity.this, ChatActivity.class);
            intent.putExtra("friendId", groupId);
            intent.putExtra("friendName", groupName);
            intent.putExtra("friendIcon", groupIcon);
            intent.putExtra("isGroup", isGroup);
            intent.putExtra("topicId", topicId);
            intent.putExtra("msgIdtf", msgIdtf);
            startActivity(intent);
        }
    }

    /**
     * Loads this conversation's messages newest first by timeTamp; a null value loads all rows,
     * and otherwise LIKE '%value%' keeps rows whose msgContent contains value, so a % or _ typed
     * in the search acts as a wildcard.
     */
    public void initChatData(String value) {
        ArrayList<ChatMsgEntity> chatData = new ArrayList<>();
        ChatMsgEntity msg;

        SQLiteDatabase db_read = databaseHelper.getWritableDatabase();
        Cursor cursor;
        if(value==null){

            cursor = db_read.query("chart", null, "conversationID = ?", new String[]{String.valueOf(groupId)}, null, null, "timeTamp desc", null);

        }
        else{

            cursor = db_read.query("chart", null, "conversationID = ? and msgContent like ?", new String[]{String.valueOf(groupId), "%"+value+"%"}, null, null, "timeTamp desc", null);

        }



        while (cursor.moveToNext()) {
            // isSend 0 maps to setMsgType(false) below, and any other value maps to true.
            int direction = cursor.getInt(cursor.getColumnIndex("isSend"));
             msg = new ChatMsgEntity();
            // The timestamp is read as text and stored as the entity's date without conversion.
            String timeTamp = cursor.getString(cursor.getColumnIndex("timeTamp"));
            msg.setDate(timeTamp);
            Log.e("hyy","时间：   "+cursor.getString(cursor.getColumnIndex("timeTamp")));

            if (direction==0)
                msg.setMsgType(false);
            else
                msg.setMsgType(true);

            msg.setName(cursor.getString(cursor.getColumnIndex("fromName")));
            msg.setMessage(cursor.getString(cursor.getColumnIndex("msgContent")));
            msg.setIcon(cursor.getString(cursor.getColumnIndex("sendUserIcon")));
            msg.setType(cursor.getInt(cursor.getColumnIndex("msgType")));
            msg.setVoiceTime(cursor.getString(cursor.getColumnIndex("fileTime")));
            msg.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));
            msg.setMsgState(cursor.getInt(cursor.getColumnIndex("msgState")));
            msg.setMsgIdtf(cursor.getString(cursor.getColumnIndex("msgIdtf")));
            msg.setVideoBitPath(cursor.getString(cursor.getColumnIndex("videoBit")));
            msg.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
            Log.i("gdl","msg="+msg.toString());
            chatData.add(msg);

        }
        // The whole list goes to the adapter in one call after the cursor is drained.
        conAdapter.addData(chatData);
        cursor.close();
    }

    /**
     * Requests members only when groupId is non-empty; otherwise it only logs. The Handler is
     * created on the thread running onCreate, so handleMessage runs there, and messages whose what
     * is not 200 are ignored.
     */
    private void initData() {
        if ((groupId != null) && (!groupId.isEmpty())) {


            /**
             *  获取群组成员
             **/
            Map params = new HashMap();
            params.put("groupId", groupId);
            params.put("release_sign","foshan");
            NetworkUtil.getInstance().post(ChatRecordActivity.this, "http://im-server.example:9802/im/group/getGroupUserByGroupId", params, 200, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 200) {
                        try {
                            // A null msg.obj or a parse failure throws into the catch below, which
                            // shows the same network toast as an empty result.
                            String result = msg.obj.toString();
                            if (result != null && (!result.isEmpty())) {
                                GroupUsers data = gson.fromJson(result, GroupUsers.class);
                                if (data != null) {//users
                                    // A response with no data object throws here and is caught
                                    // below.
                                    List<GroupUsers.DataBean.UsersBean> users = data.getData().getUsers();
                                    List<GroupUsers.DataBean.UsersBean> SourceDataList = filledData(users);
                                    // Sorting before storing keeps friendDatas and the adapter in
                                    // the same order, which the sidebar's letter lookup scrolls
                                    // through.
                                    Collections.sort(SourceDataList, pinyinComparator1);
                                    friendDatas.addAll(SourceDataList);
                                  // The cast holds because filledData always returns an ArrayList.
                                  groupUserAdapter.addData((ArrayList<GroupUsers.DataBean.UsersBean>) SourceDataList);//显示数据
                                }
                            } else {
                                MyToast.toast(ChatRecordActivity.this, "网络异常...");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            MyToast.toast(ChatRecordActivity.this, "网络异常...");
                        }
                    }
                }
            });
        } else {
            Log.e("GroupUsersActivity", "没有拿到群组id");
        }
    }

    /**
     * 为成员列表填充数据，并设置排序首字母
     */
    private List<GroupUsers.DataBean.UsersBean> filledData(List<GroupUsers.DataBean.UsersBean> data) {
        // Copies each member's nickname, icon, id and username into a new bean, so the response
        // objects are not changed, and adds a sort letter.
        List<GroupUsers.DataBean.UsersBean> mFriendsBean = new ArrayList<>();

        for (int i = 0; i < data.size(); i++) {
            GroupUsers.DataBean.UsersBean usersBean = new GroupUsers.DataBean.UsersBean();
            usersBean.setNickName(data.get(i).getNickName());
            usersBean.setUserIcon(data.get(i).getUserIcon());
            usersBean.setUserId(data.get(i).getUserId());
            usersBean.setUserName(data.get(i).getUserName());
            //汉字转换成拼音
            String pinyin = characterParser.getSelling(data.get(i).getNickName());
            // Falls back to the username's pinyin when the nickname yields none.
            if (pinyin == null || pinyin.isEmpty()) {
                pinyin = characterParser.getSelling(data.get(i).getUserName());
            }
            // Pinyin "zhang" gives "Z", which matches [A-Z] and is kept; pinyin starting "1" gives
            // "1", which fails the match and becomes "#"; null or empty pinyin gives "#" directly.
            String sortString = pinyin == null || pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                usersBean.setSortLetters(sortString.toUpperCase());
            } else {
                usersBean.setSortLetters("#");
            }

            mFriendsBean.add(usersBean);
        }
        return mFriendsBean;

    }

    /**
     * Each tab shows its own underline and panel and hides the others; the sidebar appears only on
     * the member tab. The time tab leaves both search fields as they were.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.all_tv:
                allLineTv.setVisibility(View.VISIBLE);
                userLineTv.setVisibility(View.GONE);
                timeLineTv.setVisibility(View.GONE);
                conversationRv.setVisibility(View.VISIBLE);
                groupUserRv.setVisibility(View.GONE);
                sideBar.setVisibility(View.GONE);

                conSearchEt.setVisibility(View.VISIBLE);
                userSearchEt.setVisibility(View.GONE);
                datePicker.setVisibility(View.GONE);
                break;
            case R.id.finish_iv:
                finish();
                break;
            case R.id.time_tv:
                allLineTv.setVisibility(View.GONE);
                userLineTv.setVisibility(View.GONE);
                timeLineTv.setVisibility(View.VISIBLE);
                conversationRv.setVisibility(View.GONE);
                groupUserRv.setVisibility(View.GONE);
                sideBar.setVisibility(View.GONE);
                datePicker.setVisibility(View.VISIBLE);
                break;
            case R.id.user_tv:
                allLineTv.setVisibility(View.GONE);
                userLineTv.setVisibility(View.VISIBLE);
                timeLineTv.setVisibility(View.GONE);
                conversationRv.setVisibility(View.GONE);
                groupUserRv.setVisibility(View.VISIBLE);
                sideBar.setVisibility(View.VISIBLE);

                conSearchEt.setVisibility(View.GONE);
                userSearchEt.setVisibility(View.VISIBLE);
                datePicker.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard search action reloads; trimmed empty text reloads all messages. True
        // is returned for every action, so the event is always consumed.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (!conSearchEt.getText().toString().trim().isEmpty()) {
                initChatData(conSearchEt.getText().toString().trim());
            } else {
                initChatData(null);
            }
        }




        return true;
    }

    /**
     * Refilters the member list on every text change using the whole current field text; the match
     * is a case-sensitive substring test on nickName against friendDatas, not on the list already
     * shown.
     */
    public class MyEditTextChangeListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(userSearchEt.getText().toString().trim().isEmpty()){
                // friendDatas itself goes to the adapter; the cast holds because the field starts
                // as an ArrayList.
                groupUserAdapter.addData((ArrayList<GroupUsers.DataBean.UsersBean>) friendDatas);
            }else{//显示搜索内容
                List<GroupUsers.DataBean.UsersBean> data = new ArrayList<>();
                for(GroupUsers.DataBean.UsersBean bean:friendDatas){
                    if(bean.getNickName().contains(userSearchEt.getText().toString().trim())){
                        data.add(bean);
                    }
                }
                groupUserAdapter.addData((ArrayList<GroupUsers.DataBean.UsersBean>) data);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
