/*
 * Binds ChatMsgEntity chat messages into a RecyclerView: items whose isComMeg is true get the left
 * row layout, all others the right one, and inside a row only the sub-layout matching the numeric
 * message type is made visible. Types with tens digit 1 or 2 are handled alike, and the units
 * digit picks picture (2), voice (3), video (4), file (5), notice card (6), map (7) or plain text.
 * Row widgets open activities, play voice through MediaManager and download files on
 * ThreadManager's pool. Tapping a sent row's state icon sets msgState to 1 and calls
 * retransmission, which re-encrypts or re-uploads the content and records 0 on success or 2 on
 * failure.
 */
package com.quavator.foshan.adapter;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.quavator.foshan.Bean.ChatMsgEntity;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.R;
import com.quavator.foshan.database.MyContentProvider;
import com.quavator.foshan.location.SeeLocationActivity;
import com.quavator.foshan.manager.MediaManager;
import com.quavator.foshan.ui.ChatActivity;
import com.quavator.foshan.ui.ChatUserInfoActivity;
import com.quavator.foshan.ui.PictureViewActivity;
import com.quavator.foshan.ui.VideoPlayActivity2;
import com.quavator.foshan.util.DesUtil;
import com.quavator.foshan.util.ExpressionUtil;
import com.quavator.foshan.util.FileUtils;
import com.quavator.foshan.util.ImLogin;
import com.quavator.foshan.util.MyToast;
import com.quavator.foshan.util.OnRecyclerviewItemClickListener;
import com.quavator.foshan.util.ThreadManager;
import com.quavator.foshan.util.UploadUtils;
import com.quavator.foshan.volley.DownloadUtil;
import com.quavator.foshan.vue.SDKWebViewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as a View.OnClickListener: a view registered with this adapter must carry its
 * Integer adapter position as its tag, which onClick forwards to the item listener.
 */
