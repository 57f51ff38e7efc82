/*
 * Lets the user edit a group's name, prefilled from the groupName extra, then pushes it to two
 * server endpoints before copying it into local state. A click on the confirm view stores the
 * edited text in newName, and the handler reads that field again when each reply arrives, so both
 * requests and the local update use the same value. NetworkUtil delivers each reply to the handler
 * with the code given to post, and the handler's switch starts the second request from the first
 * reply. Once the second succeeds, the activity finishes, sets ChatActivity.CURRENT, rewrites
 * database rows and groupsMap, and asks the web view to reload its group data.
 */
package com.quavator.foshan.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.R;
import com.quavator.foshan.database.MyConverContentProvider;
import com.quavator.foshan.util.MyToast;
import com.quavator.foshan.util.StatusBarFontUtil;
import com.quavator.foshan.volley.NetworkUtil;
import com.quavator.foshan.vue.MyPandoraEntryActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renames a group in two requests: the topic name first (reply code 200), then the group name
 * (reply code 201) only if the first succeeds, and then the local copies if the second succeeds.
 */
public class UpDataGroupNameActivity extends FragmentActivity implements View.OnClickListener {
    private TextView updataOk;
    private LinearLayout finishIv;
    private EditText updataNameEt;
    private RequestQueue queue;
    private Intent intent = null;
    /**
     * Name passed in the launching intent; the confirm click compares against it, so an unchanged
     * name sends no request.
     */
    private String groupName = null;
    private String groupId = null;
    /**
     * Written only by the confirm click; the handler and updata read it later instead of getting
     * it from the message, so it must still hold the submitted text when the replies come back.
     */
    private String newName = null;
    /**
     * Built in init, which onCreate runs right after initView; clicks are only delivered after
     * onCreate returns, so onClick never passes a null handler.
     */
    private Handler handler = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_data_group_name);
        MyApplication.getInstance().addAllActivity(this);
        StatusBarFontUtil.setStatusBarMode(this,true,R.color.background);
        initView();
        init();

    }

    private void init() {
        // Created in onCreate on the main thread, so it runs on the main looper and every toast,
        // finish and evaluateJavascript call in handleMessage happens on the UI thread.
        handler = new Handler(){
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 200:
                        String data = msg.obj.toString();
                        Log.e(UpDataGroupNameActivity.class.getSimpleName(),"更新选题名称返回：" + data);
                        try {
                            JSONObject object = new JSONObject(data);
                            // getBoolean throws JSONException if status is missing or not a
                            // boolean, which goes to the catch and shows the failure toast instead
                            // of sending the second request.
                            Boolean status = object.getBoolean("status");
                            if(status != null && status){
                                Map<String,String> params = new HashMap<>();
                                params.put("groupName",newName);
                                params.put("groupId",groupId);
                                params.put("release_sign","foshan");
                                // The same handler gets the second reply under code 201, so the
                                // chain goes on in the case below.
                                NetworkUtil.getInstance().post(UpDataGroupNameActivity.this,"http://app-server.example:9802/im/member/updateGroupName",params, 201,handler);
                            }else {
                                MyToast.toast(UpDataGroupNameActivity.this,"更新失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyToast.toast(UpDataGroupNameActivity.this,"更新失败");
                        }

                        break;
                    case 201:
                        // Only a reply with status 1 renamed the group; any other reply, or "" when
                        // the request failed, shows the failure toast and changes nothing here.
                        try {
                            if(new JSONObject(msg.obj.toString()).optInt("status") != 1){
                                MyToast.toast(UpDataGroupNameActivity.this,"更新失败");
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyToast.toast(UpDataGroupNameActivity.this,"更新失败");
                            break;
                        }
                        // finish only schedules teardown, so the lines after it still run in this
                        // call and update ChatActivity.CURRENT, the database and the web view with
                        // newName.
                        MyToast.toast(UpDataGroupNameActivity.this,"修改成功");
                        finish();
                        ChatActivity.CURRENT = newName;
                        updata();
                        // The page's getGroupDatas script runs only while the entry activity and
                        // its web view both exist; the null callback ignores any result.
                        if(MyPandoraEntryActivity.context!=null&&MyPandoraEntryActivity.context.web!=null){//刷新H5
                            MyPandoraEntryActivity.context.web.evaluateJavascript("getGroupDatas()",null);
                        }
                        break;
                }
            }
        };
    }

    private void initView() {
        updataNameEt = (EditText) findViewById(R.id.up_group_et);
        updataOk= (TextView) findViewById(R.id.up_group_ok);
        finishIv= (LinearLayout) findViewById(R.id.up_group_name_finish);

        updataOk.setOnClickListener(this);
        finishIv.setOnClickListener(this);
        queue = MyApplication.getQueue();
        intent = getIntent();
        groupName = intent.getStringExtra("groupName");
        groupId = intent.getStringExtra("groupId");
        updataNameEt.setText(groupName);
        //editText光标移动到最后一个
        updataNameEt.setSelection(updataNameEt.getText().length());

        // Added after setText, so the prefill doesn't trigger it. Each edit calls before, on, then
        // after in order, and the last call enables the confirm view again with the red
        // background, so after any edit it ends up enabled.
        updataNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updataOk.setEnabled(true);
                updataOk.setBackground(getResources().getDrawable(R.drawable.shape_red));
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updataOk.setEnabled(false);
                updataOk.setBackground(getResources().getDrawable(R.drawable.shape_red0));
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updataOk.setEnabled(true);
                updataOk.setBackground(getResources().getDrawable(R.drawable.shape_red));
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.up_group_name_finish://关闭
                finish();
                break;
            case R.id.up_group_ok://确认
                // The raw text is kept, spaces included, and only an all-whitespace value is
                // rejected: "  ab " passes and is sent as typed, while "   " returns without a
                // request.
                newName = updataNameEt.getText().toString();
                if(newName.trim().isEmpty()){
                    return;
                }
                // Compares with the name the screen opened with, not with the last name sent.
                if(newName.equals(groupName)){
                    return;
                }
                //修改群名的请求
                Map<String,String> params = new HashMap<>();
                params.put("topicName",newName);
                params.put("groupId",groupId);
                params.put("release_sign","foshan");
                // Code 200 sends the reply to the first case of the handler.
                NetworkUtil.getInstance().post(UpDataGroupNameActivity.this, "http://app-server.example:8088/fsCommandSystem/topic/updateTopicNameByApp", params, 200, handler);
                              break;
        }
    }

    /**
     * Writes newName into the conversation rows (isG = 2) and user rows (isGroup = 2) for this
     * group id, and into its groupsMap entry if it has one. Any exception is only printed and skips
     * the steps after it.
     */
    public void updata(){
        try {
            SQLiteDatabase sqLiteDatabase = MyApplication.getDatabaseHelper().getWritableDatabase();
            sqLiteDatabase.execSQL("update conversation set nickName = ? where isG = 2 and fid = ?", new Object[]{newName, groupId});
            // Observers of the conversation provider URI are notified after the conversation
            // update and before the user table changes.
            getContentResolver().notifyChange(MyConverContentProvider.CONTENT_URI,null);

            // The map key is the group id as an Integer: "12" looks up 12, while a non-numeric id
            // such as "g12" throws here, after the conversation update and before the user update.
            JSONObject jsonObject = MyPandoraEntryActivity.groupsMap.get(Integer.valueOf(groupId));
            if(jsonObject != null){
                jsonObject.put("groupName",newName);
                // The same object that was just changed is put back, so the entry keeps its
                // identity.
                MyPandoraEntryActivity.groupsMap.put(Integer.valueOf(groupId),jsonObject);
            }
            sqLiteDatabase.execSQL("update user set nickName = ? where isGroup = 2 and uid = ?", new Object[]{newName, groupId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
