/*
 * Shows group users in a RecyclerView, each row with a nickname and an avatar loaded by Universal
 * Image Loader. addData keeps a local copy in mData and also hands the list to
 * BaseRecyclerAdapter. onBind works from the object it receives. getPositionForSection searches
 * mData so a caller can find the first row whose sort letter matches a given letter.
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
import com.quavator.foshan.Bean.GroupUsers;
import com.quavator.foshan.R;

import java.util.ArrayList;
import java.util.List;

public class FriendAdapter extends BaseRecyclerAdapter{

    private Context context;
    /**
     * Kept so that getPositionForSection searches the same list the base class was given.
     */
    private List<GroupUsers.DataBean.UsersBean> mData = new ArrayList<>();
    private DisplayImageOptions options;

    public FriendAdapter(Context c) {
        context = c;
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
        // Clearing before adding makes mData hold only the latest list.
        mData.clear();
        mData.addAll(list);
        super.addData(list);
    }

    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_item,parent,false);
        return new MyHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder holder, int position, Object object) {
        MyHolder myHolder= (MyHolder) holder;
        // The item must be a UsersBean, or the cast throws ClassCastException.
        myHolder.nameTv.setText(((GroupUsers.DataBean.UsersBean)object).getNickName());
        ImageLoader.getInstance().displayImage(((GroupUsers.DataBean.UsersBean)object).getUserIcon(),myHolder.userIcon,options);
        myHolder.itemView.setTag(position);
    }

    /**
     * Scans from the top and compares the upper-cased first sort letter with the section as a char
     * code. For example, with sort letters "a" and "B", section 'B' (66) skips index 0 ("A") and
     * returns 1. It returns -1 when the list is empty or nothing matches. Each sort letter must be
     * non-null and non-empty, or the call chain throws.
     */
    public int getPositionForSection(int section) {
        if (mData != null && mData.size() != 0) {
            for (int i = 0; i < mData.size(); i++) {
                char firstChar = mData.get(i).getSortLetters().toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
        } else {
            return -1;
        }
        return -1;
    }

    /**
     * Looks up the name and icon views once per holder.
     */
    class MyHolder extends BaseRecyclerAdapter.Holder{

        TextView nameTv;
        ImageView userIcon;

        public MyHolder(View itemView) {
            super(itemView);
            nameTv = (TextView) itemView.findViewById(R.id.friend_item_name);
            userIcon = (ImageView) itemView.findViewById(R.id.friend_item_icon);
        }

    }

}
