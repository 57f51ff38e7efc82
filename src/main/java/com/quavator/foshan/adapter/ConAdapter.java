/*
 * Lists chat conversations in a RecyclerView, one row per ChatMsgEntity, showing the name, a short
 * time, the avatar and a one-line preview. addData replaces the local mData copy and passes the
 * same list to BaseRecyclerAdapter. onBind works only from the object it is handed: it casts it to
 * ChatMsgEntity, formats its timestamp through timeString, loads the avatar with Universal Image
 * Loader using the shared options, and picks the preview text from the message type code. Row
 * views are built once per holder from con_item.
 */
package com.quavator.foshan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quavator.foshan.Bean.ChatMsgEntity;
import com.quavator.foshan.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ConAdapter extends BaseRecyclerAdapter{

    private Context context;
    /**
     * Replaced wholesale on each addData call; nothing else in this class reads it.
     */
    private List<ChatMsgEntity> mData = new ArrayList<>();
    private DisplayImageOptions options;

    public ConAdapter(Context c) {
       context = c;
        // The default avatar is shown when the URI is empty, while loading and on failure. Images
        // are cached in memory and on disk. RGB_565 uses 2 bytes per pixel instead of 4, and
        // IN_SAMPLE_INT decodes at a reduced size using an integer sample factor.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.default_useravatar) // 设置图片Uri为空的时候显示的图片
                .showImageOnLoading(R.drawable.default_useravatar) // 设置图片加载过程中显示的图片
                .showImageOnFail(R.drawable.default_useravatar) // 设置图片加载/解码过程中错误时候显示的图片
                .bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    @Override
    public void addData(ArrayList list) {
        // Clearing first makes mData mirror only the latest list rather than grow with each call.
        mData.clear();
        mData.addAll(list);
        super.addData(list);
    }

    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.con_item,parent,false);
        return new MyHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder holder, int position, Object object) {
        ChatMsgEntity msgEntity = (ChatMsgEntity) object;
        MyHolder myHolder = (MyHolder) holder;
        myHolder.nameTv.setText(msgEntity.getName());
        // timeString yields "MM-dd HH:mm", which is 11 characters. substring(5, 11) keeps the
        // leading space plus the hour and minute, so "03-07 14:05" becomes " 14:05". Any shorter
        // result would throw.
        String string = timeString(msgEntity.getDate());
        String s = string.substring(5, 11);
        myHolder.timeTv.setText(s);
        ImageLoader.getInstance().displayImage(msgEntity.getIcon(), myHolder.userIcon, options);
        // Type 21 and any unknown code show the message text. Codes 22 to 27 show a fixed
        // bracketed label for image, voice, short video, file, notice and location.
        switch (msgEntity.getType()) {
            case 21:
                myHolder.connectTv.setText(msgEntity.getMessage());
                break;
            case 22:
                myHolder.connectTv.setText("[图片]");
                break;
            case 23:
                myHolder.connectTv.setText("[语音]");
                break;
            case 24:
                myHolder.connectTv.setText("[小视频]");
                break;
            case 25:
                myHolder.connectTv.setText("[文件]");
                break;
            case 26:
                myHolder.connectTv.setText("[通知]");
                break;
            case 27:
                myHolder.connectTv.setText("[位置]");
                break;
            default:
                myHolder.connectTv.setText(msgEntity.getMessage());
                break;
        }
        // Stores the bound position on the row view so it can be read back later with getTag().
        myHolder.itemView.setTag(position);
    }

    /**
     * Treats the string as epoch milliseconds. Long.valueOf throws NumberFormatException for null
     * or non-numeric input. The output uses the default locale and time zone; for example, "0" in
     * a UTC zone gives "01-01 00:00".
     */
    public String timeString(String time) {
        String times = null;
        long l = Long.valueOf(time);
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
        times = sdf.format(l);
        return times;
    }

    /**
     * Looks up the four row views once per holder, so binding does no findViewById calls.
     */
    class MyHolder extends BaseRecyclerAdapter.Holder{

        TextView nameTv;
        ImageView userIcon;
        TextView timeTv;
        TextView connectTv;

        public MyHolder(View itemView) {
            super(itemView);
            nameTv = (TextView) itemView.findViewById(R.id.con_name);
            userIcon = (ImageView) itemView.findViewById(R.id.con_icon);
            timeTv = (TextView) itemView.findViewById(R.id.con_time);
            connectTv = (TextView) itemView.findViewById(R.id.con_connect);
        }

    }

}
