package com.quavator.foshan.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quavator.foshan.R;

/** Shows the "picUrl" extra (an http url or a local path) full screen; a tap closes it. */
public class PictureViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_view);
        ImageView imageView = (ImageView) findViewById(R.id.picture_view_iv);
        Glide.with(this).load(getIntent().getStringExtra("picUrl")).into(imageView);
        imageView.setOnClickListener(v -> finish());
    }
}
