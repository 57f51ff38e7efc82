/*
 * Opens the standalone screens that produce or show chat media, each with buildActivity().setup(),
 * and checks what they play, set up or return. The result codes asserted here (101 photo, 102
 * video, 103 files, 104 location) are the same codes ChatActivityTest feeds into the chat. Camera
 * tests register a fake capture activity through shoot, remember the capture intent in camera, and
 * then compare the returned path with the output URI given to the camera. The last test covers the
 * cases where there is no map app, no location fix or a cancelled camera.
 */
package com.quavator.foshan.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quavator.foshan.AppTestBase;
import com.quavator.foshan.R;
import com.quavator.foshan.location.LocationActivity;
import com.quavator.foshan.location.SeeLocationActivity;
import com.quavator.foshan.ui.FilesActivity;
import com.quavator.foshan.ui.ShotActivity;
import com.quavator.foshan.ui.VideoPlayActivity;
import com.quavator.foshan.ui.VideoPlayActivity3;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MediaScreensTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by shoot and read by returned, so returned must come after the shoot whose capture it
     * checks.
     */
    private Intent camera;

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * fileName is always m.mp4, which is the name the local-copy lookup in the first test depends
     * on.
     */
    private String played(String url) {
        Intent i = new Intent(app, VideoPlayActivity.class).putExtra("videoUrl", url).putExtra("fileName", "m.mp4");
        return shadowOf((VideoView) open(VideoPlayActivity.class, i).findViewById(R.id.video_view)).getVideoURIString();
    }

    private ShotActivity shoot(int button, int resultCode) {
        // Without an activity matching image and video capture in the default category, the
        // capture intent would not resolve. The filter is registered before the screen opens.
        ComponentName cam = new ComponentName("a.cam", "a.cam.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addAction(MediaStore.ACTION_VIDEO_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cam);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cam, filter);
        ShotActivity shot = open(ShotActivity.class, null);
        shot.findViewById(button).performClick();
        camera = shadowOf(shot).getNextStartedActivityForResult().intent;
        // Replays the camera's answer with an empty data intent, so the screen can only rely on
        // the output location it chose itself.
        shadowOf(shot).receiveResult(camera, resultCode, new Intent());
        return shot;
    }

    private void returned(ShotActivity shot, int code, String key, String type) {
        assertEquals(code, shadowOf(shot).getResultCode());
        String path = shadowOf(shot).getResultIntent().getStringExtra(key);
        // The path must end with the file type and with the last segment of the EXTRA_OUTPUT URI,
        // which ties the returned file to the one the camera was told to write.
        assertTrue(path.endsWith(type) && path.endsWith("/" + ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()));
    }

    @Test
    public void videoPlayActivityPlaysTheUrlOrItsLocalCopy() throws Exception {
        String url = "http://media.example/m.mp4";
        assertEquals(url, played(url));
        File local = new File(Environment.getExternalStorageDirectory(), "myapp/m.mp4");
        local.getParentFile().mkdirs();
        assertTrue(local.createNewFile());
        assertEquals(local.getPath(), played(url));
    }

    @Test
    public void videoPlayActivity3SetsUpTheStreamPlayerWithItsOptions() {
        Intent i = new Intent(app, VideoPlayActivity3.class).putExtra("videoUrl", "rtsp://cam.example/live");
        assertEquals("rtsp://cam.example/live", open(VideoPlayActivity3.class, i).videoPlayer.url);
        List<VideoOptionModel> options = GSYVideoManager.instance().optionModelList;
        // Expects ten player options, with rtsp_transport=tcp first and packet-buffering tenth.
        assertEquals("10 rtsp_transport=tcp packet-buffering", options.size() + " " + options.get(0).name + "="
                + options.get(0).valueString + " " + options.get(9).name);
    }

    @Test
    public void shotReturnsThePhotoOrVideoTheCameraWrote() {
        ShotActivity photo = shoot(R.id.shot_photo, Activity.RESULT_OK);
        assertTrue(photo.isFinishing());
        returned(photo, 101, "picPath", ".jpg");
        returned(shoot(R.id.shot_video, Activity.RESULT_OK), 102, "videoPath", ".mp4");
    }

    @Test
    public void filesBrowsesIntoAFolderAndReturnsThePickedFile() throws Exception {
        File doc = new File(Environment.getExternalStorageDirectory(), "Docs/plan.pdf");
        doc.getParentFile().mkdirs();
        doc.createNewFile();
        FilesActivity files = open(FilesActivity.class, null);
        tap(files, "Docs/");
        assertEquals(doc.getParent(), ((TextView) files.findViewById(R.id.files_path)).getText().toString());
        tap(files, "plan.pdf");
        assertEquals(103, shadowOf(files).getResultCode());
        assertEquals(Collections.singletonList(doc.getPath()), shadowOf(files).getResultIntent().getStringArrayListExtra("filesPath"));
    }

    private static void tap(FilesActivity files, String label) {
        ListView list = files.findViewById(R.id.files_list);
        // getPosition gives -1 for a label that is not listed, so a missing entry fails at the
        // click, not here.
        int i = ((ArrayAdapter<String>) list.getAdapter()).getPosition(label);
        list.performItemClick(null, i, i);
    }

    @Test
    public void locationReturnsThePositionWithItsMapImageUrl() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location("gps");
        fix.setLatitude(23.02);
        fix.setLongitude(113.12);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        LocationActivity screen = open(LocationActivity.class, null);
        screen.findViewById(R.id.location_send).performClick();
        assertEquals(104, shadowOf(screen).getResultCode());
        assertEquals(new JSONObject().put("title", "23.02,113.12").put("path", app.getString(R.string.map_image_url, "113.12,23.02"))
                .put("latitude", 23.02).put("longitude", 113.12).toString(), shadowOf(screen).getResultIntent().getStringExtra("data"));
    }

    @Test
    public void screensWithoutMapAppLocationOrCameraResultDoNothing() {
        // No map app is registered here, so opening the map starts nothing and shows the no-map
        // toast.
        SeeLocationActivity see = open(SeeLocationActivity.class, new Intent(app, SeeLocationActivity.class)
                .putExtra("data", "{\"title\":\"x\",\"latitude\":1,\"longitude\":2}"));
        see.findViewById(R.id.see_location_open).performClick();
        assertNull(shadowOf(see).getNextStartedActivity());
        assertEquals(app.getString(R.string.location_no_map_app), ShadowToast.getTextOfLatestToast());
        // Without a fix, send stays disabled and the title shows the no-location text. A cancelled
        // camera result leaves the shot screen open.
        LocationActivity screen = open(LocationActivity.class, null);
        assertFalse(screen.findViewById(R.id.location_send).isEnabled());
        assertEquals(app.getString(R.string.location_none), ((TextView) screen.findViewById(R.id.location_title)).getText().toString());
        assertFalse(shoot(R.id.shot_photo, Activity.RESULT_CANCELED).isFinishing());
    }
}
