package com.elmeno.legend.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.elmeno.legend.BuildConfiguration;
import com.elmeno.legend.R;
import com.elmeno.legend.utils.ShareUtils;

import java.io.File;

/**
 * Shows the video that AddAudioActivity saved and shares it.
 */
public class FullShareActivity extends AppCompatActivity {

    VideoView videoView;
    String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_share);
        filePath = getIntent().getStringExtra(getString(R.string.filePath));
        videoView = findViewById(R.id.videoView);
        videoView.setVideoPath(filePath);
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.startShareIntent(FullShareActivity.this,
                        FileProvider.getUriForFile(FullShareActivity.this, BuildConfiguration.FILE_AUTHORITY, new File(filePath)),
                        "video/mp4", getString(R.string.share_legend));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.start();
    }

    @Override
    protected void onPause() {
        videoView.pause();
        super.onPause();
    }
}
