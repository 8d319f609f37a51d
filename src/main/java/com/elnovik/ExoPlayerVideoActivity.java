package com.elnovik;

import com.elnovik.video.VideoPlayerActivity;

/**
 * Plays a video of an article's full content (extra video_uri) with the VideoView player of
 * VideoPlayerActivity.
 */
public class ExoPlayerVideoActivity extends VideoPlayerActivity {

    @Override
    protected String getVideoUrl() {
        return getIntent().getStringExtra("video_uri");
    }
}
