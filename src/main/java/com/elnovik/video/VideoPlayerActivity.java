/*
 * Chooses in onCreate between native playback and a web page for the intent's URL, by the
 * extension of the URL's path. The VideoView's visibility then works as the mode switch that
 * onPause, onResume and onDestroy test: visible means native playback, gone means the WebView. An
 * error while playing switches to the web page. The playback position passes from onPause to
 * onResume, and through the saved state when the activity is recreated.
 */
package com.elnovik.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.R;

import java.util.Locale;

/**
 * Plays a video item (extra VIDEO_URL). A video file plays in a VideoView with a MediaController;
 * any other address, such as the page of a video site, or a file the player cannot play, is shown
 * in a WebView.
 */
public class VideoPlayerActivity extends ActionBarFragmentActivity {

    /**
     * Compared against the lowercased path, so upper-case extensions match too.
     */
    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".3gp", ".webm", ".mkv", ".m3u8"};

    private VideoView videoView;
    private WebView webView;
    private ProgressBar progress;
    private String url;
    /**
     * Playback position kept over pause and recreation, in milliseconds.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        videoView = (VideoView) findViewById(R.id.video_view);
        webView = (WebView) findViewById(R.id.web_view);
        progress = (ProgressBar) findViewById(R.id.progress);

        url = getVideoUrl();
        // Restored before playback starts, so onResume seeks back to where the last instance
        // stopped.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("bundle_video_position", 0);
        }
        if (isVideoFile(url)) {
            playVideo();
        } else {
            showPage();
        }
    }

    protected String getVideoUrl() {
        return getIntent().getStringExtra("VIDEO_URL");
    }

    private static boolean isVideoFile(String url) {
        // Only the path is checked, so a query string does not hide the extension: a path ending
        // /A.MP4 followed by ?t=5 lowercases to /a.mp4 and matches.
        String path = Uri.parse(url).getPath();
        if (path != null) {
            // Locale.US keeps the lowercasing independent of the device language.
            path = path.toLowerCase(Locale.US);
            for (String extension : VIDEO_EXTENSIONS) {
                if (path.endsWith(extension)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void playVideo() {
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progress.setVisibility(View.GONE);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showPage();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and reports no completion.
                return true;
            }
        });
        // Playback starts in onResume.
        videoView.setVideoURI(Uri.parse(url));
    }

    private void showPage() {
        videoView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of starting a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Visible while the page loads and hidden once progress reaches 100.
                progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView.getVisibility() == View.VISIBLE) {
            // Stored before pausing, so onResume and onSaveInstanceState use the current position.
            position = videoView.getCurrentPosition();
            videoView.pause();
        } else {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView.getVisibility() == View.VISIBLE) {
            // On the first resume the position is 0 or the restored value.
            videoView.seekTo(position);
            videoView.start();
        } else {
            webView.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_video_position", position);
    }

    @Override
    protected void onDestroy() {
        // Releases the media player and the WebView before the activity goes away.
        videoView.stopPlayback();
        webView.destroy();
        super.onDestroy();
    }
}
