/*
 * Lists the stored chat messages from one member in one conversation, newest first, and opens the
 * chat at a tapped message. onCreate builds the list and adapter before reading the intent extras,
 * and initData runs last because it needs the database helper and the ids set in initOther. Each
 * cursor row becomes a ChatMsgEntity, and all of them go to the adapter in one batch. Tapping an
 * entry starts ChatActivity with the conversation's extras plus that message's msgIdtf.
 */
package com.quavator.foshan.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.quavator.foshan.Bean.ChatMsgEntity;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.R;
import com.quavator.foshan.adapter.BaseRecyclerAdapter;
import com.quavator.foshan.adapter.ConAdapter;
import com.quavator.foshan.database.MyDatabaseHelper;
import com.quavator.foshan.util.StatusBarFontUtil;

import java.util.ArrayList;

public class UserChatRecordActivity extends FragmentActivity implements View.OnClickListener{

    private ImageView finishIv;
    private ConAdapter conAdapter = null;
    private MyDatabaseHelper databaseHelper;
    /**
     * Conversation id from the groupId extra, bound as the query argument and forwarded to the
     * chat screen.
     */
    private String groupId = null;
    /**
     * From the selectUserId extra; defaults to 0 when it is missing, and the query then matches
     * rows whose fromUid is 0.
     */
    private int friendId = 0;
    private RecyclerView rv;
    private String groupName,groupIcon;
    /**
     * Both default to 0 when their extras are missing and are forwarded to ChatActivity unchanged.
     */
    private int isGroup,topicId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_chat_record);
        StatusBarFontUtil.setStatusBarMode(this,true,R.color.background);
        initView();
        initOther();
        initData();
    }

    private void initOther() {
        databaseHelper = MyApplication.getDatabaseHelper();
        groupId = getIntent().getStringExtra("groupId");
        friendId = getIntent().getIntExtra("selectUserId",0);
        groupName = getIntent().getStringExtra("groupName");
        groupIcon = getIntent().getStringExtra("groupIcon");
        isGroup = getIntent().getIntExtra("isGroup",0);
        topicId = getIntent().getIntExtra("topicId",0);
    }

    private void initView() {
        finishIv = (ImageView) findViewById(R.id.finish_iv);
        rv = (RecyclerView) findViewById(R.id.rv);
        finishIv.setOnClickListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(linearLayoutManager);
        conAdapter = new ConAdapter(this);
        rv.setAdapter(conAdapter);
        // The listener reads the fields when an item is tapped, and initOther has set them by
        // then.
        conAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Object data) {
                Intent intent = new Intent(UserChatRecordActivity.this,ChatActivity.class);
                // The conversation id goes out under friendId, and the group name and icon under
                // friendName and friendIcon.
                intent.putExtra("friendId",groupId);
                intent.putExtra("friendName",groupName);
                intent.putExtra("friendIcon",groupIcon);
                intent.putExtra("isGroup",isGroup);
                intent.putExtra("topicId",topicId);
                intent.putExtra("msgIdtf",((ChatMsgEntity)data).getMsgIdtf());
                startActivity(intent);
            }
        });
    }

    public void initData() {
        ArrayList<ChatMsgEntity> data = new ArrayList<>();
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // groupId is a bound argument, while friendId is an int pasted into the selection text:
        // groupId "7" with friendId 15 runs "conversationID = ? and fromUid =15" with "7", ordered
        // by timeTamp descending.
        Cursor cursor = db.query("chart",null,"conversationID = ? and fromUid ="+friendId,new String[]{groupId},null,null,"timeTamp desc",null);
        while (cursor.moveToNext()){
            int isSend = cursor.getInt(cursor.getColumnIndex("isSend"));

            ChatMsgEntity msgEntity = new ChatMsgEntity();
            msgEntity.setDate(cursor.getString(cursor.getColumnIndex("timeTamp")));
            // isSend 0 gives msgType false, and every other value, not only 1, gives true.
            if(isSend == 0){
                msgEntity.setMsgType(false);
            }else {
                msgEntity.setMsgType(true);
            }
            msgEntity.setName(cursor.getString(cursor.getColumnIndex("fromName")));
            msgEntity.setMessage(cursor.getString(cursor.getColumnIndex("msgContent")));
            msgEntity.setIcon(cursor.getString(cursor.getColumnIndex("sendUserIcon")));
            msgEntity.setType(cursor.getInt(cursor.getColumnIndex("msgType")));
            msgEntity.setVoiceTime(cursor.getString(cursor.getColumnIndex("fileTime")));
            msgEntity.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));
            msgEntity.setMsgState(cursor.getInt(cursor.getColumnIndex("msgState")));
            msgEntity.setMsgIdtf(cursor.getString(cursor.getColumnIndex("msgIdtf")));
            msgEntity.setVideoBitPath(cursor.getString(cursor.getColumnIndex("videoBit")));
            msgEntity.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
            Log.i("gdl","msg="+msgEntity.toString());
            data.add(msgEntity);
        }
        // All rows reach the adapter at once after the loop, and an empty result adds an empty
        // list.
        conAdapter.addData(data);
        cursor.close();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.finish_iv:
                finish();
                break;
        }
    }
}
