/*
 * Two buttons pick photo or video. Each click makes a new file named by the current milliseconds
 * and hands the camera app a FileProvider content URI for it. The planned path is kept in a field
 * until onActivityResult reads it. The request code is passed back to the caller as the result
 * code.
 */
package com.quavator.foshan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.quavator.foshan.R;

import java.io.File;

/**
 * Takes a photo (request 101) or records a video (request 102) with the system camera into a file
 * of the app's files folder; returns result code 101 with "picPath" or 102 with "videoPath".
 */
public class ShotActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Path of the file the camera was asked to write at the last click; onActivityResult reads it,
     * so a second click before the camera returns replaces it.
     */
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shot);
        findViewById(R.id.shot_photo).setOnClickListener(this);
        findViewById(R.id.shot_video).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than shot_photo is treated as the video button.
        boolean photo = v.getId() == R.id.shot_photo;
        File dir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, and then the
        // internal files folder is used; the FileProvider must cover whichever folder is picked,
        // or getUriForFile throws IllegalArgumentException.
        if (dir == null) dir = getFilesDir();
        File file = new File(dir, System.currentTimeMillis() + (photo ? ".jpg" : ".mp4"));
        path = file.getPath();
        Intent intent = new Intent(photo ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.quavator.foshan.fileprovider", file));
        // The camera app gets write access only to this one content URI, not to the folder.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Without this check, a device with no camera app would throw ActivityNotFoundException
        // from startActivityForResult; here it shows a toast instead.
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, R.string.shot_no_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivityForResult(intent, photo ? 101 : 102);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On cancel no result is set and the screen stays open, so the user can try again.
        if (resultCode != RESULT_OK) return;
        // Any request code other than 101 is reported under videoPath.
        setResult(requestCode, new Intent().putExtra(requestCode == 101 ? "picPath" : "videoPath", path));
        finish();
    }
}
