/*
 * Runs a video call screen on the Agora RTC engine, with Agora signaling carrying the call
 * invitations. An outgoing call fetches a channel key over HTTP and joins at once. An incoming
 * call rings and vibrates until the user answers, which does the same fetch and join, or refuses.
 * Engine callbacks are posted to the UI thread. There, the first decoded frame of each remote user
 * adds a surface to a vertical grid, and the local preview moves into a small overlay frame. The
 * bottom bar toggles local video, mute, speaker or camera, audio mixing, preprocessing, and a text
 * chat sent over a reliable, ordered data stream.
 */
package com.quavator.foshan.agora.openvcall.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.R;
import com.quavator.foshan.agora.openvcall.model.AGEventHandler;
import com.quavator.foshan.agora.openvcall.model.ConstantApp;
import com.quavator.foshan.agora.openvcall.model.Message;
import com.quavator.foshan.agora.openvcall.model.User;
import com.quavator.foshan.agora.propeller.preprocessing.VideoPreProcessing;

import io.agora.AgoraAPIOnlySignal;
import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多视频通话
 */
public class GroupVideoChatActivity2 extends BaseActivity implements AGEventHandler, View.OnClickListener {
    private static final Logger log = LoggerFactory.getLogger(GroupVideoChatActivity2.class);

    private InChannelMessageListAdapter mMsgAdapter;
    private ArrayList<Message> mMsgList;
    /**
     * Id of the engine data stream used for chat. It is 0 until a stream is created, and a
     * negative value records a failed creation, which is retried on the next send.
     */
    private int mDataStreamId;

    /**
     * Created lazily by the first preprocessing toggle and reused after that.
     */
    private VideoPreProcessing mVideoPreProcessing;

    private ImageView onBtn0Clicked;//文本聊天
    private ImageView onVoiceChatClicked;//语音\视频
    private ImageView customized_function_id;//扬声器\摄像头
    private ImageView btn_keyboard_hide;
    private ImageView onVoiceMuteClicked;
    private ImageView img_audio_control;
    private ImageView onBtnNClicked;//美声

    /**
     * Vertical column that holds the local preview at first, then the remote surfaces once one is
     * rendered.
     */
    private LinearLayout mGridVideoViewContainer;
    private SmallVideoViewAdapter mSmallVideoViewAdapter;
    private RelativeLayout mSmallVideoViewDock;

    /**
     * Set from the key response in getToken. Being static, it is shared by every instance of this
     * screen.
     */
    public static String channelKey = null;
    private String uid;
    private MediaPlayer mMediaPlayer;
    private String friendId;
    private String friendName;
    private ImageView videoRefuseIv, videoAnswerIv, endCallIv;    //结束通话//结束视频
    private TextView videoNameTv;//名字
    private AgoraAPIOnlySignal signal;
    private SharedPreferences sharedPreferences;
    private Vibrator vibrator;
    private RelativeLayout callLayout;
    /**
     * Static channel name taken from the launch intent and used for the signaling invites, the key
     * request and leaving.
     */
    public static String roomName;
    private RequestQueue queue;
    /**
     * Frame that receives the local preview once the first remote video appears.
     */
    private FrameLayout selfView;

    public int mLayoutType = LAYOUT_TYPE_DEFAULT;
    public static final int LAYOUT_TYPE_DEFAULT = 0;
    public static final int LAYOUT_TYPE_SMALL = 1;

    /**
     * Flags toggled from the bottom bar. They are volatile, so a write on one thread is visible to
     * reads on another.
     */
    private volatile boolean mVideoMuted = false;
    private volatile boolean mAudioMuted = false;
    private volatile boolean mIsPlay = false;

    /**
     * Last audio route reported by the engine, or -1 until notifyHeadsetPlugged first runs.
     * Because -1 is not the speakerphone route, the first speaker toggle turns the speakerphone
     * on.
     */
    private volatile int mAudioRouting = -1; // Default