public class ChatRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * Message list shared by getItemCount, getItemViewType and onBindViewHolder; click handlers
     * read it again when tapped, so they see whatever list addData last installed.
     */
    private List<ChatMsgEntity> mData;
    private LayoutInflater mLayoutInflater;
    /**
     * Used to start every activity, reach the content resolver, drive Glide loads and read
     * resources.
     */
    private Context context;
    /**
     * Base for voice bubble widths: voice rows divide it by 40 and multiply by the number of
     * seconds.
     */
    private int mMaxItemWidth;
    private int mMinItemWidth;
    /**
     * The private "userInfo" preferences; isNow reads the isAdd flag and the timeDif offset from
     * them to shift the device clock.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Item click target given to the constructor; onClick forwards both the tapped view and its
     * tag position to it.
     */
    private OnRecyclerviewItemClickListener listener = null;
    /**
     * Built in the constructor; the retransmission tasks call doLogin on it when the underlying
     * send throws.
     */
    private ImLogin imLogin;
    /**
     * Options for map snapshots: cached in memory and on disk, decoded as RGB_565 with no
     * rounding, showing default_pic while loading, on an empty URI and on failure.
     */
    private DisplayImageOptions optionMap = null;
    /**
     * Options for received video thumbnails: decoded as ARGB_8888 and drawn with corners rounded
     * by RoundedBitmapDisplayer(10).
     */
    private DisplayImageOptions optionPic = null;
    /**
     * Options for avatars: like optionPic but with default_useravatar as the loading, empty and
     * error image.
     */
    private DisplayImageOptions optionIcon = null;

    //表情
    HashMap<String, String> expressionStrMap = new HashMap<>();
    /**
     * Icon names read from R.array.expressionicon; entry i is the value for expressionStrArr[i] in
     * expressionStrMap.
     */
    String[] expressioniconArr = null;
    /**
     * Expression codes read from R.array.expressionstr; these become the keys of expressionStrMap.
     */
    String[] expressionStrArr = null;
    /**
     * Glide options shared by picture rows and sent video previews: corners rounded by 10, decoded
     * to 300 x 150, default_pic as placeholder and error image.
     */
    private RequestOptions requestOptions=null;


    /**
     * Stores the list and listener, then builds every per-row helper once so binding only reuses
     * them: the expression lookup, three ImageLoader option sets, the Glide options and the two
     * widths derived from the screen width.
     */
    public ChatRecyclerViewAdapter(Context context, List<ChatMsgEntity> mData, OnRecyclerviewItemClickListener listener) {
        this.mData = mData;
        this.listener = listener;
        this.context = context;
        // Creates the ImLogin that the retransmission tasks fall back on when a send throws.
        imLogin = new ImLogin(context);
        this.mLayoutInflater = LayoutInflater.from(context);
        // Private preferences holding the clock offset that isNow applies.
        sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        //表情
        expressioniconArr = context.getResources().getStringArray(R.array.expressionicon);
        // Both arrays come from resources and are paired by index in the loop below.
        expressionStrArr = context.getResources().getStringArray(R.array.expressionstr);
        // Iterates over the code array, so the icon array must have at least as many entries or
        // the lookup on expressioniconArr throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < expressionStrArr.length; i++) {
            // A code that appears twice keeps the icon of its later entry, since put overwrites
            // the earlier mapping.
            expressionStrMap.put(expressionStrArr[i], expressioniconArr[i]);
        }
        // IN_SAMPLE_INT lets ImageLoader shrink large images by an integer sample factor while
        // decoding; RGB_565 uses two bytes per pixel.
        optionMap = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).showImageForEmptyUri(R.drawable.default_pic) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnLoading(R.drawable.default_pic) // 设置图片加载或解码过程中的图片
                .showImageOnFail(R.drawable.default_pic) // 设置图片加载或解码过程中发生错误显示的图片
                .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        // RoundedBitmapDisplayer(10) rounds the thumbnail corners with a 10 px radius.
        optionPic = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).showImageForEmptyUri(R.drawable.default_pic) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnLoading(R.drawable.default_pic) // 设置图片加载或解码过程中的图片
                .showImageOnFail(R.drawable.default_pic) // 设置图片加载或解码过程中发生错误显示的图片
                .bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new RoundedBitmapDisplayer(10)).build();
        optionIcon = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.default_useravatar) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnLoading(R.drawable.default_useravatar) // 设置图片加载或解码过程中的图片
                .showImageOnFail(R.drawable.default_useravatar) // 设置图片加载或解码过程中发生错误显示的图片
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
        // applyDefaultRequestOptions in onBindViewHolder applies this to each Glide load, so every
        // picture is rounded and sized to 300 x 150 whatever the source size.
        requestOptions = new RequestOptions()
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                .override(300,150)
                .placeholder(R.drawable.default_pic)
                .error(R.drawable.default_pic);
        // The display metrics are read once here, so the two widths keep the values of
        // construction time even if the screen later changes size.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Example for a 1080 px wide screen: 1080 * 0.7 = 756, minus 30 gives 726.
        mMaxItemWidth = (int) (outMetrics.widthPixels * 0.7f - 30);
        // Same screen width scaled by 0.15, e.g. 1080 px gives 162 - 30 = 132.
        mMinItemWidth = (int) (outMetrics.widthPixels * 0.15f - 30);
    }

    /**
     * Unboxes the view tag as an int, so a tag that is not an Integer throws ClassCastException
     * and a null tag NullPointerException before the listener sees anything.
     */
    @Override
    public void onClick(View v) {
        Log.e("onClick", (int) v.getTag() + "------------------");
        // The listener gets both the view and the position, so it can tell which row was tapped
        // and through which child view.
        listener.onItemClickListener(v, (int) v.getTag());
    }

    /**
     * Replaces the backing list with the given one, without copying it, and redraws every row;
     * later edits to that list show up only after another notify call.
     */
    public void addData(List<ChatMsgEntity> listCon) {
        this.mData = listCon;
        notifyDataSetChanged();
    }

    /**
     * Maps the view type from getItemViewType to a layout: 2 inflates item_msg_left for received
     * rows, 1 item_msg_right for sent rows, and any other value item_msg_other for tip rows.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every branch below assigns a holder, so the method never returns this null.
        RecyclerView.ViewHolder holder = null;
        View root = null;
        if (viewType == 2) {
            // attachToRoot is false because RecyclerView attaches the row itself; passing parent
            // still lets the XML root keep its layout params.
            root = mLayoutInflater.inflate(R.layout.item_msg_left, parent, false);
            holder = new LeftItemViewHolder(root);
        } else if (viewType == 1) {
            root = mLayoutInflater.inflate(R.layout.item_msg_right, parent, false);
            holder = new RightItemViewHolder(root);
        } else {
            root = mLayoutInflater.inflate(R.layout.item_msg_other, parent, false);
            holder = new OtherItemViewHolder(root);
        }
        return holder;
    }

    /**
     * Tells whether a message time falls on the same calendar day as the offset-adjusted now: the
     * device clock is shifted by timeDif, added when isAdd is true and subtracted otherwise, and
     * both instants are formatted as yyyyMMdd in the default time zone before comparing.
     */
    private boolean isNow(Long time){
        //当前
        Long cur =new Date().getTime();
        // Defaults of true and 0 leave the device clock unchanged when nothing was stored.
        Boolean isAdd = sharedPreferences.getBoolean("isAdd",true);
        Long timeDif = sharedPreferences.getLong("timeDif",0);
        // Example: a device clock of 1,000,000 ms with timeDif 5,000 and isAdd false gives 995,000
        // ms.
        Long realTime = isAdd?(cur+timeDif):(cur-timeDif);
        Date date = new Date(realTime);
        // Only the day part is formatted, so hours and minutes never affect the result.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String curStr = sdf.format(date);
        //条目
        String friStr = sdf.format(new Date(time));
        // Equal day strings mean the message is from today, which lets callers drop the month and
        // day from the header.
        if(friStr.equals(curStr)){
            return true;
        }
        return false;
    }
    /**
     * Parses the millisecond string and formats it as "MM-dd HH:mm" in the default time zone; a
     * non-numeric string throws NumberFormatException from Long.valueOf.
     */
    public String timeString(String time){
        SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd HH:mm");
        // SimpleDateFormat.format accepts a Number and treats it as epoch milliseconds.
        String time1 =  sdf1.format(Long.valueOf(time));
        return time1;
    }
    /**
     * Fills one row. Each branch resets every sub-layout's visibility and re-registers its click
     * listeners, because recycled holders keep the state of the message they showed before. The
     * listeners capture this position and entity, so they act on the message bound here.
     */
    @SuppressLint("ResourceType")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The long press reports the bound position to onRemoveListnner, if one was set, and
        // returns true so the press is consumed and no normal click follows.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (onRemoveListnner != null) {
                    onRemoveListnner.ondelect(position);
                }
                return true;
            }
        });
        ChatMsgEntity entity = mData.get(position);
        // Received rows. The avatar loads only when an icon URL exists, and the sender name is
        // shown only for types whose tens digit is 2, e.g. 22 / 10 = 2 shows it while 12 / 10 = 1
        // hides it.
        if (holder instanceof LeftItemViewHolder) {
            if (entity.getIcon() != null) {
                ImageLoader.getInstance().displayImage(entity.getIcon(), ((LeftItemViewHolder) holder).leftMsgIcon, optionIcon);
            }
            // The date is a millisecond string; every path below parses it with Long.valueOf.
            String time = entity.getDate();
            // The first row always shows its time, since no earlier message exists to compare
            // against.
            if (position == 0) {
                // For today's messages the month and day are cut away, leaving only the clock
                // time.
                if(isNow(Long.valueOf(time))){
                    String today = timeString(time);
                    // timeString yields "MM-dd HH:mm", 11 chars; substring(5, 11) keeps index 5 to
                    // 10, the space plus HH:mm, so "MM-dd 09:26" becomes " 09:26".
                    String now = today.substring(5,11);
                    ((LeftItemViewHolder) holder).leftTimeTv.setText(now);
                }else{
                    ((LeftItemViewHolder) holder).leftTimeTv.setText(timeString(time));
                }
                ((LeftItemViewHolder) holder).leftTimeTv.setVisibility(View.VISIBLE);
            } else {
                // Later rows compare their time with the row just above to decide whether a time
                // header is needed.
                Long curTime = Long.valueOf(entity.getDate());
                Long preTime = Long.valueOf(mData.get(position - 1).getDate());
                // 5 * 60 * 1000 = 300,000 ms: a gap of at least five minutes shows the header,
                // e.g. 1,300,000 after 1,000,000 shows it while 1,299,999 after 1,000,000 hides
                // it.
                if (curTime - preTime >= 5*60*1000) {
                    // Same today-or-other-day choice of format as for the first row.
                    if(isNow(Long.valueOf(time))){
                        String today = timeString(time);
                        String now = today.substring(5,11);
                        ((LeftItemViewHolder) holder).leftTimeTv.setText(now);
                    }else {
                        ((LeftItemViewHolder) holder).leftTimeTv.setText(timeString(time));
                    }
                    ((LeftItemViewHolder) holder).leftTimeTv.setVisibility(View.VISIBLE);
                } else {
                    ((LeftItemViewHolder) holder).leftTimeTv.setVisibility(View.GONE);
                }
            }
            ((LeftItemViewHolder) holder).leftMsgName.setText(entity.getName());
            //群聊头像下显示群昵称
            if (entity.getType()/10 == 2) {
                ((LeftItemViewHolder) holder).leftMsgName.setText(entity.getName());
                ((LeftItemViewHolder) holder).leftMsgName.setVisibility(View.VISIBLE);
            } else {
                ((LeftItemViewHolder) holder).leftMsgName.setVisibility(View.GONE);
            }
            // Picture types 12 and 22 show only the picture view; every branch of this chain sets
            // all seven sub-layouts so that a recycled row never keeps a layout from its previous
            // message.
            if (entity.getType() == 12
                    || entity.getType() == 22) {
                ((LeftItemViewHolder) holder).leftMsgPicture.setVisibility(View.VISIBLE);
                ((LeftItemViewHolder) holder).leftVoiceLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftFileLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftMsgCon.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftNoticeLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftVideoLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftMapLayout.setVisibility(View.GONE);

                //路径
                if(entity.getMessage().startsWith("http")){
                    // A message text starting with "http" is loaded as a remote URL.
                    Glide.with(context)
                            .applyDefaultRequestOptions(requestOptions)
                            .load(entity.getMessage())
                            .into(((LeftItemViewHolder) holder).leftMsgPicture);
                }else{
                    // Anything else is treated as a local file path and wrapped in a file Uri for
                    // Glide.
                    Glide.with(context)
                            .applyDefaultRequestOptions(requestOptions)
                            .load(Uri.fromFile(new File(entity.getMessage())))
                            .into(((LeftItemViewHolder) holder).leftMsgPicture);
                }

            } else if (entity.getType() == 13
                    || entity.getType() == 23) {
                ((LeftItemViewHolder) holder).leftMsgPicture.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftVoiceLayout.setVisibility(View.VISIBLE);
                ((LeftItemViewHolder) holder).leftFileLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftMsgCon.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftNoticeLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftVideoLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftMapLayout.setVisibility(View.GONE);
                // Voice types 13 and 23: the length text gets a double-prime seconds mark
                // appended.
                String s = entity.getVoiceTime() + "″";
                ((LeftItemViewHolder) holder).leftMsgVoiceTime.setText(s);
                if (entity.getVoiceTime() != null) {
                    // Width grows linearly with seconds: mMaxItemWidth / 40 per second plus 40 px,
                    // e.g. 726 / 40 = 18.15, times 10 seconds = 181.5, plus 40 = 221.5, truncated
                    // to 221; Integer.valueOf throws on a non-numeric length.
                    int width = (int) (mMaxItemWidth / 40f * Integer.valueOf(entity.getVoiceTime()) + 40f);
                    ((LeftItemViewHolder) holder).leftMsgVoiceTime.setWidth(width);
                }
                // isRead 0 shows the unread marker; any other value hides it.
                if (entity.getIsRead() == 0) {
                    ((LeftItemViewHolder) holder).leftMsgVoiceType.setVisibility(View.VISIBLE);
                } else {
                    ((LeftItemViewHolder) holder).leftMsgVoiceType.setVisibility(View.GONE);
                }
            } else if (entity.getType() == 14
                    || entity.getType() == 24) {
                ((LeftItemViewHolder) holder).leftMsgPicture.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftVoiceLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftFileLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftMsgCon.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftNoticeLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftVideoLayout.setVisibility(View.VISIBLE);
                ((LeftItemViewHolder) holder).leftMapLayout.setVisibility(View.GONE);
                // Video types 14 and 24: getVoiceTime here holds the text put in the size label,
                // which is shown only when present.
                if (entity.getVoiceTime() != null) {
                    ((LeftItemViewHolder) holder).leftVideoSize.setText(entity.getVoiceTime());
                    ((LeftItemViewHolder) holder).leftVideoSize.setVisibility(View.VISIBLE);
                }
                //显示缩略图
                String filePath = entity.getVideoBitPath();
                // The thumbnail comes from getVideoBitPath, a local file, loaded through
                // ImageLoader with the rounded optionPic.
                if (filePath != null) {
                    File file = new File(filePath);
                    Uri uri = Uri.fromFile(file);
                    // Concatenating with "" turns the Uri into its string form, which is what
                    // ImageLoader takes as the source.
                    ImageLoader.getInstance().displayImage("" + uri, ((LeftItemViewHolder) holder).leftMsgVideoPlay, optionPic);
                }
            } else if (entity.getType() == 15
                    || entity.getType() == 25) {
                ((LeftItemViewHolder) holder).leftMsgPicture.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftVoiceLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftFileLayout.setVisibility(View.VISIBLE);
                ((LeftItemViewHolder) holder).leftMsgCon.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftNoticeLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftVideoLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftMapLayout.setVisibility(View.GONE);
                // File types 15 and 25: icon, name and size are filled only when the message, the
                // file path or URL, is non-empty.
                if (entity.getMessage() != null && !entity.getMessage().isEmpty()) {
                    //设置文件的图标或者文件名和大小
                    String fileUrl = entity.getMessage();
                    // The icon is chosen by suffix, with no dot required, in this order: txt, pdf,
                    // xlsx or xls, docx or doc, then the generic other_1; e.g. "a.docx" fails the
                    // first three checks and matches the word branch.
                    if (fileUrl.endsWith("txt")) {
                        ((LeftItemViewHolder) holder).leftFileIv.setImageResource(R.drawable.txt_1);
                    } else if (fileUrl.endsWith("pdf")) {
                        ((LeftItemViewHolder) holder).leftFileIv.setImageResource(R.drawable.pdf_1);
                    } else if (fileUrl.endsWith("xlsx") || entity.getMessage().endsWith("xls")) {
                        ((LeftItemViewHolder) holder).leftFileIv.setImageResource(R.drawable.excel_1);
                    } else if (fileUrl.endsWith("docx") || entity.getMessage().endsWith("doc")) {
                        ((LeftItemViewHolder) holder).leftFileIv.setImageResource(R.drawable.word_1);
                    } else {
                        ((LeftItemViewHolder) holder).leftFileIv.setImageResource(R.drawable.other_1);
                    }
                    if (entity.getFileName() != null) {
                        String fileStr = entity.getFileName();
                        // Names of 15 chars or more are cut to their first 14 plus "...", so a
                        // 20-char name becomes 17 chars; names of 14 or fewer stay whole.
                        if(fileStr.length() >= 15) {
                            fileStr = fileStr.substring(0,14)+"...";
                        }
                        ((LeftItemViewHolder) holder).leftFileTv.setText(fileStr);
                    }
                    // For files, getVoiceTime carries the size text shown under the name.
                    if (entity.getVoiceTime() != null) {
                        ((LeftItemViewHolder) holder).leftFileSize.setText(entity.getVoiceTime());
                    }
                }
            } else if (entity.getType() == 16
                    ||entity.getType() == 26) {
                ((LeftItemViewHolder) holder).leftMsgPicture.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftVoiceLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftFileLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftMsgCon.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftNoticeLayout.setVisibility(View.VISIBLE);
                ((LeftItemViewHolder) holder).leftVideoLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftMapLayout.setVisibility(View.GONE);

                // Notice types 16 and 26: the message is a JSON object whose "type" picks the
                // card, 1 to 6 using the notice_f1, meeting_f1, task_f1, source_material_f1,
                // manuscript_f1 and talks_f1 icons; only type 1 shows stars.
                String jsonString = entity.getMessage();
                // A missing key or malformed JSON throws JSONException, which skips the rest of
                // the card setup, including the click listener below.
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    int type = jsonObject.getInt("type");
                    if(type == 1){
                        // notice_level 0 to 3 gives that many filled stars out of three; any other
                        // level leaves the star text as it was.
                        if(jsonObject.getInt("notice_level") == 0){
                            ((LeftItemViewHolder) holder).leftNoticeStar.setText("☆☆☆");
                        } else if (jsonObject.getInt("notice_level") == 1) {
                            ((LeftItemViewHolder) holder).leftNoticeStar.setText("★☆☆");

                        } else if (jsonObject.getInt("notice_level") == 2) {
                            ((LeftItemViewHolder) holder).leftNoticeStar.setText("★★☆");

                        } else if (jsonObject.getInt("notice_level") == 3) {
                            ((LeftItemViewHolder) holder).leftNoticeStar.setText("★★★");

                        }
                        ((LeftItemViewHolder) holder).leftNoticeStar.setVisibility(View.VISIBLE);
                        ((LeftItemViewHolder) holder).leftNoticeTime.setVisibility(View.GONE);
                        ((LeftItemViewHolder) holder).leftNoticeIcon.setImageResource(R.drawable.notice_f1);
                        ((LeftItemViewHolder) holder).leftNoticeTv.setText("通知");
                        ((LeftItemViewHolder) holder).leftNoticeTitle.setText(jsonObject.getString("notice_name"));
                    }else if (type == 2){
                        ((LeftItemViewHolder) holder).leftNoticeStar.setVisibility(View.GONE);
                        ((LeftItemViewHolder) holder).leftNoticeIcon.setImageResource(R.drawable.meeting_f1);
                        ((LeftItemViewHolder) holder).leftNoticeTime.setVisibility(View.VISIBLE);
                        ((LeftItemViewHolder) holder).leftNoticeTv.setText("会议");
                        ((LeftItemViewHolder) holder).leftNoticeTime.setText(jsonObject.getString("meetingStartTime")+" - "+jsonObject.getString("meetingEndTime"));
                        ((LeftItemViewHolder) holder).leftNoticeTitle.setText(jsonObject.getString("meeting_name"));

                    }else if (type == 3){
                        ((LeftItemViewHolder) holder).leftNoticeStar.setVisibility(View.GONE);
                        ((LeftItemViewHolder) holder).leftNoticeIcon.setImageResource(R.drawable.task_f1);
                        ((LeftItemViewHolder) holder).leftNoticeTv.setText("任务");
                        ((LeftItemViewHolder) holder).leftNoticeTime.setVisibility(View.VISIBLE);
                        ((LeftItemViewHolder) holder).leftNoticeTime.setText(jsonObject.getString("task_startTime")+" - "+jsonObject.getString("noticetask_endTime_level"));
                        ((LeftItemViewHolder) holder).leftNoticeTitle.setText(jsonObject.getString("task_title"));
                    }else if (type == 4){
                        ((LeftItemViewHolder) holder).leftNoticeStar.setVisibility(View.GONE);
                        ((LeftItemViewHolder) holder).leftNoticeIcon.setImageResource(R.drawable.source_material_f1);
                        ((LeftItemViewHolder) holder).leftNoticeTv.setText("素材");
                        ((LeftItemViewHolder) holder).leftNoticeTime.setVisibility(View.GONE);
                        ((LeftItemViewHolder) holder).leftNoticeTitle.setText(jsonObject.getString("source_name"));
                    }else if (type == 5){
                        ((LeftItemViewHolder) holder).leftNoticeStar.setVisibility(View.GONE);
                        ((LeftItemViewHolder) holder).leftNoticeIcon.setImageResource(R.drawable.manuscript_f1);
                        ((LeftItemViewHolder) holder).leftNoticeTv.setText("稿件");
                        ((LeftItemViewHolder) holder).leftNoticeTitle.setText(jsonObject.getString("notice_name"));
                    }else if (type == 6){
                        ((LeftItemViewHolder) holder).leftNoticeStar.setVisibility(View.GONE);
                        ((LeftItemViewHolder) holder).leftNoticeIcon.setImageResource(R.drawable.talks_f1);
                        ((LeftItemViewHolder) holder).leftNoticeTv.setText("策划讨论");
                        ((LeftItemViewHolder) holder).leftNoticeTime.setVisibility(View.GONE);
                        ((LeftItemViewHolder) holder).leftNoticeTitle.setText(jsonObject.getString("chat_topic"));
                    }
                    ((LeftItemViewHolder) holder).leftNoticeClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                            // Builds an SDKWebViewActivity intent whose "url" extra is a relative
                            // page path with the item id for the card type, e.g. type 3 with t_id
                            // 42 gives "detailtask?web=1&t_id=42".
                            Intent intent = new Intent(context, SDKWebViewActivity.class);
                                // type and jsonObject are captured from this bind, so the click
                                // uses this message's values; for a type outside 1 to 6 the
                                // activity starts with no url extra.
                                switch (type){
                                    case 1:
                                        intent.putExtra("url", "noticeDetail?web=1&n_id="+jsonObject.getInt("notice_id"));
                                        break;
                                    case 2:
                                        intent.putExtra("url", "detailmeeting?web=1&m_id="+jsonObject.getInt("m_id"));
                                        break;
                                    case 3:
                                        intent.putExtra("url", "detailtask?web=1&t_id="+jsonObject.getInt("t_id"));
                                        break;
                                    case 4:
                                        // Material cards send their s_id under the m_id parameter
                                        // name.
                                        intent.putExtra("url", "materialDetail?web=1&m_id="+jsonObject.getInt("s_id"));
                                        break;
                                    case 5:
                                        intent.putExtra("url", "noticeDetail?web=1&n_id="+jsonObject.getInt("notice_id"));
                                        break;
                                    case 6:
                                        intent.putExtra("url", "detailtalk?web=1&cId="+jsonObject.getInt("chat_id"));
                                        break;
                                }
                                context.startActivity(intent);
                            } catch (Exception e) {
                                // Reached when an id key is missing, since getInt throws before
                                // startActivity runs; the tap then opens nothing.
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    // Malformed notice JSON is only logged; the card keeps whatever fields were
                    // set before the failure.
                    e.printStackTrace();
                }
            } else if (entity.getType() == 17
                    ||entity.getType() == 27) {
                ((LeftItemViewHolder) holder).leftMsgPicture.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftVoiceLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftFileLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftMsgCon.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftNoticeLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftVideoLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftMapLayout.setVisibility(View.VISIBLE);
                // Map types 17 and 27: the JSON's "title" becomes the caption and its "path" is an
                // image loaded into the snapshot view with optionMap.
                try {
                    JSONObject jsonObject = new JSONObject(entity.getMessage());
                    ((LeftItemViewHolder) holder).leftMapTv.setText(jsonObject.getString("title"));
                    ImageLoader.getInstance().displayImage(jsonObject.getString("path"), ((LeftItemViewHolder) holder).leftMapIv,optionMap);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ((LeftItemViewHolder) holder).leftMsgPicture.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftVoiceLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftFileLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftMsgCon.setVisibility(View.VISIBLE);
                ((LeftItemViewHolder) holder).leftNoticeLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftVideoLayout.setVisibility(View.GONE);
                ((LeftItemViewHolder) holder).leftMapLayout.setVisibility(View.GONE);
                // Other types are plain text: bracketed expression codes are swapped for icon
                // names first, then ExpressionUtil turns the names that match its pattern into
                // spans; null or empty text leaves the view untouched.
                String content0 = entity.getMessage();
                if (content0 != null && !content0.isEmpty()) {
                    // replace expression codes such as "[xx]" with their icon names, from the end
                    while (content0.contains("[") && content0.contains("]")) {
                        // x and y are the last "[" and last "]"; if that "[" comes after that "]"
                        // there is no closed code at the end and the loop stops.
                        int x = content0.lastIndexOf("[");
                        int y = content0.lastIndexOf("]");
                        if (x > y) break;
                        // The candidate code spans from that "[" through the "]", e.g. "hi[a]"
                        // gives "[a]"; a code missing from the map ends the loop, so codes further
                        // left are left as typed.
                        String str = content0.substring(x, y + 1);
                        if (expressionStrMap.get(str) != null) {
                            // replace swaps every occurrence of the code, not only the last one,
                            // so the next pass moves on to the next code further left.
                            content0 = content0.replace(str, expressionStrMap.get(str));
                        } else {
                            break;
                        }
                    }
                    // The pattern "f0[0-9]{2}|f10[0-7]" matches names from f000 to f099 and from
                    // f100 to f107.
                    SpannableString spannableString = ExpressionUtil.
                            getExpressionString(context, content0, "f0[0-9]{2}|f10[0-7]");
                    ((LeftItemViewHolder) holder).leftMsgCon.setText(spannableString);
                }
            }

            ((LeftItemViewHolder) holder).leftMsgPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picture viewer gets the raw message, the same URL or local path the
                    // Glide load used.
                    Intent intent = new Intent(context, PictureViewActivity.class);
                    intent.putExtra("picUrl", entity.getMessage());
                    context.startActivity(intent);
                }
            });
            //语音点击播放
            ((LeftItemViewHolder) holder).leftMsgVoiceCon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LeftItemViewHolder) holder).leftMsgVoiceImg.setBackgroundResource(R.drawable.left_play_voice);
                    // The background is set to the left_play_voice animation first, then read back
                    // and cast to AnimationDrawable, so that resource must be an animation list or
                    // the cast throws.
                    final AnimationDrawable anim = (AnimationDrawable) ((LeftItemViewHolder) holder).leftMsgVoiceImg.getBackground();
                    anim.start();
                    // Marks the message read in the "chart" table before playback starts; the
                    // unread marker is hidden right after.
                    updateData(entity,true);
                    ((LeftItemViewHolder) holder).leftMsgVoiceType.setVisibility(View.GONE);
                    // MediaManager plays the message text as the sound source; when playback ends
                    // the animation stops and the static left_voice icon returns.
                    MediaManager.playSound(entity.getMessage(), new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            anim.stop();
                            ((LeftItemViewHolder) holder).leftMsgVoiceImg.setBackgroundResource(R.drawable.left_voice);
                        }
                    });
                }
            });
            ((LeftItemViewHolder) holder).leftMsgVideoPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The video player receives the message as videoUrl along with the file name.
                    Intent intent = new Intent(context, VideoPlayActivity2.class);
                    intent.putExtra("videoUrl", entity.getMessage());
                    intent.putExtra("fileName",entity.getFileName());
                    context.startActivity(intent);
                }
            });
            //文件点击打开
            ((LeftItemViewHolder) holder).leftFileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The download runs on ThreadManager's pool so the UI thread does not wait on
                    // the network.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            String path = entity.getMessage();
                            // baseName drops any directories from the stored name, e.g.
                            // "a/b/report.pdf" becomes "report.pdf", so only the bare name reaches
                            // httpDown.
                            String fileName = baseName(entity.getFileName());
                            // httpDown reports through three callbacks: a fresh download, a file
                            // that already exists, or a failure.
                            DownloadUtil.get().httpDown(path, MyApplication.filePath, fileName, new DownloadUtil.OnDownloadListener() {
                                @Override
                                public void onDownloadSuccess(File filepath) {
                                    Log.i("gdl", "filepath" + filepath.getPath());
                                    // Both success callbacks end by opening the local file with
                                    // FileUtils.openFile.
                                    FileUtils.openFile(filepath.getPath(), context);
                                }

                                @Override
                                public void onFileIsExit(String filepath){
                                    Log.i("gdl","file is exit");
                                    FileUtils.openFile(filepath, context);
                                }

                                @Override
                                public void onDownloadFailed(Exception e) {
                                    Log.i("gdl", "downerror" + e.getMessage());
                                    // A failed download only shows a toast; nothing is retried.
                                    MyToast.toast(context, "文件下载失败");
                                }
                            });
                        }
                    };
                    ThreadManager.THREAD_POOL_EXECUTOR.execute(runnable);
                }
            });
            ((LeftItemViewHolder) holder).leftMapLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The location screen gets the whole map JSON as its "data" extra.
                    Intent intent = new Intent(context, SeeLocationActivity.class);
                    intent.putExtra("data", entity.getMessage());
                    context.startActivity(intent);
                }
            });
            //聊天详情
            ((LeftItemViewHolder) holder).leftMsgIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isGroup is "no" for types below 20 and "yes" otherwise; a null sender name
                    // falls back to ChatActivity.CURRENT.
                    Intent intent = new Intent(context, ChatUserInfoActivity.class);
                    intent.putExtra("isGroup", entity.getType()<20?"no":"yes");
                    intent.putExtra("friendName", entity.getName() != null ? entity.getName() : ChatActivity.CURRENT);
                    intent.putExtra("friendIcon", entity.getIcon());
                    intent.putExtra("friendId", entity.getFriendId());
                    context.startActivity(intent);
                }
            });
        } else if (holder instanceof RightItemViewHolder) {
            // Sent rows. The send-state icon is set for all but notice types 16 and 26: msgState 1
            // shows the running send_state animation, 0 hides the icon, 2 shows send_fail_2; other
            // values leave the icon as it was.
            if (entity.getType() != 16 && entity.getType() != 26) {
                if (entity.getMsgState() == 1) {
                    ((RightItemViewHolder) holder).rightSendState.setImageResource(R.drawable.send_state);
                    // send_state must be an animation drawable for this cast; start() runs it
                    // while msgState stays 1.
                    AnimationDrawable drawable = (AnimationDrawable) ((RightItemViewHolder) holder).rightSendState.getDrawable();
                    drawable.start();
                    ((RightItemViewHolder) holder).rightSendState.setVisibility(View.VISIBLE);
                } else if (entity.getMsgState() == 0) {
                    ((RightItemViewHolder) holder).rightSendState.setVisibility(View.GONE);
                } else if (entity.getMsgState() == 2) {
                    ((RightItemViewHolder) holder).rightSendState.setImageResource(R.drawable.send_fail_2);
                    ((RightItemViewHolder) holder).rightSendState.setVisibility(View.VISIBLE);
                }
            }
            ((RightItemViewHolder) holder).rightSendState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the state icon raises ChatActivity.ISUPDATE, marks the stored
                    // message as sending again with msgState 1 and resends it.
                    ChatActivity.ISUPDATE = true;
                    ContentValues values = new ContentValues();
                    values.put("msgState", 1);
                    // The msgIdtf is passed as the whole selection string with no arguments, so
                    // MyContentProvider decides how it matches the row.
                    context.getContentResolver().update(MyContentProvider.CONTENT_URI, values,
                            mData.get(position).getMsgIdtf(), null);
                    // The four values are read from mData at click time, at the position captured
                    // during binding.
                    retransmission(mData.get(position).getMessage(),
                            mData.get(position).getFriendId(),
                            mData.get(position).getMsgIdtf(),
                            mData.get(position).getType()
                    );
                }
            });
            if (entity.getIcon() != null) {
                ImageLoader.getInstance().displayImage(entity.getIcon(), ((RightItemViewHolder) holder).rightMsgIcon, optionIcon);
            }
            //时间显示
            String time = entity.getDate();
            // Same time-header rule as received rows: always on the first row, otherwise only
            // after a gap of 300,000 ms or more.
            if (position == 0) {
                if(isNow(Long.valueOf(time))){
                    String today = timeString(time);
                    // substring(5, 11) strips the "MM-dd" part, e.g. "MM-dd 18:05" becomes "
                    // 18:05".
                    String now = today.substring(5,11);
                    ((RightItemViewHolder) holder).rightTimeTv.setText(now);
                }else{
                    ((RightItemViewHolder) holder).rightTimeTv.setText(timeString(time));
                }
                ((RightItemViewHolder) holder).rightTimeTv.setVisibility(View.VISIBLE);
            } else {
                Long curTime = Long.valueOf(entity.getDate());
                Long preTime = Long.valueOf(mData.get(position - 1).getDate());
                // Example: 1,000,000 then 1,200,000 are 200,000 ms apart, below 300,000, so this
                // row's header is hidden.
                if (curTime - preTime >= 5*60*1000) {
                    if(isNow(Long.valueOf(time))){
                        String today = timeString(time);
                        String now = today.substring(5,11);
                        ((RightItemViewHolder) holder).rightTimeTv.setText(now);
                    }else {
                        ((RightItemViewHolder) holder).rightTimeTv.setText(timeString(time));
                    }
                    ((RightItemViewHolder) holder).rightTimeTv.setVisibility(View.VISIBLE);
                } else {
                    ((RightItemViewHolder) holder).rightTimeTv.setVisibility(View.GONE);
                }
            }
            // Same picture handling as received rows; remote URLs start with "http", everything
            // else is a local path.
            if (entity.getType() == 12
                    || entity.getType() == 22) {
                ((RightItemViewHolder) holder).rightMsgPicture.setVisibility(View.VISIBLE);
                ((RightItemViewHolder) holder).rightVoiceLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightFileLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightMsgCon.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightNoticeLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightVideoLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightMapLayout.setVisibility(View.GONE);

                //路径
                Log.i("gdl","entity.getMessage()="+entity.getMessage());
                if(entity.getMessage().startsWith("http")){
                    Glide.with(context)
                            .applyDefaultRequestOptions(requestOptions)
                            .load(entity.getMessage())
                            .into(((RightItemViewHolder) holder).rightMsgPicture);
                }else{
                    Glide.with(context)
                            .applyDefaultRequestOptions(requestOptions)
                            .load(Uri.fromFile(new File(entity.getMessage())))
                            .into(((RightItemViewHolder) holder).rightMsgPicture);
                }

            } else if (entity.getType() == 13
                    || entity.getType() == 23) {
                ((RightItemViewHolder) holder).rightMsgPicture.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightVoiceLayout.setVisibility(View.VISIBLE);
                ((RightItemViewHolder) holder).rightFileLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightMsgCon.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightNoticeLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightVideoLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightMapLayout.setVisibility(View.GONE);
                // Voice length text with the seconds mark, as on received rows.
                String s = entity.getVoiceTime() + "″";
                ((RightItemViewHolder) holder).rightMsgVoiceTime.setText(s);
                if (entity.getVoiceTime() != null) {
                    // Example with mMaxItemWidth 726 and 3 seconds: 18.15 * 3 + 40 = 94.45, so the
                    // width is 94.
                    int width = (int)(mMaxItemWidth / 40f * Integer.valueOf(entity.getVoiceTime()) + 40f);
                    ((RightItemViewHolder) holder).rightMsgVoiceTime.setWidth(width);
                }
                // Same unread-marker rule as received voice rows: isRead 0 shows it.
                if (entity.getIsRead() == 0) {
                    ((RightItemViewHolder) holder).rightMsgVoiceType.setVisibility(View.VISIBLE);
                } else {
                    ((RightItemViewHolder) holder).rightMsgVoiceType.setVisibility(View.GONE);
                }
            } else if (entity.getType() == 14
                    || entity.getType() == 24) {
                ((RightItemViewHolder) holder).rightMsgPicture.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightVoiceLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightFileLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightMsgCon.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightNoticeLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightVideoLayout.setVisibility(View.VISIBLE);
                ((RightItemViewHolder) holder).rightMapLayout.setVisibility(View.GONE);
                // For sent videos getVoiceTime likewise carries the size label text.
                if (entity.getVoiceTime() != null) {
                    ((RightItemViewHolder) holder).rightVideoSize.setText(entity.getVoiceTime());
                    ((RightItemViewHolder) holder).rightVideoSize.setVisibility(View.VISIBLE);
                }
                // Unlike received rows, the sent video preview loads the message itself as a local
                // file through Glide with the shared rounded 300 x 150 options.
                Glide.with(context)
                        .applyDefaultRequestOptions(requestOptions)
                        .load(Uri.fromFile(new File(entity.getMessage())))
                        .into(((RightItemViewHolder) holder).rightMsgVideoPlay);

            } else if (entity.getType() == 15
                    || entity.getType() == 25) {
                ((RightItemViewHolder) holder).rightMsgPicture.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightVoiceLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightFileLayout.setVisibility(View.VISIBLE);
                ((RightItemViewHolder) holder).rightMsgCon.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightNoticeLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightVideoLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightMapLayout.setVisibility(View.GONE);
                // File types 15 and 25 for sent rows, filled only when the message path or URL is
                // non-empty.
                if (entity.getMessage() != null && !entity.getMessage().isEmpty()) {
                    //设置文件的图标或者文件名和大小
                    String fileUrl = entity.getMessage();
                    // The suffix check matches any text ending, e.g. "notes.txt" gives txt_1 and
                    // "archive.zip" the generic other_1 icon.
                    if (fileUrl.endsWith("txt")) {
                        ((RightItemViewHolder) holder).rightFileIv.setImageResource(R.drawable.txt_1);
                    } else if (fileUrl.endsWith("pdf")) {
                        ((RightItemViewHolder) holder).rightFileIv.setImageResource(R.drawable.pdf_1);
                    } else if (fileUrl.endsWith("xlsx") || entity.getMessage().endsWith("xls")) {
                        ((RightItemViewHolder) holder).rightFileIv.setImageResource(R.drawable.excel_1);
                    } else if (fileUrl.endsWith("docx") || entity.getMessage().endsWith("doc")) {
                        ((RightItemViewHolder) holder).rightFileIv.setImageResource(R.drawable.word_1);
                    } else {
                        ((RightItemViewHolder) holder).rightFileIv.setImageResource(R.drawable.other_1);
                    }
                    if (entity.getFileName() != null) {
                        String fileStr = entity.getFileName();
                        // Truncation example: "quarterly_summary.pdf", 21 chars, becomes
                        // "quarterly_summ...".
                        if(fileStr.length() >= 15) {
                            fileStr = fileStr.substring(0,14)+"...";
                        }
                        ((RightItemViewHolder) holder).rightFileTv.setText(fileStr);
                    }
                    if (entity.getVoiceTime() != null) {
                        ((RightItemViewHolder) holder).rightFileSize.setText(entity.getVoiceTime());
                    }
                }
            } else if (entity.getType() == 16
                    || entity.getType() == 26) {
                ((RightItemViewHolder) holder).rightMsgPicture.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightVoiceLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightFileLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightMsgCon.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightNoticeLayout.setVisibility(View.VISIBLE);
                ((RightItemViewHolder) holder).rightVideoLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightMapLayout.setVisibility(View.GONE);
                // Sent notice cards parse the same JSON shape as received ones.
                String string = entity.getMessage();
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    int type = jsonObject.getInt("type");
                    // For type 1 the sent card is labelled "通知公告" where the received card shows
                    // "通知".
                    if(type == 1){
                        // Stars again follow notice_level 0 to 3.
                        if(jsonObject.getInt("notice_level") == 0){
                            ((RightItemViewHolder) holder).rightNoticeStar.setText("☆☆☆");
                        } else if (jsonObject.getInt("notice_level") == 1) {
                            ((RightItemViewHolder) holder).rightNoticeStar.setText("★☆☆");

                        } else if (jsonObject.getInt("notice_level") == 2) {
                            ((RightItemViewHolder) holder).rightNoticeStar.setText("★★☆");

                        } else if (jsonObject.getInt("notice_level") == 3) {
                            ((RightItemViewHolder) holder).rightNoticeStar.setText("★★★");

                        }
                        ((RightItemViewHolder) holder).rightNoticeStar.setVisibility(View.VISIBLE);
                        ((RightItemViewHolder) holder).rightNoticeTime.setVisibility(View.GONE);
                        ((RightItemViewHolder) holder).rightNoticeIcon.setImageResource(R.drawable.notice_f1);
                        ((RightItemViewHolder) holder).rightNoticeTv.setText("通知公告");
                        ((RightItemViewHolder) holder).rightNoticeTitle.setText(jsonObject.getString("notice_name"));
                    }else if (type == 2){
                        ((RightItemViewHolder) holder).rightNoticeStar.setVisibility(View.GONE);
                        ((RightItemViewHolder) holder).rightNoticeIcon.setImageResource(R.drawable.meeting_f1);
                        ((RightItemViewHolder) holder).rightNoticeTime.setVisibility(View.VISIBLE);
                        ((RightItemViewHolder) holder).rightNoticeTv.setText("会议");
                        ((RightItemViewHolder) holder).rightNoticeTime.setText(jsonObject.getString("meetingStartTime")+" - "+jsonObject.getString("meetingEndTime"));
                        ((RightItemViewHolder) holder).rightNoticeTitle.setText(jsonObject.getString("meeting_name"));

                    }else if (type == 3){
                        ((RightItemViewHolder) holder).rightNoticeStar.setVisibility(View.GONE);
                        ((RightItemViewHolder) holder).rightNoticeIcon.setImageResource(R.drawable.task_f1);
                        ((RightItemViewHolder) holder).rightNoticeTv.setText("任务");
                        ((RightItemViewHolder) holder).rightNoticeTime.setVisibility(View.VISIBLE);
                        ((RightItemViewHolder) holder).rightNoticeTime.setText(jsonObject.getString("task_startTime")+" - "+jsonObject.getString("noticetask_endTime_level"));
                        ((RightItemViewHolder) holder).rightNoticeTitle.setText(jsonObject.getString("task_title"));
                    }else if (type == 4){
                        ((RightItemViewHolder) holder).rightNoticeStar.setVisibility(View.GONE);
                        ((RightItemViewHolder) holder).rightNoticeIcon.setImageResource(R.drawable.source_material_f1);
                        ((RightItemViewHolder) holder).rightNoticeTv.setText("素材");
                        ((RightItemViewHolder) holder).rightNoticeTime.setVisibility(View.GONE);
                        ((RightItemViewHolder) holder).rightNoticeTitle.setText(jsonObject.getString("source_name"));
                    }else if (type == 5){
                        ((RightItemViewHolder) holder).rightNoticeStar.setVisibility(View.GONE);
                        ((RightItemViewHolder) holder).rightNoticeIcon.setImageResource(R.drawable.manuscript_f1);
                        ((RightItemViewHolder) holder).rightNoticeTv.setText("稿件");
                        ((RightItemViewHolder) holder).rightNoticeTitle.setText(jsonObject.getString("notice_name"));
                    }else if (type == 6){
                        ((RightItemViewHolder) holder).rightNoticeStar.setVisibility(View.GONE);
                        ((RightItemViewHolder) holder).rightNoticeIcon.setImageResource(R.drawable.talks_f1);
                        ((RightItemViewHolder) holder).rightNoticeTv.setText("策划讨论");
                        ((RightItemViewHolder) holder).rightNoticeTime.setVisibility(View.GONE);
                        ((RightItemViewHolder) holder).rightNoticeTitle.setText(jsonObject.getString("chat_topic"));
                    }
                    ((RightItemViewHolder) holder).rightNoticeClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Same relative-path mapping as the received card, e.g. type 6
                                // with chat_id 7 gives "detailtalk?web=1&cId=7".
                                Intent intent = new Intent(context, SDKWebViewActivity.class);
                                switch (type){
                                    case 1:
                                        intent.putExtra("url", "noticeDetail?web=1&n_id="+jsonObject.getInt("notice_id"));
                                        break;
                                    case 2:
                                        intent.putExtra("url", "detailmeeting?web=1&m_id="+jsonObject.getInt("m_id"));
                                        break;
                                    case 3:
                                        intent.putExtra("url", "detailtask?web=1&t_id="+jsonObject.getInt("t_id"));
                                        break;
                                    case 4:
                                        intent.putExtra("url", "materialDetail?web=1&m_id="+jsonObject.getInt("s_id"));
                                        break;
                                    case 5:
                                        intent.putExtra("url", "noticeDetail?web=1&n_id="+jsonObject.getInt("notice_id"));
                                        break;
                                    case 6:
                                        intent.putExtra("url", "detailtalk?web=1&cId="+jsonObject.getInt("chat_id"));
                                        break;
                                }
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    // Malformed JSON is only logged here too.
                    e.printStackTrace();
                }
            } else if (entity.getType() == 17
                    || entity.getType() == 27) {
                ((RightItemViewHolder) holder).rightMsgPicture.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightVoiceLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightFileLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightMsgCon.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightNoticeLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightVideoLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightMapLayout.setVisibility(View.VISIBLE);
                try {
                    // Sent map messages carry the same "title" and "path" keys.
                    JSONObject jsonObject = new JSONObject(entity.getMessage());
                    ((RightItemViewHolder) holder).rightMapTv.setText(jsonObject.getString("title"));
                    ImageLoader.getInstance().displayImage(jsonObject.getString("path"), ((RightItemViewHolder) holder).rightMapIv,optionMap);
                } catch (JSONException e) {
                    // A missing title or path key is only logged.
                    e.printStackTrace();
                }
            } else {
                ((RightItemViewHolder) holder).rightMsgPicture.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightVoiceLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightFileLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightMsgCon.setVisibility(View.VISIBLE);
                ((RightItemViewHolder) holder).rightNoticeLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightVideoLayout.setVisibility(View.GONE);
                ((RightItemViewHolder) holder).rightMapLayout.setVisibility(View.GONE);

                // Sent plain text goes through the same expression replacement and span step as
                // received text.
                String content1 = entity.getMessage();
                if (content1 != null && !content1.isEmpty()) {
                    // replace expression codes such as "[xx]" with their icon names, from the end
                    while (content1.contains("[") && content1.contains("]")) {
                        // Scanning starts from the right: for "[a] and [b]" the pair "[b]" is
                        // handled first, then "[a]".
                        int x = content1.lastIndexOf("[");
                        int y = content1.lastIndexOf("]");
                        if (x > y) break;
                        String str = content1.substring(x, y + 1);
                        if (expressionStrMap.get(str) != null) {
                            content1 = content1.replace(str, expressionStrMap.get(str));
                        } else {
                            break;
                        }
                    }
                    // The same name pattern as for received text decides which icon names become
                    // spans.
                    SpannableString spannableString = ExpressionUtil.
                            getExpressionString(context, content1, "f0[0-9]{2}|f10[0-7]");
                    ((RightItemViewHolder) holder).rightMsgCon.setText(spannableString);
                }
            }
            ((RightItemViewHolder) holder).rightMsgPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sent pictures open in the same viewer with the message as picUrl.
                    Intent intent = new Intent(context, PictureViewActivity.class);
                    intent.putExtra("picUrl", entity.getMessage());
                    context.startActivity(intent);
                }
            });
            //语音点击播放
            ((RightItemViewHolder) holder).rightMsgVoiceCon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RightItemViewHolder) holder).rightMsgVoiceImg.setBackgroundResource(R.drawable.right_play_voice);
                    // Sent voice uses the right_play_voice animation and, unlike received voice,
                    // does not touch isRead.
                    final AnimationDrawable anim = (AnimationDrawable) ((RightItemViewHolder) holder).rightMsgVoiceImg.getBackground();
                    anim.start();
                    // When playback completes the animation stops and the right_v icon is
                    // restored.
                    MediaManager.playSound(entity.getMessage(), new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            anim.stop();
                            ((RightItemViewHolder) holder).rightMsgVoiceImg.setBackgroundResource(R.drawable.right_v);
                        }
                    });
                }
            });
            ((RightItemViewHolder) holder).rightMsgVideoPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The video player receives the message and file name, as for received videos.
                    Intent intent = new Intent(context, VideoPlayActivity2.class);
                    intent.putExtra("videoUrl", entity.getMessage());
                    intent.putExtra("fileName",entity.getFileName());
                    context.startActivity(intent);
                }
            });
            //文件点击打开
            ((RightItemViewHolder) holder).rightFileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sent files stored locally open straight away; only a message starting with
                    // "http" is downloaded first.
                    if(entity.getMessage().startsWith("http")) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                String path = entity.getMessage();
                                // The bare name from baseName is what httpDown receives for the
                                // target file.
                                String fileName = baseName(entity.getFileName());
                                DownloadUtil.get().httpDown(path, MyApplication.filePath, fileName, new DownloadUtil.OnDownloadListener() {
                                    @Override
                                    public void onDownloadSuccess(File filepath) {
                                        Log.i("gdl", "filepath" + filepath.getPath());
                                        FileUtils.openFile(filepath.getPath(), context);
                                    }

                                    @Override
                                    public void onFileIsExit(String filepath) {
                                        Log.i("gdl", "file is exit");
                                        FileUtils.openFile(filepath, context);
                                    }

                                    @Override
                                    public void onDownloadFailed(Exception e) {
                                        Log.i("gdl", "downerror" + e.getMessage());
                                        MyToast.toast(context, "文件下载失败");
                                    }
                                });
                            }
                        };
                        // The download task runs on the shared thread pool.
                        ThreadManager.THREAD_POOL_EXECUTOR.execute(runnable);
                    }else{
                        // A local path is handed to FileUtils.openFile unchanged.
                        FileUtils.openFile(entity.getMessage(), context);
                    }
                }
            });
            ((RightItemViewHolder) holder).rightMapLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole map JSON goes to the location screen.
                    Intent intent = new Intent(context, SeeLocationActivity.class);
                    intent.putExtra("data", entity.getMessage());
                    context.startActivity(intent);
                }
            });
        } else if (holder instanceof OtherItemViewHolder) {
            ((OtherItemViewHolder) holder).chatMsgTips.setText(entity.getDate());
        }
    }

    /**
     * Returns 2 for received messages (isComMeg true) and 1 for all others, the values
     * onCreateViewHolder switches on.
     */
    @Override
    public int getItemViewType(int position) {
        return mData.get(position).isComMeg() ? 2 : 1;
    }

    @Override
    public int getItemCount() {
        // One row per message in the current list.
        return mData.size();
    }

    /**
     * Caches every widget of item_msg_left once per holder so binding avoids repeated
     * findViewById; the fields are private but the adapter reaches them because the holder is an
     * inner class.
     */
    public class LeftItemViewHolder extends RecyclerView.ViewHolder {
        private TextView leftTimeTv;
        private ImageView leftMsgIcon;
        private TextView leftMsgName;
        private RelativeLayout leftVideoLayout;
        private RelativeLayout leftVoiceLayout;
        private TextView leftMsgCon;
        private ImageView leftMsgVideoPlay;
        private ImageView leftMsgVideoPlays;
        private TextView leftVideoSize;
        private LinearLayout leftMsgVoiceCon;
        private ImageView leftMsgVoiceImg;
        private ImageView leftMsgPicture;
        private TextView leftMsgVoiceTime;
        private ImageView leftMsgVoiceType;
        private RelativeLayout leftFileLayout;
        private ImageView leftFileIv;
        private TextView leftFileTv;
        private TextView leftFileSize;
        private LinearLayout leftNoticeLayout;
        private ImageView leftNoticeIcon;
        private TextView leftNoticeTv;
        private TextView leftNoticeTime;
        private TextView leftNoticeTitle;
        private TextView leftNoticeClick;
        private TextView leftNoticeStar;
        private RelativeLayout leftMapLayout;
        private ImageView leftMapIv;
        private TextView leftMapTv;

        public LeftItemViewHolder(@NonNull View itemView) {
            super(itemView);
            leftTimeTv = (TextView) itemView.findViewById(R.id.left_msg_time);
            leftMsgIcon = (ImageView) itemView.findViewById(R.id.left_msg_icon);
            leftMsgName = (TextView) itemView.findViewById(R.id.left_msg_name);
            leftVideoLayout = (RelativeLayout) itemView.findViewById(R.id.left_video_layout);
            leftVoiceLayout = (RelativeLayout) itemView.findViewById(R.id.left_voice_layout);
            leftMsgCon = (TextView) itemView.findViewById(R.id.left_msg_con);
            // left_msg_video_play shows the thumbnail and is also the tap target that starts
            // playback.
            leftMsgVideoPlay = (ImageView) itemView.findViewById(R.id.left_msg_video_play);
            leftMsgVideoPlays = (ImageView) itemView.findViewById(R.id.left_msg_video_plays);
            leftVideoSize = (TextView) itemView.findViewById(R.id.left_video_size);
            leftMsgVoiceCon = (LinearLayout) itemView.findViewById(R.id.left_msg_voice_con);
            leftMsgVoiceImg = (ImageView) itemView.findViewById(R.id.left_msg_voice_img);
            leftMsgPicture = (ImageView) itemView.findViewById(R.id.left_msg_picture);
            leftMsgVoiceTime = (TextView) itemView.findViewById(R.id.left_msg_voice_time);
            leftMsgVoiceType = (ImageView) itemView.findViewById(R.id.left_msg_voice_type);
            leftFileLayout = (RelativeLayout) itemView.findViewById(R.id.left_file_layout);
            leftFileIv = (ImageView) itemView.findViewById(R.id.left_file_iv);
            leftFileTv = (TextView) itemView.findViewById(R.id.left_file_tv);
            leftFileSize = (TextView) itemView.findViewById(R.id.left_file_size);
            leftNoticeLayout = (LinearLayout) itemView.findViewById(R.id.left_notice_layout);
            leftNoticeIcon = (ImageView) itemView.findViewById(R.id.left_notice_iv);
            leftNoticeTv = (TextView) itemView.findViewById(R.id.left_notice_tv);
            leftNoticeTime = (TextView) itemView.findViewById(R.id.left_notice_time);
            leftNoticeTitle = (TextView) itemView.findViewById(R.id.left_notice_title);
            // The notice "details" text view, not the whole card, carries the listener that opens
            // the web page.
            leftNoticeClick = (TextView) itemView.findViewById(R.id.left_notice_details);
            leftNoticeStar = (TextView) itemView.findViewById(R.id.left_notice_star);
            leftMapLayout = (RelativeLayout) itemView.findViewById(R.id.left_map_layout);
            leftMapIv = (ImageView) itemView.findViewById(R.id.left_map_iv);
            leftMapTv = (TextView) itemView.findViewById(R.id.left_map_tv);
        }
    }
    /**
     * Same caching for item_msg_right, plus rightSendState for the send-state icon; it has no name
     * view.
     */
    public class RightItemViewHolder extends RecyclerView.ViewHolder {
        private TextView rightTimeTv;
        private ImageView rightMsgIcon;
        private TextView rightMsgCon;
        private ImageView rightMsgVideoPlay;
        private ImageView rightMsgVideoPlays;
        private TextView rightVideoSize;
        private LinearLayout rightMsgVoiceCon;
        private ImageView rightMsgVoiceImg;
        private ImageView rightMsgPicture;
        private TextView rightMsgVoiceTime;
        private ImageView rightMsgVoiceType;
        private RelativeLayout rightFileLayout;
        private ImageView rightFileIv;
        private TextView rightFileTv;
        private TextView rightFileSize;
        private ImageView rightSendState;
        private LinearLayout rightNoticeLayout;
        private RelativeLayout rightVideoLayout;
        private RelativeLayout rightVoiceLayout;
        private ImageView rightNoticeIcon;
        private TextView rightNoticeTv;
        private TextView rightNoticeTime;
        private TextView rightNoticeTitle;
        private TextView rightNoticeClick;
        private TextView rightNoticeStar;
        private RelativeLayout rightMapLayout;
        private ImageView rightMapIv;
        private TextView rightMapTv;

        public RightItemViewHolder(@NonNull View itemView) {
            super(itemView);
            rightTimeTv = (TextView) itemView.findViewById(R.id.right_msg_time);
            rightMsgIcon = (ImageView) itemView.findViewById(R.id.right_msg_icon);
            rightMsgCon = (TextView) itemView.findViewById(R.id.right_msg_con);
            rightMsgVideoPlay = (ImageView) itemView.findViewById(R.id.right_msg_video_play);
            rightMsgVideoPlays = (ImageView) itemView.findViewById(R.id.right_msg_video_plays);
            rightVideoSize = (TextView) itemView.findViewById(R.id.right_video_size);
            rightMsgVoiceCon = (LinearLayout) itemView.findViewById(R.id.right_msg_voice_con);
            rightMsgVoiceImg = (ImageView) itemView.findViewById(R.id.right_msg_voice_img);
            rightMsgPicture = (ImageView) itemView.findViewById(R.id.right_msg_picture);
            rightMsgVoiceTime = (TextView) itemView.findViewById(R.id.right_msg_voice_time);
            rightMsgVoiceType = (ImageView) itemView.findViewById(R.id.right_msg_voice_type);
            rightFileLayout = (RelativeLayout) itemView.findViewById(R.id.right_file_layout);
            rightFileIv = (ImageView) itemView.findViewById(R.id.right_file_iv);
            rightFileTv = (TextView) itemView.findViewById(R.id.right_file_tv);
            rightFileSize = (TextView) itemView.findViewById(R.id.right_file_size);
            // The send-state icon doubles as the retry button.
            rightSendState = (ImageView) itemView.findViewById(R.id.right_send_state);
            rightNoticeLayout = (LinearLayout) itemView.findViewById(R.id.right_notice_layout);
            rightVideoLayout = (RelativeLayout) itemView.findViewById(R.id.right_video_layout);
            rightVoiceLayout = (RelativeLayout) itemView.findViewById(R.id.right_voice_layout);
            rightNoticeIcon = (ImageView) itemView.findViewById(R.id.right_notice_iv);
            rightNoticeTv = (TextView) itemView.findViewById(R.id.right_notice_tv);
            rightNoticeTime = (TextView) itemView.findViewById(R.id.right_notice_time);
            rightNoticeTitle = (TextView) itemView.findViewById(R.id.right_notice_title);
            rightNoticeClick = (TextView) itemView.findViewById(R.id.right_notice_details);
            rightNoticeStar = (TextView) itemView.findViewById(R.id.right_notice_star);
            rightMapLayout = (RelativeLayout) itemView.findViewById(R.id.right_map_layout);
            rightMapIv = (ImageView) itemView.findViewById(R.id.right_map_iv);
            rightMapTv = (TextView) itemView.findViewById(R.id.right_map_tv);
        }
    }

    /**
     * Holder for item_msg_other; binding puts the entity's date string into chatMsgTips as plain
     * text.
     */
    public class OtherItemViewHolder extends RecyclerView.ViewHolder {
        private TextView chatMsgTips;

        public OtherItemViewHolder(@NonNull View itemView) {
            super(itemView);
            chatMsgTips = (TextView) itemView.findViewById(R.id.chat_msg_tips);
        }
    }

    //重发 contString内容
    public void retransmission(String contString, final String friendId, final String msgIdtf, final int chartType) {
        // All work runs on ThreadManager's pool. Text and map types 11, 21, 17 and 27 send their
        // content again directly; every other type is re-uploaded from the local path in
        // contString first. Each outcome writes msgState for the row selected by msgIdtf: 0 when
        // the send task returns code 0, 2 otherwise.
        Runnable sendToFriend = new Runnable() {
            @Override
            public void run() {
                // These types carry their content inline, so only encryption and sending are
                // needed.
                if (chartType == 11 || chartType == 21 || chartType == 17 || chartType == 27) {
                    try {
                        // DesUtil encrypts with the key text from R.string.des_code; an exception
                        // here is logged and no state update follows, so msgState stays 1.
                        String content = DesUtil.encrypt(contString, context.getString(R.string.des_code));
                        // SendCommonDataAsync is subclassed inline so its completion can update
                        // the stored state; execute() starts it.
                        new LocalUDPDataSender.SendCommonDataAsync(context, content, friendId, msgIdtf, chartType) {
                            // Each task has its own ContentValues, used both by onPostExecute and
                            // by the catch in doInBackground.
                            ContentValues values = new ContentValues();

                            @Override
                            protected void onPostExecute(Integer code) {
                                // A null code, which the catch below returns, counts as failure
                                // just like any non-zero code.
                                if (code != null && code == 0) {//成功发送到服务器
                                    //状态更新为成功
                                    values.put("msgState", 0);
                                    context.getContentResolver().update(MyContentProvider.CONTENT_URI, values, msgIdtf, null);
                                } else {
                                    //更新为失败
                                    values.put("msgState", 2);
                                    context.getContentResolver().update(MyContentProvider.CONTENT_URI, values, msgIdtf, null);
                                }
                            }

                            @Override
                            protected Integer doInBackground(Object... objects) {
                                // Wrapping the parent's send lets an exception mark the row failed
                                // and trigger imLogin.doLogin before returning null.
                                try {
                                    //这里调用的是 LocalUDPDataSender.SendCommonDataAsync 类doInBackground方法
                                    return super.doInBackground(objects);
                                } catch (Exception e) {
                                    //更新为失败
                                    values.put("msgState", 2);
                                    context.getContentResolver().update(MyContentProvider.CONTENT_URI, values, msgIdtf, null);
                                    //重新登录IM
                                    imLogin.doLogin();
                                    return null;
                                }
                            }
                        }.execute();
                    } catch (Exception e) {
                        Log.e("GroupVideoChatActivity", e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    // For the remaining types contString is a local file path to upload.
                    String fileUrl = contString;
                    File file = new File(fileUrl);
                    int fileT = 1;
                    // Upload category by type: pictures 1, voice 2, files 3, videos 4; any other
                    // type keeps the default 1.
                    switch (chartType) {
                        case 12:
                        case 22:
                            fileT = 1;
                            break;
                        case 13:
                        case 23:
                            fileT = 2;
                            break;
                        case 14:
                        case 24:
                            fileT = 4;
                            break;
                        case 15:
                        case 25:
                            fileT = 3;
                            break;
                    }
                    //文件名称
                    String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
                    // fileName is the text after the last "/", e.g. "/sdcard/x/a.mp4" gives
                    // "a.mp4"; a null result from the upload is handled as failure below.
                    String resultString = UploadUtils.uploadFile(fileT, fileName, file, context);
                    if (resultString != null) {
                        String content1 = null;
                        try {
                            // The upload reply is JSON whose "result" field holds the stored path.
                            JSONObject jsonObject = new JSONObject(resultString);
                            String path = jsonObject.getString("result");
                            String fileMd5 = md5ForFile(file);
                            String contString;
                            // Video and file messages wrap the path in JSON with url, fileName,
                            // size and idtf, the file's MD5 hex; pictures and voice send the bare
                            // path.
                            if (chartType == 14 || chartType == 24
                                    || chartType == 25 || chartType == 15) {
                                JSONObject msgJs = new JSONObject();
                                msgJs.put("url", path);
                                msgJs.put("fileName", fileName);
                                // getFileSize can return null, and JSONObject.put with a null
                                // value removes the key instead of storing it.
                                msgJs.put("size", getFileSize(file));
                                msgJs.put("idtf", fileMd5);
                                contString = msgJs.toString();
                            } else {
                                contString = path;
                            }
                            /*===============加密内容===================*/
                            content1 = DesUtil.encrypt(contString, context.getString(R.string.des_code));
                        } catch (Exception e) {
                            // Any JSON or encryption error marks the message failed with msgState
                            // 2 and returns before sending.
                            e.printStackTrace();
                            ContentValues values = new ContentValues();
                            values.put("msgState", 2);
                            context.getContentResolver().update(MyContentProvider.CONTENT_URI, values, msgIdtf, null);
                            return;
                        }
                        // Logs the upload reply with the target and type.
                        Log.d("MyChatAdapter",resultString+"--"+friendId+"--"+chartType);
                        // Same send-and-record task as the inline branch, now carrying the
                        // encrypted upload reference.
                        new LocalUDPDataSender.SendCommonDataAsync(context, content1, friendId, msgIdtf, chartType) {
                            ContentValues values = new ContentValues();

                            @Override
                            protected void onPostExecute(Integer code) {
                                //可以在这里更新发送状态
                                if (code != null && code == 0) {//成功发送到服务器
                                    //状态更新为成功
                                    values.put("msgState", 0);
                                    context.getContentResolver().update(MyContentProvider.CONTENT_URI, values, msgIdtf, null);
                                } else {
                                    //更新为失败
                                    values.put("msgState", 2);
                                    context.getContentResolver().update(MyContentProvider.CONTENT_URI, values, msgIdtf, null);
                                }
                            }

                            @Override
                            protected Integer doInBackground(Object... objects) {
                                try {
                                    //这里调用的是 LocalUDPDataSender.SendCommonDataAsync 类doInBackground方法
                                    return super.doInBackground(objects);
                                } catch (Exception e) {
                                    //更新为失败
                                    values.put("msgState", 2);
                                    context.getContentResolver().update(MyContentProvider.CONTENT_URI, values, msgIdtf, null);
                                    //重新登录IM
                                    imLogin.doLogin();
                                    return null;
                                }
                            }
                        }.execute();
                    } else {
                        // A null upload result marks the message failed and tells the user to
                        // check the network.
                        ContentValues values = new ContentValues();
                        values.put("msgState", 2);
                        context.getContentResolver().update(MyContentProvider.CONTENT_URI, values, msgIdtf, null);
                        MyToast.toast(context, "发送失败,请检查网络");
                    }
                }
            }
        };
        // The Runnable is handed to the pool and this method returns at once; the outcome only
        // shows through msgState updates and the toast.
        ThreadManager.THREAD_POOL_EXECUTOR.execute(sendToFriend);
    }

    /*
     *  获取文件大小
     * @param f  file目录对象
     * @return
     */
    public Long getFileSize(File f) {
        // size stays null when the file is missing, so callers get null both for a missing file
        // and for an error.
        Long size = null;
        try {
            if (f.exists()) {
                FileInputStream fis = null;
                fis = new FileInputStream(f);
                // available() on a freshly opened file stream gives the bytes left to read, here
                // the whole length, as an int.
                size = (long) fis.available();
                fis.close();
            } else {
                // A missing file is created empty before returning null, so a later call on the
                // same path finds a zero-length file.
                f.createNewFile();
                Log.e("获取文件大小", "文件不存在!");
            }
            return size;
        } catch (Exception e) {
            // Any I/O or security exception also yields null.
            return null;
        }
    }

    /**
     * Streams the file through a DigestInputStream and returns the MD5 as lowercase hex, or null
     * when the file cannot be opened or read.
     */
    public String md5ForFile(File file) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(file);
            DigestInputStream dis = new DigestInputStream(fis, messageDigest);
            // 1024-byte chunks keep memory flat for large files; read returns -1 at end of stream,
            // which ends the empty loop.
            byte[] buffer = new byte[1024];
            //必须将文件读取完毕，MessageDigest 才可以得到正确的 digest
            while (dis.read(buffer) > 0) ;
            dis.close();
            // getMessageDigest returns the digest that the stream updated while reading.
            messageDigest = dis.getMessageDigest();
            //通过messageDigest拿到的是加密之后的字节 数组
            byte[] digestByteArray = messageDigest.digest();
            //我们需要转成16进制的字符串
            StringBuffer sb = new StringBuffer(2 * digestByteArray.length);
            // Each of the 16 MD5 bytes becomes two hex chars, 32 in all.
            for (byte b : digestByteArray) {
                //十进制转16进制
                int bt = b & 0xff;
                // Masking with 0xff turns a signed byte into 0..255, e.g. -1 becomes 255, "ff";
                // values below 16 get a leading 0, so 10 becomes "0a" rather than "a".
                if (bt < 16) {
                    sb.append(0);
                }
                sb.append(Integer.toHexString(bt));
            }
            return sb.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after one of the catches above.
        return null;
    }

    /**
     * Returns the last path component, e.g. "docs/old/report.pdf" gives "report.pdf"; null stays
     * null.
     */
    private static String baseName(String fileName) {
        return fileName == null ? null : new File(fileName).getName();
    }

    /**
     * Optional; when unset, long presses are still consumed but nothing else happens.
     */
    private ChatRecyclerViewAdapter.OnRemoveListnner onRemoveListnner;

    public void setOnRemoveListnner(ChatRecyclerViewAdapter.OnRemoveListnner onRemoveListnner) {
        this.onRemoveListnner = onRemoveListnner;
    }

    /**
     * Callback for long presses on a row; ondelect receives the adapter position captured when the
     * row was bound.
     */
    public interface OnRemoveListnner {
        void ondelect(int i);
    }

    /**
     * Writes the entity's fields back into the "chart" table with isRead set to 1 or 0, matching
     * rows by msgContent, so every row whose content equals this message is rewritten.
     */
    private void updateData(ChatMsgEntity entity,boolean isRead){
        ContentValues values = new ContentValues();
        // timeTamp keeps the millisecond string exactly as the entity holds it.
        values.put("timeTamp", entity.getDate());//存入的是时间毫秒
        values.put("fileName",entity.getFileName());
        values.put("conversationID", entity.getFriendId());
        values.put("sendUserIcon", entity.getIcon());
        values.put("msgContent", entity.getMessage());
        values.put("msgIdtf", entity.getMsgIdtf());
        values.put("msgState", entity.getMsgState());
        values.put("msgType", entity.getType());
        values.put("fromName", entity.getName());
        values.put("isRead",isRead?1:0);
        values.put("fileTime",entity.getVoiceTime());
        // Goes straight to the database helper rather than through MyContentProvider, and no
        // change notification is sent here for CONTENT_URI.
        SQLiteDatabase database = MyApplication.getDatabaseHelper().getWritableDatabase();
        database.update("chart",values,"msgContent=?",new String[]{
                entity.getMessage()});
    }
}
