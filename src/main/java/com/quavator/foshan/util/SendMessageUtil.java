/*
 * Sends chat messages for one conversation. Each send follows the same steps. First it stores the
 * outgoing row through MyContentProvider with msgState 1. Then it inserts or updates the
 * conversation row matched by isG and fid. Then it encrypts a payload with DesUtil and hands it to
 * LocalUDPDataSender.SendCommonDataAsync, whose callbacks rewrite msgState by the fingerprint
 * msgIdtf. File messages from sendFileMessage go through upLoadFile, which uploads on
 * ThreadManager's pool and sends the resulting URL only after the upload returns. The sender
 * identity, clock offset and key are read once in the constructor and shared by all sends.
 */
package com.quavator.foshan.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.R;
import com.quavator.foshan.database.MyContentProvider;
import com.quavator.foshan.database.MyConverContentProvider;
import com.quavator.foshan.database.MyDatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageUtil {
    private String TAG = "SendMessageUtil";
    private SharedPreferences sharedPreferences  = null;
    /**
     * 网络IM对象
     */
    private ImLogin imLogin;
    private String uid;// 自己的id
    private String nickName;// 自己的昵称
    private String userIcon;
    private String friendId;// 对方id
    private String friendName;// 对方名字
    /**
     * Written into both the isGroup column of the message row and the isG column of the
     * conversation row, and used as the first argument of the conversation lookup.
     */
    private int isGroup = 1;
    private String friendIcon;// 对方图标
    private Integer topicId;// 话题id
    private Activity context = null;
    //时间戳和系统时间差值
    private Boolean isAdd = true;//是否正数
    private Long timeDif = 0L;//差值
    private MyDatabaseHelper databaseHelper;
    /**
     * Read once from a string resource and passed to DesUtil.encrypt in sendMessage and
     * sendFileMessage2; upLoadFile reads the resource again itself.
     */
    private String key= "";
    /**
     * Reads uid, nickName, userIcon and the clock offset from the "userInfo" preferences. Every
     * send method parses uid with Integer.valueOf, so that entry must hold a decimal integer
     * string.
     */
    public  SendMessageUtil(Activity context,String friendId,String friendName,String friendIcon,Integer group,Integer topicId) {
        this.context = context;
        // Used only when an async send throws, to log in again.
        imLogin = new ImLogin(this.context);
        databaseHelper = MyApplication.getDatabaseHelper();
        sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        uid = sharedPreferences.getString("uid",null);
        nickName = sharedPreferences.getString("nickName", "");
        userIcon = sharedPreferences.getString("userIcon", "");

        this.friendId=friendId;
        this.friendName=friendName;
        this.isGroup = group;
        this.friendIcon=friendIcon;
        this.topicId =topicId;
        isAdd = sharedPreferences.getBoolean("isAdd",true);//是否正数
        timeDif = sharedPreferences.getLong("timeDif",0L);//差值
        key=this.context.getString(R.string.des_code);
    }

    /**
     * Stores, previews and sends a text-like message. An empty message does nothing at all: no row
     * and no send.
     */
    public void sendMessage(String message,final Integer messageType ) {
        long systemtime = new Date().getTime();
        Long timeTamp = null;
        if(isAdd){
              timeTamp = systemtime+timeDif;
        }else{
              timeTamp = systemtime-timeDif;
        }
        // The fingerprint is uid, adjusted time and "000" concatenated. For example, uid "42" and
        // time 123456 give "42123456000". The same string is later the selection for every
        // msgState update of this row.
        final String msgIdtf = uid + timeTamp + "000";
        if (message.length() > 0) {
            ContentValues values = new ContentValues();
            values.put("conversationID", friendId);
            values.put("fromUid", Integer.valueOf(uid));
            values.put("fromName", nickName);
            values.put("toUid", friendId);// 发送的目Id
            values.put("toName", friendName);// 目标username
            values.put("isGroup", isGroup);// 是群还是单聊
            values.put("msgIdtf", msgIdtf);// 设置消息指纹
            values.put("timeTamp",timeTamp);// 发送的时间戳
            values.put("msgType", messageType);// 设置消息类型
            // A value of 1 marks the message as pending. The callbacks below change it to 0 on a
            // zero result code and to 2 on any failure.
            values.put("msgState", 1);// 设置消息状态
            values.put("isRead", 0);// 消息是否已读
            values.put("isSend", 0);
            values.put("msgContent", message);// 设置消息内容
            values.put("sendUserIcon", userIcon);//发送人图像
            values.put("fileTime","");
            // 插入到数据库
            context.getContentResolver().insert(MyContentProvider.CONTENT_URI, values);
            ContentValues values_conver = new ContentValues();
            values_conver.put("fid",friendId);
            values_conver.put("nickName",friendName);
            values_conver.put("timeTamp",timeTamp);
            // For types 16 and 26 the message is JSON, and its integer "type" from 1 to 6 picks a
            // bracketed label. Any other "type" value leaves content unset. A parse failure falls
            // back to the type-1 label.
            if (messageType ==16 || messageType ==26){
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    int type = jsonObject.getInt("type");
                    if (type ==1){
                        values_conver.put("content","[通知]");
                    }else if (type ==2){
                        values_conver.put("content","[会议]");
                    }else if (type ==3){
                        values_conver.put("content","[任务]");
                    }else if (type ==4){
                        values_conver.put("content","[素材]");
                    }else if (type ==5){
                        values_conver.put("content","[稿件]");
                    }else if (type ==6){
                        values_conver.put("content","[策划讨论]");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    values_conver.put("content","[通知]");
                }
            }else if (messageType ==17 || messageType ==27){//位置
                values_conver.put("content","[位置]");
            }else {
                // Any other type uses the raw message text as the conversation preview.
                values_conver.put("content",message);
            }
            values_conver.put("typeu",messageType);
            values_conver.put("userIcon",friendIcon);
            values_conver.put("priority", 0);
            values_conver.put("isG",isGroup);
            values_conver.put("topicId",topicId);
            SQLiteDatabase db1 = databaseHelper.getWritableDatabase();

            // At most one conversation row is expected per isG and fid pair. Only the first row's
            // id is used.
            Cursor cursor = db1.rawQuery("select id,num from conversation where isG = ? and fid = ?",
                    new String[]{String.valueOf(isGroup), String.valueOf(friendId)});
            if (null != cursor){
                if (!cursor.moveToNext()){
                    values_conver.put("num", 0);
                    context.getContentResolver().insert(MyConverContentProvider.CONTENT_URI, values_conver);
                }else{
                    values_conver.put("num", 0);
                    // The id string from column 0 is passed as the selection argument, so
                    // MyConverContentProvider decides how it matches the row.
                    context.getContentResolver().update(MyConverContentProvider.CONTENT_URI, values_conver, cursor.getString(0),null);

                }
                cursor.close();
            }else{
                values_conver.put("num", 0);
                context.getContentResolver().insert(MyConverContentProvider.CONTENT_URI, values_conver);
            }
       
			try {
				// The whole message text is encrypted. If encryption or starting the task throws,
				// the outer catch marks the row as failed.
				String s = DesUtil.encrypt(message,key);
				new LocalUDPDataSender.SendCommonDataAsync(context, s, friendId, msgIdtf, messageType) {

				    // Each task has its own ContentValues, which only ever holds msgState.
				    private ContentValues values = new ContentValues();
				    @Override
				    protected void onPostExecute(Integer code) {
				        // 更新到消息发送成功
				        if (code != null && code == 0) {
				            values.put("msgState", 0);
				        } else{
				            // 更新到消息发送失败
				            values.put("msgState", 2);
				        }
				        context.getContentResolver().update(MyContentProvider.CONTENT_URI,values,msgIdtf,null);
				    }
				    @Override
				    protected Integer doInBackground(Object... params) {
						try {
				            return super.doInBackground(params);
				        } catch (Exception e) {
				            // This runs on the background thread, before onPostExecute writes 2
				            // again for the null result. It also triggers a fresh login through
				            // imLogin.
				            values.put("msgState", 2);
				            context.getContentResolver().update(MyContentProvider.CONTENT_URI, values,msgIdtf,null);
				            imLogin.doLogin();
				            return null;
				        }
				    }
				}.execute();
			} catch (Exception e) {
				Log.e("GroupVideoChatActivity",e.getMessage());
				e.printStackTrace();
				final ContentValues values1 = new ContentValues();
				values1.put("msgState", 2);
				context.getContentResolver().update(MyContentProvider.CONTENT_URI,values1, msgIdtf, null);
			}
        }
    }

    /**
     * Stores a file message, then uploads and sends it through upLoadFile. The file name is the
     * text after the last "/": "/a/b.jpg" gives "b.jpg", and a path with no slash is used whole,
     * because lastIndexOf returns -1 and the substring then starts at 0.
     */
    public void sendFileMessage(String path,final Integer messageType,File fileInfo,String time) {
        Log.e("gdl", "file path ="+path);
        String sPath = path.substring(path.lastIndexOf("/")+1);
        long systemtime = new Date().getTime();
        Long timeTamp = null;
        if(isAdd){
            timeTamp = systemtime+timeDif;
        }else{
            timeTamp = systemtime-timeDif;
        }
        if (path == null) {
            return;
        }
        final String msgIdtf = uid + timeTamp + "000";
        if (path.length() > 0) {
            ContentValues values = new ContentValues();
            values.put("conversationID", friendId);
            values.put("fromUid", Integer.valueOf(uid));
            values.put("fromName", nickName);
            values.put("toUid",friendId);// 发送的目Id
            values.put("toName", friendName);// 目标username
            values.put("isGroup", isGroup);// 是群还是单聊
            values.put("msgIdtf", msgIdtf);// 设置消息指纹
            values.put("timeTamp", timeTamp);// 发送的时间戳
            values.put("msgType", messageType);// 设置消息类型
            values.put("msgState", 1);// 设置消息状态
            values.put("isRead", 0);// 消息是否已读
            values.put("isSend",0);
            values.put("fileName",sPath);
            // For voice (13/23) and video (14/24) messages, msgContent holds fileInfo's string
            // form. For the other types it holds the path.
            if (messageType !=13 && messageType !=23 && messageType !=14 && messageType !=24){
                values.put("msgContent", path);// 设置消息内容
            }else{
                values.put("msgContent", fileInfo.toString());// 设置消息内容
            }
            values.put("sendUserIcon",userIcon);
            // For voice types, or when time is null, time is stored as given. Otherwise it is
            // parsed as a byte count and formatted with one decimal place.
            if (messageType == 13 || messageType ==23 || time == null){
                values.put("fileTime",time);
            }else{
                Long size = Long.valueOf(time);
                String sizeinfo = "";
                // The comparison uses integer KB. 3000000 bytes gives 2929 KB, which is over 1024,
                // so the output is 30000000/1048576 = 28.6, rounded to 29, shown as "2.9M". 5000
                // bytes gives "4.9k". Exactly 1024 bytes gives "1024B". Sizes from 1048576 to
                // 1049599 bytes give exactly 1024 KB, which is neither above nor below 1024, so
                // they also end as bytes.
                if (size/1024 >1024 ){
                    sizeinfo = Math.round(size*10.0/1024/1024)/10.0+"M";
                }else if (size/1024 <1024 && size>1024){
                    sizeinfo = Math.round(size*10.0/1024)/10.0+"k";
                }else{
                    sizeinfo = size+"B";
                }
                values.put("fileTime",sizeinfo);
            }

            // 插入到数据库
            context.getContentResolver().insert(MyContentProvider.CONTENT_URI,values);
            ContentValues values_conver = new ContentValues();
            values_conver.put("fid",friendId);
            values_conver.put("nickName",friendName);
            values_conver.put("timeTamp",timeTamp);
            // Types 11/21 preview the path itself. Types not listed here leave content unset. Here
            // 16/26 are labelled as video chat, whereas sendMessage treats them as JSON notices.
            if (messageType ==11 || messageType ==21){
                values_conver.put("content",path);
            }else if (messageType ==12 || messageType ==22){
                values_conver.put("content","[图片]");
            }else if (messageType ==13 || messageType == 23){
                values_conver.put("content","[语音]");
            }else if (messageType ==16 || messageType ==26){//视频聊天
                values_conver.put("content","[视频聊天]");
            }else if (messageType ==15 || messageType ==25){
                values_conver.put("content","[文件]");
            }else if (messageType ==14 || messageType ==24){
                values_conver.put("content","[视频]");
            }
            values_conver.put("typeu",messageType);
            values_conver.put("userIcon",friendIcon);
            values_conver.put("isG",isGroup);
            values_conver.put("topicId",topicId);
            SQLiteDatabase db1 = databaseHelper.getWritableDatabase();
            Cursor cursor = db1.rawQuery("select id,num from conversation where isG = ? and fid = ?",
                    new String[]{String.valueOf(isGroup), String.valueOf(friendId)});
            if (null != cursor){
                if (!cursor.moveToNext()){
                    values_conver.put("num", 0);
                    context.getContentResolver().insert(MyConverContentProvider.CONTENT_URI, values_conver);
                }else{
                    values_conver.put("num", 0);
                    context.getContentResolver().update(MyConverContentProvider.CONTENT_URI, values_conver, cursor.getString(0),null);
                }
                cursor.close();
            }else{
                values_conver.put("num", 0);
                context.getContentResolver().insert(MyConverContentProvider.CONTENT_URI, values_conver);
            }
            // No UDP send happens in this method. The row stays at msgState 1 until upLoadFile
            // finishes and reports a result.
            upLoadFile(messageType,sPath,fileInfo,time,msgIdtf);
        }

    }
    /**
     * Sends a file message without uploading anything. The given path is sent as the "url" field.
     * The size formatting skips the voice exception, and only types 12, 15 and 14 get a preview
     * label.
     */
    public void sendFileMessage2(String path,final Integer messageType,String time) {
        Log.e("gdl", "file path ="+path);
        String sPath = path.substring(path.lastIndexOf("/")+1);
        long systemtime = new Date().getTime();
        Long timeTamp = null;
        if(isAdd){
            timeTamp = systemtime+timeDif;
        }else{
            timeTamp = systemtime-timeDif;
        }
        if (path == null) {
            return;
        }
        final String msgIdtf = uid + timeTamp + "000";
        if (path.length() > 0) {
            ContentValues values = new ContentValues();
            values.put("conversationID", friendId);
            values.put("fromUid", Integer.valueOf(uid));
            values.put("fromName", nickName);
            values.put("toUid",friendId);// 发送的目Id
            values.put("toName", friendName);// 目标username
            values.put("isGroup", isGroup);// 是群还是单聊
            values.put("msgIdtf", msgIdtf);// 设置消息指纹
            values.put("timeTamp", timeTamp);// 发送的时间戳
            values.put("msgType", messageType);// 设置消息类型
            values.put("msgState", 1);// 设置消息状态
            values.put("isRead", 0);// 消息是否已读
            values.put("isSend",0);
            values.put("fileName",sPath);
            values.put("msgContent", path);// 设置消息内容
            values.put("sendUserIcon",userIcon);
            if (time == null){
                values.put("fileTime",time);
            }else{
                Long size = Long.valueOf(time);
                String sizeinfo = "";
                if (size/1024 >1024 ){
                    sizeinfo = Math.round(size*10.0/1024/1024)/10.0+"M";
                }else if (size/1024 <1024 && size>1024){
                    sizeinfo = Math.round(size*10.0/1024)/10.0+"k";
                }else{
                    sizeinfo = size+"B";
                }
                values.put("fileTime",sizeinfo);
            }
            // 插入到数据库
            context.getContentResolver().insert(MyContentProvider.CONTENT_URI,values);
            ContentValues values_conver = new ContentValues();
            values_conver.put("fid",friendId);
            values_conver.put("nickName",friendName);
            values_conver.put("timeTamp",timeTamp);
            if (messageType ==12 ){
                values_conver.put("content","[图片]");
            }else if (messageType ==15){
                values_conver.put("content","[文件]");
            }else if (messageType ==14){
                values_conver.put("content","[视频]");
            }
            values_conver.put("typeu",messageType);
            values_conver.put("userIcon",friendIcon);
            values_conver.put("isG",isGroup);
            values_conver.put("topicId",topicId);
            SQLiteDatabase db1 = databaseHelper.getWritableDatabase();
            Cursor cursor = db1.rawQuery("select id,num from conversation where isG = ? and fid = ?",
                    new String[]{String.valueOf(isGroup), String.valueOf(friendId)});
            if (null != cursor){
                if (!cursor.moveToNext()){
                    values_conver.put("num", 0);
                    context.getContentResolver().insert(MyConverContentProvider.CONTENT_URI, values_conver);
                }else{
                    values_conver.put("num", 0);
                    context.getContentResolver().update(MyConverContentProvider.CONTENT_URI, values_conver, cursor.getString(0),null);

                }
                cursor.close();
            }else{
                values_conver.put("num", 0);
                context.getContentResolver().insert(MyConverContentProvider.CONTENT_URI, values_conver);
            }
            try {
               JSONObject jsonObject1 = new JSONObject();
               jsonObject1.put("url",path);
               jsonObject1.put("fileName",sPath);
               jsonObject1.put("size",time);
               // Here the idtf field is the current time in milliseconds, whereas upLoadFile puts
               // the file's MD5 into the same field.
               jsonObject1.put("idtf",System.currentTimeMillis());
				String s = DesUtil.encrypt(jsonObject1.toString(),key);
				new LocalUDPDataSender.SendCommonDataAsync(context, s, friendId, msgIdtf, messageType) {
				    // Holds only the msgState this task writes back by msgIdtf.
				    private ContentValues values = new ContentValues();
				    @Override
				    protected void onPostExecute(Integer code) {
				        //消息发送成功
				        if (code != null && code == 0) {
				            values.put("msgState", 0);
				        } else {
				            values.put("msgState", 2); // 2代表发送失败
				        }
				        context.getContentResolver().update(MyContentProvider.CONTENT_URI,values,msgIdtf,null);

				    }
				    @Override
				    protected Integer doInBackground(Object... params) {
						try {
				            return super.doInBackground(params);
				        } catch (Exception e) {
				            values.put("msgState", 2 );
							context.getContentResolver().update(MyContentProvider.CONTENT_URI,values,msgIdtf,null);
				            imLogin.doLogin();
				            return null;
				        }
				    }
				}.execute();
			} catch (Exception e) {
				Log.e("GroupVideoChatActivity",e.getMessage());
				e.printStackTrace();
				final ContentValues values1 = new ContentValues();
				values1.put("msgState", 2 );
				context.getContentResolver().update(MyContentProvider.CONTENT_URI,values1, msgIdtf, null);
			}
        }

    }

    /**
     * Uploads the file on ThreadManager's pool, because UploadUtils.uploadFile runs synchronously
     * there. It then sends the resulting URL, addressed by fingerPrint.
     */
    public void upLoadFile(final int type, final String mfileName, final File mfile, final String time, final String fingerPrint){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String fileinfo = null;
                int i = 0;
                    // Maps the message type to an upload category: images 1, voice 2, files 3,
                    // video 4. Any other type passes 0.
                    if (type ==12 || type == 22){
                        i = 1;
                    }else if (type ==13 || type == 23){
                        i = 2;
                    }else if (type ==14 || type == 24){
                        i = 4;
                    }else if (type ==15 || type == 25){
                        i = 3;
                    }
                    fileinfo = UploadUtils.uploadFile(i,mfileName,mfile,context);


                Log.i("gdl"," fileinfo :"+fileinfo);
                final ContentValues values = new ContentValues();
                // A null upload response marks the row as failed, and nothing is sent.
                if (fileinfo !=null){
                    try {
                        JSONObject fileJson = new JSONObject(fileinfo);

                        // The upload response must be JSON with a "result" string, which is taken
                        // as the URL. Missing keys throw JSONException, which is handled below as
                        // a failure.
                        String url = fileJson.getString("result");
                        // If md5ForFile returns null, org.json drops the key, so the idtf field is
                        // left out of the JSON.
                        String md5 = md5ForFile(mfile);
                        // These types send a JSON object with url, fileName, size and idtf. Other
                        // types send the bare URL string.
                        if(type == 14 || type == 24 || type == 25 || type ==15 || type ==12 || type ==22 || type ==23 || type ==13 ){
                            JSONObject fileJsonNew = new JSONObject();
                            fileJsonNew.put("url",url);
                            fileJsonNew.put("fileName",mfileName);
                            fileJsonNew.put("size",time);
                            fileJsonNew.put("idtf",md5);
                            url = fileJsonNew.toString();
                        }
						String s1;
						try {
							// If encryption throws, s1 becomes null and the task is still started
							// with it.
							s1 = DesUtil.encrypt(url,context.getString(R.string.des_code));
						} catch (Exception e) {
							e.printStackTrace();
							s1 = null;
						}

						// Unlike the other tasks, this one writes into the outer values object
						// created above the upload check.
						new LocalUDPDataSender.SendCommonDataAsync(context, s1, friendId, fingerPrint, type) {

							@Override
							protected void onPostExecute(Integer code) {
								//消息发送成功
								if (code != null && code == 0) {
									values.put("msgState", 0);
									context.getContentResolver().update(MyContentProvider.CONTENT_URI,values, fingerPrint,null);
								} else{
									// 更新到消息发送失败
									values.put("msgState", 2);
									context.getContentResolver().update(MyContentProvider.CONTENT_URI,values, fingerPrint,null);
								}
							}

							@Override
							protected Integer doInBackground(Object... params) {
								try {
									return super.doInBackground(params);
								} catch (Exception e) {
									Log.i("gdl"," doInBackground :"+e.getMessage());
									values.put("msgState", 2);
									context.getContentResolver().update(MyContentProvider.CONTENT_URI, values,fingerPrint,null);
									imLogin.doLogin();
									return null;
								}
							}
						}.execute();
                    } catch (JSONException e) {
                        Log.i("gdl"," JSONException :"+e.getMessage());
                        values.put("msgState", 2);
						context.getContentResolver().update(MyContentProvider.CONTENT_URI, values, fingerPrint, null);
                    }
                }else{
                    values.put("msgState", 2);
                    context.getContentResolver().update(MyContentProvider.CONTENT_URI,values,fingerPrint,null);
                }

            }
        };
        ThreadManager.THREAD_POOL_EXECUTOR.execute(runnable);
    }
    private void updateData(ContentValues values,int status) {
        values.put("msgState", status);
        SQLiteDatabase db = MyApplication.getDatabaseHelper().getWritableDatabase();
        db.update("chart", values, "msgContent=?", new String[] {});
    }

    /**
     * Returns the file's MD5 as 32 lowercase hex characters, or null if the file cannot be opened
     * or read.
     */
    public String md5ForFile(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            DigestInputStream digestInputStream = new DigestInputStream(in, md);
            byte[] buffer = new byte[1024];
            while (digestInputStream.read(buffer) > 0);
            digestInputStream.close();
            md = digestInputStream.getMessageDigest();
            byte[] resultByteArray = md.digest();
            StringBuilder sb = new StringBuilder(resultByteArray.length * 2);
            for (byte b : resultByteArray) {
                // Masking turns the signed byte into 0–255; for example, -1 becomes 255, shown as
                // "ff".
                int value = b & 0xFF;
                // Values below 16 get a leading zero so each byte takes two characters: 10 becomes
                // "0a".
                if (value < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(value));
            }
            Log.i("gdl", " md5ForFile :"+sb.toString());
            return sb.toString();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