    private boolean mIsLandscape = false;
    /**
     * Read from the launch intent in initUIandEvent: isCall defaults to true, the other two to
     * false. leaveChannel unboxes isLoginSignal, so it must have been set by then.
     */
    private Boolean isCall;
    private Boolean isPush;
    private Boolean isLoginSignal;//发起呼叫是否登录

    /**
     * Session id sent as a cookie with the key request.
     */
    private String JSESSIONID = null;


    /**
     * Finds the views and shared services and loads the stored uid and session id. It also
     * registers a FinishChatListener so application code can close this screen. The call itself
     * starts in initUIandEvent, which relies on the views found by initView here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat2);
        MyApplication.getInstance().addAllActivity(this);
        MyApplication.getInstance().addActivity(this);
        ((MyApplication) getApplication())
                .setFinishChatListener(new MyApplication.FinishChatListener() {
                    @Override
                    public void finish() {
                        GroupVideoChatActivity2.this.finish();
                    }
                });

        queue = MyApplication.getQueue();
        sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        uid = sharedPreferences.getString("uid", null);
        // The field starts null, so this always loads the stored session id, or an empty string if
        // none is stored.
        if (JSESSIONID == null || JSESSIONID.equals("")) {
            JSESSIONID = sharedPreferences.getString("JSESSIONID", "");
        }

        signal = MyApplication.getmAgoraAPI();

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        initView();
    }

    /**
     * Stops the ringtone and the repeating vibration, then leaves the signaling channel. The RTC
     * channel itself is left in deInitUIandEvent.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAlarm();
        vibrator.cancel();
        leaveChannel();

    }

    /**
     * Leaves the signaling channel named by roomName. It logs out of signaling only when the
     * launch intent flagged a login for this call, then calls MyApplication.exit().
     */
    private void leaveChannel() {
        signal.channelLeave(roomName);
        if (isLoginSignal) {
            signal.logout();
        }
        MyApplication.getInstance().exit();
    }

    /**
     * Looks up the call controls and routes each one's clicks to onClick, which dispatches by view
     * id.
     */
    private void initView() {
        selfView = (FrameLayout) findViewById(R.id.video_self);
        callLayout = (RelativeLayout) findViewById(R.id.call_layout);
        videoRefuseIv = (ImageView) findViewById(R.id.group_video_refuse);
        videoRefuseIv.setOnClickListener(this);
        videoAnswerIv = (ImageView) findViewById(R.id.group_video_answer);
        videoAnswerIv.setOnClickListener(this);
        videoNameTv = (TextView) findViewById(R.id.video_name);//姓名

        endCallIv = (ImageView) findViewById(R.id.bottom_action_end_call);
        endCallIv.setOnClickListener(this);
        onBtn0Clicked = (ImageView) findViewById(R.id.onBtn0Clicked);
        onBtn0Clicked.setOnClickListener(this);
        onVoiceChatClicked = (ImageView) findViewById(R.id.onVoiceChatClicked);
        onVoiceChatClicked.setOnClickListener(this);
        customized_function_id = (ImageView) findViewById(R.id.customized_function_id);
        customized_function_id.setOnClickListener(this);
        onVoiceMuteClicked = (ImageView) findViewById(R.id.onVoiceMuteClicked);
        onVoiceMuteClicked.setOnClickListener(this);
        img_audio_control = (ImageView) findViewById(R.id.img_audio_control);
        img_audio_control.setOnClickListener(this);
        onBtnNClicked = (ImageView) findViewById(R.id.onBtnNClicked);
        onBtnNClicked.setOnClickListener(this);
        btn_keyboard_hide = (ImageView) findViewById(R.id.btn_keyboard_hide);
        btn_keyboard_hide.setOnClickListener(this);

    }


