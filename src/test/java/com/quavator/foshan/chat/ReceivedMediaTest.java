/*
 * Covers the receiving side of chat media. Peer 1002 sends a typed message to signed-in user 1001,
 * the test waits until the row is stored, and the chat is opened from the intent Helper.toChat
 * started. Tests then click parts of the first bound row and follow the intent through next into
 * the opened screen: picture viewer, video player, voice playback, file download and location
 * viewer. The chat field holds the activity from the last receive, so next and the download checks
 * only work after receive. Intents are resolved against fake activities added by viewer.
 */
package com.quavator.foshan.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.quavator.foshan.AppTestBase;
import com.quavator.foshan.ImPeer;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.R;
import com.quavator.foshan.location.SeeLocationActivity;
import com.quavator.foshan.ui.ChatActivity;
import com.quavator.foshan.ui.PictureViewActivity;
import com.quavator.foshan.ui.VideoPlayActivity2;
import com.quavator.foshan.util.UploadUtils;
import com.quavator.foshan.vue.Helper;
import com.quavator.foshan.vue.MyPandoraEntryActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class ReceivedMediaTest extends AppTestBase {
    /**
     * Same file URL prefix that ChatActivityTest expects uploaded pictures to get.
     */
    private static final String MEDIA = "http://media-server.example:9802/im/file/";
    private final Context app = RuntimeEnvironment.getApplication();
    private ChatActivity chat;

    // 1002 sends it; 1001 opens the chat as the page does and gets the bound row
    private View receive(int typeu, String content) throws Exception {
        MyPandoraEntryActivity entry = signIn(1001);
        try (ImPeer peer = peer(1002)) {
            peer.sendText("1001", typeu, content);
            waitFor("row stored", () -> count("select * from chart where msgType = ?", "" + typeu) == 1);
        }
        // The chat is started the way the web page starts it, and the intent Helper.toChat
        // launched is then opened as a real ChatActivity.
        new Helper().toChat(entry, new JSONObject().put("friendId", 1002).put("friendName", "李娜")
                .put("friendIcon", "").put("typeu", 1).put("topicId", 0).toString());
        chat = open(ChatActivity.class, shadowOf(entry).getNextStartedActivity());
        RecyclerView rv = chat.findViewById(R.id.chat_recyclerview);
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        // Only one message is stored, so the bound row is always at position 0.
        return rv.findViewHolderForAdapterPosition(0).itemView;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Message body in the JSON shape the chat reads for files; idtf is fixed, so only the url,
     * name and size vary.
     */
    private static String file(String url, String name, int size) throws Exception {
        return new JSONObject().put("url", url).put("fileName", name).put("size", size).put("idtf", "md5").toString();
    }

    /**
     * Consumes the next launch from chat and fails unless it targets the given screen.
     */
    private Intent next(Class<?> screen) {
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static File write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Adds one fake activity for the filter, with the default category, so implicit view intents
     * such as a text/plain file or a geo URI resolve.
     */
    private void viewer(IntentFilter filter) {
        ComponentName viewer = new ComponentName("a.viewer", "a.viewer.Open");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void pictureOpensFullScreenAndTapClosesIt() throws Exception {
        receive(12, file(MEDIA + "1/a.jpg", "a.jpg", 2048)).findViewById(R.id.left_msg_picture).performClick();
        Intent next = next(PictureViewActivity.class);
        assertEquals(MEDIA + "1/a.jpg", next.getStringExtra("picUrl"));
        PictureViewActivity pic = open(PictureViewActivity.class, next);
        pic.findViewById(R.id.picture_view_iv).performClick();
        assertTrue(pic.isFinishing());
    }

    @Test
    public void videoOpensPlayerWithItsUrlWhoseSeekBarSeeksAndWhosePollingStopsOnClose() throws Exception {
        receive(14, file(MEDIA + "2/v.mp4", "v.mp4", 4096)).findViewById(R.id.left_msg_video_play).performClick();
        Intent next = next(VideoPlayActivity2.class);
        assertEquals(MEDIA + "2/v.mp4", next.getStringExtra("videoUrl"));
        ActivityController<VideoPlayActivity2> screen = Robolectric.buildActivity(VideoPlayActivity2.class, next).setup();
        VideoPlayActivity2 player = screen.get();
        VideoView video = player.findViewById(R.id.test_surfaceView);
        // The shadow video has no real media, so the 95-second duration is set and the prepared
        // callback is invoked by hand.
        shadowOf(video).setDuration(95000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        SeekBar bar = player.findViewById(R.id.test_seek);
        bar.setProgress(60000);
        // A seek to 60000 happens when tracking stops. 600 ms of idling lets the player's polling
        // runnable copy the position back to the bar, so both show 60000.
        ReflectionHelpers.<SeekBar.OnSeekBarChangeListener>getField(player, "onSeekBarChangeListener").onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(60000, video.getCurrentPosition());
        assertEquals(60000, bar.getProgress());
        // After destroy, the handler must hold no pending runnable, otherwise polling would keep
        // running.
        screen.destroy();
        Handler poll = ReflectionHelpers.getField(player, "handler");
        assertFalse(poll.hasCallbacks(ReflectionHelpers.getField(player, "runnable")));
    }

    @Test
    public void voicePlaysAndLosesItsUnreadMark() throws Exception {
        // The shadow player only prepares data sources it knows, so 500 ms of media is registered
        // for the voice URL before the row is received.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "3/s.amr"), new ShadowMediaPlayer.MediaInfo(500, 0));
        View row = receive(13, file(MEDIA + "3/s.amr", "s.amr", 3));
        View mark = row.findViewById(R.id.left_msg_voice_type);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // Playing removes the unread mark and stores isRead 1. The icon stays on the playing
        // drawable until playback completes, then returns to left_voice.
        row.findViewById(R.id.left_msg_voice_con).performClick();
        assertEquals(View.GONE, mark.getVisibility());
        assertEquals("1", column("select isRead from chart where msgType = 13").get(0));
        View img = row.findViewById(R.id.left_msg_voice_img);
        assertEquals(R.drawable.left_play_voice, shadowOf(img.getBackground()).getCreatedFromResId());
        waitFor("played to the end", () -> shadowOf(img.getBackground()).getCreatedFromResId() == R.drawable.left_voice);
    }

    @Test
    public void fileIsDownloadedOnceThenOpened() throws Exception {
        File src = write(new File(app.getCacheDir(), "doc.txt"), "from server");
        // The file is uploaded first, so the message carries a URL the test server can serve.
        String url = new JSONObject(UploadUtils.uploadFile(3, "doc.txt", src, app)).getString("result");
        viewer(new IntentFilter(Intent.ACTION_VIEW, "text/plain"));
        View row = receive(15, file(url, "doc.txt", 11));
        File local = new File(MyApplication.filePath, "doc.txt");
        // The first click downloads into MyApplication.filePath and opens the file. The local copy
        // is then overwritten with kept, and the second open still reads kept, which shows that an
        // existing copy is not fetched again.
        for (String content : new String[] {"from server", "kept"}) {
            row.findViewById(R.id.left_file_layout).performClick();
            waitFor("file opened", () -> shadowOf(chat).peekNextStartedActivity() != null);
            Intent open = shadowOf(chat).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " text/plain doc.txt", open.getAction() + " " + open.getType() + " " + open.getData().getLastPathSegment());
            assertEquals(content, new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
            write(local, "kept"); // a second fetch would overwrite it
        }
        // With the copy gone and the server stopped, the download fails with a toast and leaves no
        // partial file behind.
        local.delete();
        server.stop();
        row.findViewById(R.id.left_file_layout).performClick();
        waitFor("failure said", () -> "文件下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(local.exists());
    }

    @Test
    public void locationOpensItsScreenWhoseButtonOpensAMapApp() throws Exception {
        String data = "{\"title\":\"佛山\",\"path\":\"" + MEDIA + "4/m.png\",\"latitude\":23.02,\"longitude\":113.12}";
        // The location screen gets the message data unchanged and shows its title. With a geo
        // viewer registered, the open button launches a geo URI that starts with
        // latitude,longitude.
        receive(17, data).findViewById(R.id.left_map_layout).performClick();
        Intent next = next(SeeLocationActivity.class);
        assertEquals(data, next.getStringExtra("data"));
        SeeLocationActivity see = open(SeeLocationActivity.class, next);
        assertEquals("佛山", ((TextView) see.findViewById(R.id.see_location_title)).getText().toString());
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        viewer(geo);
        see.findViewById(R.id.see_location_open).performClick();
        assertTrue(shadowOf(see).getNextStartedActivity().getDataString().startsWith("geo:23.02,113.12"));
    }
}
