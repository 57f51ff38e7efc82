/*
 * A multi-choice list of users, filled once the group's member list arrives. ids holds the user id
 * for each row in adapter order, so a checked position i maps to ids.get(i). In removal or video
 * mode the rows are the members except the current user; in add mode they are user-table rows with
 * isGroup = 1 whose uid is not a member. On OK, video mode returns the joined ids with result 105.
 * The other modes post addGroupUser or deleteGroupUser and finish with RESULT_OK once the reply
 * has status 1.
 */
package com.quavator.foshan.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavator.foshan.Bean.GroupUsers;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.R;
import com.quavator.foshan.util.MyToast;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks users with check boxes: group members but me for a video call ("video", returns 105 with
 * "userIds") or for removal, friends not in the group for adding ("add").
 */
public class DeleteGroupUsersActivity extends Activity implements View.OnClickListener, Handler.Callback {
    /**
     * USERS and SAVE are the what codes that GroupUsersActivity.post attaches to the replies,
     * telling handleMessage which request answered.
     */
    private static final int USERS = 1, SAVE = 2;
    private String groupId;
    private boolean video, add;
    private ListView lv;
    private List<String> ids = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * The handler is created along with the activity on the main thread, so handleMessage runs
     * there.
     */
    private Handler handler = new Handler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_group_users);
        groupId = getIntent().getStringExtra("groupId");
        video = getIntent().getBooleanExtra("video", false);
        add = getIntent().getBooleanExtra("add", false);
        ((TextView) findViewById(R.id.delete_users_title)).setText(getIntent().getStringExtra("groupName"));
        lv = (ListView) findViewById(R.id.delete_users_lv);
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
        lv.setAdapter(adapter);
        findViewById(R.id.delete_users_back).setOnClickListener(this);
        findViewById(R.id.delete_users_ok).setOnClickListener(this);
        // Every mode starts from the member list; add mode needs it to exclude current members.
        GroupUsersActivity.post(this, handler, groupId, "getGroupUserByGroupId", new HashMap<String, String>(), USERS);
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            if (msg.what == USERS) {
                // If no uid is stored, me is null, equals never matches and the current user is
                // listed too.
                String me = getSharedPreferences("userInfo", MODE_PRIVATE).getString("uid", null);
                List<String> members = new ArrayList<>();
                for (GroupUsers.DataBean.UsersBean u : new Gson().fromJson(msg.obj.toString(), GroupUsers.class).getData().getUsers()) {
                    String id = String.valueOf(u.getUserId());
                    // Every member id is kept, the current user included, for the add-mode
                    // exclusion below.
                    members.add(id);
                    if (!add && !id.equals(me)) {
                        ids.add(id);
                        adapter.add(u.getNickName() != null ? u.getNickName() : u.getUserName());
                    }
                }
                if (add) {//好友中不在群里的
                    Cursor c = MyApplication.getDatabaseHelper().getReadableDatabase().rawQuery(
                            "select uid, nickName, userName from user where isGroup = 1", null);
                    while (c.moveToNext()) {
                        // uid is compared as text against the String.valueOf form of the member
                        // ids, so "42" matches member 42.
                        if (!members.contains(c.getString(0))) {
                            ids.add(c.getString(0));
                            adapter.add(c.getString(1) != null ? c.getString(1) : c.getString(2));
                        }
                    }
                    c.close();
                }
            } else if (msg.what == SAVE) {
                // An empty reply parses as {}, whose status defaults to 0, so it counts as a
                // failure, as does any status other than 1.
                if (new JSONObject(TextUtils.isEmpty(msg.obj.toString()) ? "{}" : msg.obj.toString()).optInt("status") == 1) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    MyToast.toast(this, "操作失败");
                }
            }
        } catch (Exception e) {
            // Any parse or database error ends up here and leaves the screen as it is.
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.delete_users_back) {
            finish();
            return;
        }
        List<String> chosen = new ArrayList<>();
        SparseBooleanArray checked = lv.getCheckedItemPositions();
        for (int i = 0; i < ids.size(); i++) {
            // Positions never checked read as false; for example, ids [7, 9, 12] with rows 0 and 2
            // checked give "7,12".
            if (checked.get(i)) {
                chosen.add(ids.get(i));
            }
        }
        if (chosen.isEmpty()) {
            MyToast.toast(this, "请选择成员");
            return;
        }
        String userIds = TextUtils.join(",", chosen);
        if (video) {
            // Video mode makes no request; the caller receives the ids directly.
            setResult(105, new Intent().putExtra("userIds", userIds));
            finish();
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("userIds", userIds);
            GroupUsersActivity.post(this, handler, groupId, add ? "addGroupUser" : "deleteGroupUser", params, SAVE);
        }
    }
}