    /**
     * Registers for engine events, reads the call parameters from the intent, configures the
     * engine and starts local preview. It then splits on direction: an outgoing call fetches the
     * key and joins right away with the answer panel hidden. An incoming call rings and vibrates
     * with the panel still shown.
     */
    @Override
    protected void initUIandEvent() {
        event().addEventHandler(this);
        Intent i = getIntent();
        roomName = i.getStringExtra("roomName");
        isCall = i.getBooleanExtra("isCall", true);
        friendId = i.getStringExtra("friendId");
        friendName = i.getStringExtra("fName");
        isPush = i.getBooleanExtra("isPush", false);
        isLoginSignal = i.getBooleanExtra("isLoginSignal", false);

        videoNameTv.setText(friendName);
        // The two extras are passed through unchanged as the engine key and mode.
        doConfigEngine(getIntent().getStringExtra("xdL_encr_key_"), getIntent().getStringExtra("tOK_edsx_Mode"));

        mGridVideoViewContainer = (LinearLayout) findViewById(R.id.grid_video_view_container);
        mGridVideoViewContainer.setOrientation(LinearLayout.VERTICAL);

        // Preview must exist before any remote video arrives, since doRenderRemoteUi returns early
        // while surfaceViewSelf is null.
        setupLocalVideo();
        if (isCall) {
            getToken(roomName);
            callLayout.setVisibility(View.GONE);
        } else {
            startAlarm();
            // The pattern waits 1000 ms, vibrates 1000 ms, waits 2000 ms and vibrates 50 ms.
            // Repeat index 0 loops it from the start until vibrator.cancel() runs in onClick or
            // onDestroy.
            vibrator.vibrate(new long[]{1000, 1000, 2000, 50}, 0);
        }
        ((TextView) findViewById(R.id.channel_name)).setText(friendName);

        optional();

        LinearLayout bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomContainer.getLayoutParams();
        // Lifts the bottom bar above the on-screen navigation keys by their height plus 16.
        params.bottomMargin = virtualKeyHeight() + 16;
        initMessageList();
    }


    /**
     * Adds a new renderer view to the grid and starts the engine preview on it. The view is kept
     * in surfaceViewSelf so later code can move or hide it.
     */
    private void setupLocalVideo() {
        SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
        mGridVideoViewContainer.addView(surface);
        worker().preview(true, surface, 0);
        mGridVideoViewContainer.setVisibility(View.VISIBLE);
        surfaceViewSelf = surface;
    }


    /**
     * Only incoming calls create the player, so on an outgoing call this does nothing.
     */
    private void stopAlarm() {

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
    }

    /**
     * Plays the bundled call sound. On completion, the listener restarts it and turns on looping,
     * so after the first pass it repeats until the player is released.
     */
    private void startAlarm() {
        try {
            mMediaPlayer = MediaPlayer.create(this, R.raw.voip_call);
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            }

            mMediaPlayer.start();

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mMediaPlayer == null) {
                        return;
                    }
                    mMediaPlayer.start();
                    mMediaPlayer.setLooping(true);
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /* Get Default Ringtone Uri */
    private Uri getSystemDefaultRingtoneUri() {
        // Reads the user's current default phone ringtone from system settings.
        return RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
    }


    /**
     * Posts the channel name to the key service with the session cookie. On a parseable response
     * it stores channelKey, joins the RTC channel with the configured uid, and sets a channel
     * attribute through signaling. A failed request, or a response without channelKey, is only
     * logged and the channel is not joined.
     */
    private void getToken(final String channelName) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:9802/im/signalingToken/getKey",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {

