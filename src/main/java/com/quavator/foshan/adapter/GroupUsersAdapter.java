/*
 * Shows group members followed by one or two action cells. getCount adds one extra position for an
 * add-member cell and, when type is 2, a second for a remove-member cell. getView fills member
 * cells from the list, using the nickname or else the username, and a rounded avatar. It then sets
 * the add icon at position list.size() and the remove icon one position later. Because getView is
 * overridden, the base's getItemView hook is never used.
 */
package com.quavator.foshan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.quavator.foshan.Bean.GroupUsers;
import com.quavator.foshan.R;

import java.util.ArrayList;
import java.util.List;

public class GroupUsersAdapter extends MyBaseAdapter<GroupUsers.DataBean.UsersBean> {
    private List<GroupUsers.DataBean.UsersBean> list;
    private Context context;
    private DisplayImageOptions options;
    /**
     * Any value other than 2 gives only the add cell. A null passed to the constructor would fail
     * on unboxing in getCount.
     */
    private Integer type = 0; //type=2 时额外显示删除群成员的按钮

    public GroupUsersAdapter(ArrayList<GroupUsers.DataBean.UsersBean> list, Context context,Integer type) {
        super(list, context);
        this.list = list;
        this.context = context;
        this.type = type;
        // Same caching and placeholder settings as the other avatar lists, plus
        // RoundedBitmapDisplayer(20), which rounds the loaded image's corners with a radius of 20
        // pixels.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.default_useravatar) // 设置图片Uri为空的时候显示的图片
                .showImageOnLoading(R.drawable.default_useravatar) // 设置图片加载过程中显示的图片
                .showImageOnFail(R.drawable.default_useravatar) // 设置图片加载/解码过程中错误时候显示的图片
                .bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
    }

    @Override
    public int getCount() {
        // With 5 members and type 2, there are 7 positions: 0 to 4 are members, 5 is add and 6 is
        // remove. With any other type there are 6.
        if(type == 2){
            return list.size()+2;
        }else {
            return list.size()+1;
        }
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = getLayoutInflater().inflate(R.layout.group_list_users, null);
            holder.user_icon = (ImageView) convertView.findViewById(R.id.group_user_icon);
            holder.user_name = (TextView) convertView.findViewById(R.id.group_user_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if(position<list.size()){
            // The nickname wins; the username is shown only when the nickname is null.
            if(list.get(position).getNickName() != null){
                holder.user_name.setText(list.get(position).getNickName());
            }else {
                holder.user_name.setText(list.get(position).getUserName());
            }
            // A null icon URL skips the loader and shows the default avatar directly.
            if(list.get(position).getUserIcon()!=null){
                ImageLoader.getInstance().displayImage(list.get(position).getUserIcon(), holder.user_icon, options);
            }else {
                holder.user_icon.setImageResource(R.drawable.default_useravatar);
            }

        }else if(position==list.size()){
            // This is the add-member cell, so the name is blanked because the reused view may
            // still hold a member name.
            holder.user_name.setText("");
            holder.user_icon.setImageResource(R.drawable.jy_drltsz_btn_addperson);
        }else {
            // Reached only for the extra cell that getCount adds when type is 2.
            holder.user_name.setText("");
            if(type==2){
                holder.user_icon.setImageResource(R.drawable.reduce_user);
            }
        }
        return convertView;
    }

    class ViewHolder {
        ImageView user_icon;
        TextView user_name;
    }

}
