/*
 * Shows a group's members in a grid and offers renaming, chat records and leaving the group. Every
 * server call goes through post, and the handler routes each reply to handleMessage by its what
 * code. USERS replaces the grid content; QUIT removes the group's local conversation and messages
 * and finishes. The add and remove cells open DeleteGroupUsersActivity for a result, and the
 * member list is fetched again on return. Renaming opens UpDataGroupNameActivity and reads the new
 * name from ChatActivity.CURRENT on return.
 */
package com.quavator.foshan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavator.foshan.Bean.GroupUsers;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.R;
import com.quavator.foshan.adapter.GroupUsersAdapter;
import com.quavator.foshan.database.MyContentProvider;
import com.quavator.foshan.database.MyConverContentProvider;
import com.quavator.foshan.util.MyToast;
import com.quavator.foshan.volley.NetworkUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Group info: the members grid (with add/remove cells), the name row, the chat records row and
 * leaving the group.
 */
public class GroupUsersActivity extends Activity implements View.OnClickListener, Handler.Callback {
    private static final String BASE = "http://media-server.example:9802/im/group/";
    /**
     * USERS and QUIT are handler what codes, while PICK and RENAME are request codes, so their
     * equal values never meet.
     */
    private static final int USERS = 1, QUIT = 2, PICK = 1, RENAME = 2;
    private String groupId, groupName, groupIcon;
    private int isGroup, topicId;
    private TextView groupNameTv;
    private ArrayList<GroupUsers.DataBean.UsersBean> users = new ArrayList<>();
    private GroupUsersAdapter adapter;
    private Handler handler = new Handler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_users);
        Intent intent = getIntent();
        groupId = intent.getStringExtra("groupId");
        groupName = intent.getStringExtra("groupName");
        groupIcon = intent.getStringExtra("groupIcon");
        // isGroup defaults to 2 and topicId to 0 when absent; both are only handed on to the
        // adapter and the chat records screen.
        isGroup = intent.getIntExtra("isGroup", 2);
        topicId = intent.getIntExtra("topicId", 0);
        groupNameTv = (TextView) findViewById(R.id.group_name_tv);
        groupNameTv.setText(groupName);
        GridView gv = (GridView) findViewById(R.id.group_users_gv);
        adapter = new GroupUsersAdapter(users, this, isGroup);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past users.size() are the cells after the member cells: exactly
                // users.size() opens the picker in add mode, and any later position opens it in
                // removal mode.
                if (position >= users.size()) {//添加或删除成员
                    Intent pick = new Intent(GroupUsersActivity.this, DeleteGroupUsersActivity.class);
                    pick.putExtra("groupId", groupId);
                    pick.putExtra("groupName", groupName);
                    pick.putExtra("add", position == users.size());
                    startActivityForResult(pick, PICK);
                }
            }
        });
        for (int id : new int[]{R.id.group_users_back, R.id.group_name_layout, R.id.group_record_layout, R.id.group_quit}) {
            findViewById(id).setOnClickListener(this);
        }
        loadUsers();
    }

    private void loadUsers() {
        post(this, handler, groupId, "getGroupUserByGroupId", new HashMap<String, String>(), USERS);
    }

    //群接口的 POST，带 groupId 和 release_sign（DeleteGroupUsersActivity 也用）
    static void post(Context context, Handler handler, String groupId, String path, Map<String, String> params, int what) {
        // The keys are put into the caller's own map; every caller here passes a freshly created
        // one.
        params.put("groupId", groupId);
        params.put("release_sign", "foshan");
        // what and handler are passed on to NetworkUtil; both handlers here tell replies apart by
        // msg.what.
        NetworkUtil.getInstance().post(context, BASE + path, params, what, handler);
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            if (msg.what == USERS) {
                GroupUsers data = new Gson().fromJson(msg.obj.toString(), GroupUsers.class);
                // The adapter's content is cleared before adding, so a reload after adding or
                // removing members shows no duplicates.
                adapter.clear();
                adapter.addAll(data.getData().getUsers());
            } else if (msg.what == QUIT) {
                // As in DeleteGroupUsersActivity, an empty reply counts as status 0, and only
                // status 1 goes on to remove local data.
                if (new JSONObject(TextUtils.isEmpty(msg.obj.toString()) ? "{}" : msg.obj.toString()).optInt("status") != 1) {
                    MyToast.toast(this, "退出失败");
                    return true;
                }
                SQLiteDatabase db = MyApplication.getDatabaseHelper().getWritableDatabase();
                // These deletes go straight to the database rather than through the providers, so
                // the two notifyChange calls below are what tell observers of either URI to
                // re-query.
                db.delete("conversation", "isG = 2 and fid = ?", new String[]{groupId});
                db.delete("chart", "isGroup = 2 and conversationID = ?", new String[]{groupId});
                getContentResolver().notifyChange(MyConverContentProvider.CONTENT_URI, null);
                getContentResolver().notifyChange(MyContentProvider.CONTENT_URI, null);
                // The flag is static, so it outlives this activity for ChatActivity to read.
                ChatActivity.DELETE_GROUP_TAG = true;
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_users_back:
                finish();
                break;
            case R.id.group_name_layout:
                Intent rename = new Intent(this, UpDataGroupNameActivity.class);
                rename.putExtra("groupId", groupId);
                rename.putExtra("groupName", groupName);
                startActivityForResult(rename, RENAME);
                break;
            case R.id.group_record_layout:
                Intent record = new Intent(this, ChatRecordActivity.class);
                record.putExtra("groupId", groupId);
                record.putExtra("groupName", groupName);
                record.putExtra("groupIcon", groupIcon);
                record.putExtra("isGroup", isGroup);
                record.putExtra("topicId", topicId);
                startActivity(record);
                break;
            case R.id.group_quit:
                Map<String, String> params = new HashMap<>();
                // With no stored uid, the userId parameter is null.
                params.put("userId", getSharedPreferences("userInfo", MODE_PRIVATE).getString("uid", null));
                post(this, handler, groupId, "quitGroup", params, QUIT);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK) {
            // The list is fetched again whatever the result code, so backing out of the picker
            // also reloads.
            loadUsers();
        } else if (requestCode == RENAME && !TextUtils.isEmpty(ChatActivity.CURRENT)) {//改名后的群名在ChatActivity.CURRENT
            // An empty CURRENT leaves the old name; neither the result code nor the data intent is
            // checked.
            groupName = ChatActivity.CURRENT;
            groupNameTv.setText(groupName);
        }
    }
}