                        try {
                            JSONObject object = new JSONObject(s);
                            channelKey = object.getString("channelKey");
                            worker().joinChannel(channelName, config().mUid);

                            signal.channelSetAttr(channelName, "_auto_update_num", "1");
                            Log.e("token", "channelKey received");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(GroupVideoChatActivity2.class.getSimpleName(), "channelKey获取失败");

            }
        }) {
            // The mobile-type header and the JSESSIONID cookie identify the session to the server.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("mobile-type", "mobile");
                map.put("Cookie", "JSESSIONID=" + JSESSIONID);
                return map;
            }

            // Volley sends these as form fields in the POST body.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("channel", channelName);
                params.put("release_sign", "foshan");
                return params;
            }
        };
        queue.add(stringRequest);
    }


    /**
     * Reverses showMessageEditContainer: it closes the keyboard, hides the input row, and brings
     * back the end-call button and action bar.
     */
    public void onClickHideIME() {
        closeIME(findViewById(R.id.msg_content));

        findViewById(R.id.msg_input_container).setVisibility(View.GONE);
        findViewById(R.id.bottom_action_end_call).setVisibility(View.VISIBLE);
        findViewById(R.id.bottom_action_container).setVisibility(View.VISIBLE);
    }


    /**
     * Messages appear top to bottom in arrival order, in a vertical list backed by mMsgList.
     */
    private void initMessageList() {
        mMsgList = new ArrayList<>();

        RecyclerView msgListView = (RecyclerView) findViewById(R.id.msg_list);
        mMsgAdapter = new InChannelMessageListAdapter(this, mMsgList);
        mMsgAdapter.setHasStableIds(true);
        msgListView.setAdapter(mMsgAdapter);
        msgListView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        msgListView.addItemDecoration(new MessageListDecoration());
    }

    /**
     * Appends the message and keeps at most 16 entries. The list only grows here, one entry at a
     * time, so it never exceeds 17 before trimming. That makes toRemove 1, and index 0, the oldest
     * message, is dropped: adding the 17th message removes the first.
     */
    private void notifyMessageChanged(Message msg) {
        mMsgList.add(msg);

        int MESSAGE_MAX_COUNT = 16;
        if (mMsgList.size() > MESSAGE_MAX_COUNT) {
            int toRemove = mMsgList.size() - MESSAGE_MAX_COUNT;
            for (int i = 0; i < toRemove; i++) {
                mMsgList.remove(i);
            }
        }

        mMsgAdapter.notifyDataSetChanged();
    }

    private void sendChannelMsg(String msg) {
        RtcEngine rtcEngine = rtcEngine();

        if (mDataStreamId <= 0) {
            // The stream is created reliable and ordered. An id of zero or less, left by no stream
            // yet or by an earlier failure, triggers another attempt.
            mDataStreamId = rtcEngine.createDataStream(true, true); // boolean reliable, boolean ordered
        }

        // A negative id means creation failed. The message is not sent, and the user sees the
        // error code.
        if (mDataStreamId < 0) {
            String err = "Create data stream error happened " + mDataStreamId;
            log.warn(err);
            showLongToast(err);
            return;
        }

        byte[] encodedMsg;
        try {
            // Sent as UTF-8, falling back to the platform charset only if UTF-8 is unsupported.
            encodedMsg = msg.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedMsg = msg.getBytes();
        }

        rtcEngine.sendStreamMessage(mDataStreamId, encodedMsg);
    }

    /**
     * Lets the window draw over the system bars and makes the volume keys control the voice-call
     * stream.
     */
    private void optional() {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    private void optionalDestroy() {

    }

    /**
     * Reads the stored profile index, default 2. An index past the end of VIDEO_DIMENSIONS is
     * reset to 2 and saved back.
     */
    private int getVideoProfileIndex() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int profileIndex = pref.getInt("pref_profile_index", 2
        );
        if (profileIndex > ConstantApp.VIDEO_DIMENSIONS.length - 1) {
            profileIndex = 2;
            pref.edit().putInt("pref_profile_index", profileIndex).apply();
        }
        return profileIndex;
    }

    private void doConfigEngine(String key, String mode) {
        // Uses entry 5 of VIDEO_DIMENSIONS every time, not the stored profile index.
        VideoEncoderConfiguration.VideoDimensions dimension = ConstantApp.VIDEO_DIMENSIONS[5];
        worker().configEngine(dimension, key, mode);
    }

    /**
     * Same action as the text-chat button's case in onClick, with extra logging of the mute flags.
     */
    public void onBtn0Clicked(View view) {
        log.info("onBtn0Clicked " + view + " " + mVideoMuted + " " + mAudioMuted);

        showMessageEditContainer();
    }

    /**
     * Swaps the action bar for the message input row and opens the keyboard. A new editor listener
     * is set on each call, replacing the previous one.
     */
    private void showMessageEditContainer() {
        findViewById(R.id.bottom_action_container).setVisibility(View.GONE);
        findViewById(R.id.bottom_action_end_call).setVisibility(View.GONE);
        findViewById(R.id.msg_input_container).setVisibility(View.VISIBLE);

        EditText editText = (EditText) findViewById(R.id.msg_content);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Continues only for the keyboard's Send action or a hardware Enter key-down.
                // Other actions and empty text return false, so the system handles them.
                if (actionId != EditorInfo.IME_ACTION_SEND && (event == null
                        || event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                    return false;
                }

                String msgStr = v.getText().toString();
                if (TextUtils.isEmpty(msgStr)) {
                    return false;
                }

                sendChannelMsg(msgStr);
                v.setText("");

                // After sending, the text is added to the local list under this device's own uid.
                Message msg = new Message(
                        1,
                        new User(config().mUid, String.valueOf(config().mUid)),
                        msgStr);

                notifyMessageChanged(msg);
                return true;
            }
        });

        openIME(editText);
    }

    /**
     * One button with two roles chosen by mVideoMuted: a speaker toggle in voice mode and a camera
     * switch in video mode. resetToVideoDisabledUI and resetToVideoEnabledUI swap its icon to
     * match.
     */
    public void onCustomizedFunctionClicked() {
        if (mVideoMuted) {
            onSwitchSpeakerClicked();
        } else {
            onSwitchCameraClicked();
        }
    }

    private void onSwitchCameraClicked() {
        rtcEngine().switchCamera();
    }

    private void onSwitchSpeakerClicked() {
        // Requests speakerphone unless the last reported route already is speakerphone, so each
        // click flips it. mAudioRouting changes only when notifyHeadsetPlugged records a route.
        rtcEngine().setEnableSpeakerphone(mAudioRouting != Constants.AUDIO_ROUTE_SPEAKERPHONE);
    }

    /**
     * Leaves the RTC channel, stops preview, and unregisters from engine events, so no callbacks
     * reach this screen afterwards.
     */
    @Override
    protected void deInitUIandEvent() {
        optionalDestroy();
        doLeaveChannel();

        event().removeEventHandler(this);
    }


    private void doLeaveChannel() {
        worker().leaveChannel(config().mChannel);
        worker().preview(false, null, 0);
    }

    /**
     * Finishes without ending the signaling invite, unlike the end-call case in onClick.
     */
    public void onEndCallClicked(View view) {
        log.info("onEndCallClicked " + view);
        finish();
    }

    /*美声*/
    public void onBtnNClicked(ImageView view) {
        // The view's tag holds the on state: true means preprocessing is on and the icon is
        // tinted, and null means off. Each call flips it.
        if (mVideoPreProcessing == null) {
            mVideoPreProcessing = new VideoPreProcessing();
        }
        Object tag = view.getTag();
        if (tag != null && (boolean) (tag)) {
            mVideoPreProcessing.enablePreProcessing(false);
            view.setTag(null);
            view.clearColorFilter();
        } else {
            mVideoPreProcessing.enablePreProcessing(true);
            view.setTag(true);
            int color = getResources().getColor(R.color.agora_blue);
            view.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        }
    }

    /**
     * 去掉自己本地的视频
     */
    public void onVoiceChatClicked(ImageView view) {
        // Does nothing before the local preview exists, or while it has no parent.
        if (surfaceViewSelf == null) return;
        if (surfaceViewSelf != null && surfaceViewSelf.getParent() != null) {//去掉本地视频
            RtcEngine engine = rtcEngine();
            // Flipping the flag first lets the same value drive the engine, the icon, the preview
            // visibility and the role of the customized button.
            mVideoMuted = !mVideoMuted;
            if (mVideoMuted) engine.disableVideo();
            else engine.enableVideo();
            view.setImageResource(mVideoMuted ? R.drawable.btn_video : R.drawable.btn_voice);
            hideLocalView(mVideoMuted);
            if (mVideoMuted) {
                resetToVideoDisabledUI();
            } else {
                resetToVideoEnabledUI();
            }
        }
    }

    private void hideLocalView(boolean hide) {
        surfaceViewSelf.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the camera-switch icon. With video on, notifyHeadsetPlugged leaves the tint cleared.
     */
    private void resetToVideoEnabledUI() {
        ImageView view = (ImageView) findViewById(R.id.customized_function_id);
        view.setImageResource(R.drawable.btn_switch_camera);
        view.clearColorFilter();

        notifyHeadsetPlugged(mAudioRouting);
    }

    /**
     * Sets the speaker icon and lets notifyHeadsetPlugged tint it blue if the current route is
     * speakerphone.
     */
    private void resetToVideoDisabledUI() {
        ImageView view = (ImageView) findViewById(R.id.customized_function_id);
        view.setImageResource(R.drawable.btn_speaker);
        view.clearColorFilter();

        notifyHeadsetPlugged(mAudioRouting);
    }

    public void onVoiceMuteClicked(ImageView view) {
        RtcEngine rtcEngine = rtcEngine();
        // The assignment inside the call flips mAudioMuted first and passes the new value, so true
        // mutes the local stream. The icon stays tinted while muted.
        rtcEngine.muteLocalAudioStream(mAudioMuted = !mAudioMuted);
        if (mAudioMuted) {
            int color = getResources().getColor(R.color.agora_blue);
            view.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        } else {
            view.clearColorFilter();
        }
    }

    public void onPlayClicked(ImageView view) {
        RtcEngine rtcEngine = rtcEngine();
        // mIsPlay tracks whether mixing was started here. The first click starts the file and
        // shows the stop icon, and the next click stops it.
        if (!mIsPlay) {
            rtcEngine.startAudioMixing("/assets/qt.mp3", false, false, -1);
            view.setImageResource(R.drawable.stop);
            mIsPlay = true;
        } else {
            rtcEngine.stopAudioMixing();
            view.setImageResource(R.drawable.play);
            mIsPlay = false;
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
        // Engine callbacks touch views, so rendering is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doRenderRemoteUi(uid);
            }
        });
    }

    private SurfaceView surfaceViewSelf = null;

    /**
     * Called once per remote user's first decoded frame. Each call moves the local preview into
     * selfView and rebuilds the grid with one more remote surface.
     */
    private void doRenderRemoteUi(final int uid) {
        Log.d("gdl", "doRenderRemoteUi    uid=" + uid);
        if (surfaceViewSelf == null) return;
        // Clearing the grid detaches the local preview, which must have no parent before it can be
        // added to selfView.
        mGridVideoViewContainer.removeAllViews();
        selfView.removeAllViews();
        // The z-order flags keep the small local surface drawn above the remote surfaces in the
        // grid.
        surfaceViewSelf.setZOrderOnTop(true);
        selfView.addView(surfaceViewSelf);
        surfaceViewSelf.setZOrderMediaOverlay(true);
        selfView.setVisibility(View.VISIBLE);
        SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
        int width = mGridVideoViewContainer.getWidth();
        int height = mGridVideoViewContainer.getHeight();
        // Each earlier remote surface plus the new one gets the full width and an equal share of
        // the height. With a 1200 px grid and two earlier surfaces, all three get 1200 / 3 = 400
        // px.
        if (arrayList.size() > 0) {
            for (int i = 0; i < arrayList.size(); i++) {
                SurfaceView surfaceView = arrayList.get(i);
                surfaceView.setMinimumWidth(width);

                surfaceView.setMinimumHeight(height / (arrayList.size() + 1));
                mGridVideoViewContainer.addView(surfaceView);

            }
        }
        surface.setMinimumHeight(height / (arrayList.size() + 1));
        surface.setMinimumWidth(width);
        mGridVideoViewContainer.addView(surface);
        // doRemoveRemoteUi matches this uid tag when a user goes offline.
        surface.setTag(uid);
        arrayList.add(surface);
        rtcEngine().setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        mGridVideoViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the UI thread and removes every surface tagged with this uid from both the grid and
     * arrayList.
     */
    private void doRemoveRemoteUi(final int uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Iterating over a copy allows removal from arrayList inside the loop. The Integer
                // tag is compared with the boxed uid.
                for (SurfaceView surfaceView : new ArrayList<>(arrayList)) {
                    if (surfaceView.getTag().equals(uid)) {
                        mGridVideoViewContainer.removeView(surfaceView);
                        arrayList.remove(surfaceView);
                    }
                }
            }
        });
    }

    @Override
    public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
        // Masking with 0xFFFFFFFFL logs the uid as unsigned, so -1 prints as 4294967295.
        log.debug("onJoinChannelSuccess " + channel + " " + (uid & 0xFFFFFFFFL) + " " + elapsed);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
            }
        });
    }

    @Override
    public void onUserOffline(final int uid, int reason) {
        doRemoveRemoteUi(uid);
    }

    @Override
    public void onExtraCallback(final int type, final Object... data) {
        // Posts to the UI thread and drops the event if the screen is already finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                doHandleExtraCallback(type, data);
            }
        });
    }

    /**
     * Dispatches engine extra events by type. Only data messages, data errors, no-network errors
     * and route changes affect the screen.
     */
    private void doHandleExtraCallback(int type, Object... data) {
        int peerUid;

        switch (type) {
            // data[0] is the sender uid and data[1] the raw bytes. These are decoded with the
            // platform default charset and shown under the sender's uid.
            case EVENT_TYPE_ON_DATA_CHANNEL_MSG: {
                // data channel message
                peerUid = (Integer) data[0];
                byte[] content = (byte[]) data[1];
                notifyMessageChanged(new Message(new User(peerUid, String.valueOf(peerUid)), new String(content)));
                break;
            }

            // This case and the next read their payloads but change nothing on screen.
            case EVENT_TYPE_ON_USER_VIDEO_MUTED: {
                peerUid = (Integer) data[0];
                boolean muted = (boolean) data[1];
                break;
            }

            case EVENT_TYPE_ON_USER_AUDIO_MUTED: {
                peerUid = (Integer) data[0];
                boolean muted = (boolean) data[1];
                break;
            }

            case EVENT_TYPE_ON_SPEAKER_STATS: {
                IRtcEngineEventHandler.AudioVolumeInfo[] infos = (IRtcEngineEventHandler.AudioVolumeInfo[]) data[0];
                if (infos.length == 1) {
                    peerUid = infos[0].uid;
                }
                break;
            }

            // Data stream errors appear in the chat list under uid 0 as the code followed by the
            // message.
            case EVENT_TYPE_ON_DATA_CHANNEL_ERROR: {
                // data channel error
                int error = (int) data[0];
                String msg = (String) data[1];
                notifyMessageChanged(new Message(new User(0, null),
                        error + " " + msg));
                break;
            }

            case EVENT_TYPE_ON_REMOTE_VIDEO_STATS: {
                IRtcEngineEventHandler.RemoteVideoStats stats = (IRtcEngineEventHandler.RemoteVideoStats) data[0];
                break;
            }

            // Only the no-network subtype is shown, as a long toast.
            case EVENT_TYPE_ON_APP_ERROR: {
                // app error, sub type 3: no network connection
                int subType = (int) data[0];

                if (subType == APP_ERROR_NO_NETWORK) {
                    showLongToast(getString(R.string.msg_no_network_connection));
                }
                break;
            }

            // data[0] is the new route, which is passed on so the speaker button tint follows it.
            case EVENT_TYPE_ON_AUDIO_ROUTE_CHANGED: {
                // audio route changed
                notifyHeadsetPlugged((int) data[0]);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only logs the host count.
     */
    private void requestRemoteStreamType(final int currentHostCount) {
        log.debug("requestRemoteStreamType " + currentHostCount);
    }

    /**
     * Stores the route for the speaker toggle. The tint applies only while video is muted, when
     * the button acts as the speaker toggle: it is blue on speakerphone and cleared otherwise.
     */
    public void notifyHeadsetPlugged(final int audioRouting) {
        log.info("notifyHeadsetPlugged " + audioRouting + " " + mVideoMuted);
        mAudioRouting = audioRouting;

        if (mVideoMuted) {
            ImageView iv = ((ImageView) findViewById(R.id.customized_function_id));
            if (mAudioRouting == Constants.AUDIO_ROUTE_SPEAKERPHONE) {
                int color = getResources().getColor(R.color.agora_blue);
                iv.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            } else {
                iv.clearColorFilter();
            }
        }
    }

    /**
     * Returning false keeps the options menu from showing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }


    /**
     * Records whether the new orientation is landscape in mIsLandscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mIsLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (mLayoutType != LAYOUT_TYPE_DEFAULT) {
            SmallVideoViewAdapter adapter = mSmallVideoViewAdapter;
        }
    }

    /**
     * 按钮的监听事件
     */
    @Override
    public void onClick(View v) {
        // Every button from initView is dispatched here by its view id.
        switch (v.getId()) {
            // Refusing tells the caller through signaling, stops ringing and vibration, then
            // closes the screen.
            case R.id.group_video_refuse:
                //拒绝
                signal.channelInviteRefuse(roomName, friendId, 0, null);
                stopAlarm();
                vibrator.cancel();
                finish();
                break;
            // Answering accepts the invite, stops ringing and vibration, then fetches the key and
            // joins the same way an outgoing call does.
            case R.id.group_video_answer:
                //接听
                signal.channelInviteAccept(roomName, friendId, 0, "");
                stopAlarm();
                vibrator.cancel();
                getToken(roomName);
                callLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_keyboard_hide:
                //收起键盘
                onClickHideIME();
                break;
            // Ends the invite for the friend before finishing. onDestroy then leaves the signaling
            // channel.
            case R.id.bottom_action_end_call:
                //结束通话
                signal.channelInviteEnd(roomName, friendId, 0);
                finish();
                break;
            case R.id.onBtn0Clicked:
                //发送信息
                showMessageEditContainer();

                break;
            case R.id.customized_function_id:
                //切换摄像头
                onCustomizedFunctionClicked();
                break;
            case R.id.onVoiceChatClicked:
                //视频开关
                onVoiceChatClicked(onVoiceChatClicked);
                break;
            case R.id.onVoiceMuteClicked:
                //静音开关
                onVoiceMuteClicked(onVoiceMuteClicked);
                break;
            case R.id.img_audio_control:
                //混合流
                onPlayClicked(img_audio_control);
                break;
            case R.id.onBtnNClicked:
                //美声
                onBtnNClicked(onBtnNClicked);
                break;
        }
    }

    /**
     * Remote video surfaces in the order they were added, each tagged with its uid.
     * doRenderRemoteUi rebuilds the grid from this list.
     */
    private ArrayList<SurfaceView> arrayList = new ArrayList<>();
}
