/*
 * Shows a chat partner's profile from the launching intent: the nickname as text and the avatar
 * URL loaded through Universal Image Loader with rounded corners, cached in memory and on disk,
 * and a default avatar while loading, on an empty URL or on failure. initData must run before
 * initView because initView displays the fields it reads. The optionIcon field initializer runs
 * before onCreate, so the options exist when initView uses them.
 */
package com.quavator.foshan.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.quavator.foshan.MyView.InfoLinearLayout;
import com.quavator.foshan.R;
import com.quavator.foshan.util.StatusBarFontUtil;

/**
 * 聊天资料界面
 */
public class ChatUserInfoActivity extends Activity implements View.OnClickListener{
    private TextView userNick;
    private ImageView userIcon;
    private ImageView finishIv;
    private InfoLinearLayout userChatRecordLayout;
    private String friendName,friendId;
    private String friendIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        StatusBarFontUtil.setStatusBarMode(this, true, R.color.colorWhite);
        initData();
        initView();
    }

    private void initData() {
        Intent intent = getIntent();
        friendName = intent.getStringExtra("friendName");
        friendIcon = intent.getStringExtra("friendIcon");
        friendId = intent.getStringExtra("friendId");
    }

    private void initView() {
        userNick = (TextView) findViewById(R.id.user_nick);
        userIcon = (ImageView) findViewById(R.id.user_icon);
        finishIv = (ImageView)findViewById(R.id.finish);
        userChatRecordLayout = (InfoLinearLayout)findViewById(R.id.user_chat_record);

        finishIv.setOnClickListener(this);
        // The chat-record row gets this listener, but onClick handles only the back icon, so a tap
        // on the row does nothing here.
        userChatRecordLayout.setOnClickListener(this);
        userNick.setText(friendName);
        // With no icon URL no load starts, and the ImageView keeps whatever the layout gives it.
        if (friendIcon != null) {
            ImageLoader.getInstance().displayImage(friendIcon, userIcon, optionIcon);
        }
    }
    //头像显示圆角点
    private DisplayImageOptions optionIcon = new DisplayImageOptions.Builder()
            .cacheInMemory(true)//设置下载的图片是否缓存在内存中
            .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
            .showImageForEmptyUri(R.drawable.default_useravatar)//设置图片Uri为空或是错误的时候显示的图片
            .showImageOnLoading(R.drawable.default_useravatar)//设置图片在下载期间显示的图片
            .showImageOnFail(R.drawable.default_useravatar)//设置图片加载/解码过程中错误时候显示的图片
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .displayer(new RoundedBitmapDisplayer(10))//圆角显示

            .build();

    @Override
    public void onClick(View v) {
        // Only the back icon is matched, and it closes this screen.
        switch (v.getId()){
            case R.id.finish:
                finish();
                break;
        }
    }
}
