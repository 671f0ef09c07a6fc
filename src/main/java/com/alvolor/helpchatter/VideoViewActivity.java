/*
 * Opens the video of a chat message. A video-link message goes to whichever app or browser handles
 * its URI through ACTION_VIEW. Any other video plays in this activity, in a full-screen VideoView
 * with a media controller, and its URL travels in the "videoUrl" extra.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays a chat video full screen. YouTube links go to the app or browser that handles them.
 */
public class VideoViewActivity extends AppCompatActivity {

    public static void start(Context context, Message message) {
        String link = message.getVideoLink();
        // With an empty link nothing is launched.
        if (link.isEmpty()) {
            return;
        }
        Intent intent;
        if (message.isVideoLink()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        } else {
            intent = new Intent(context, VideoViewActivity.class);
            // The key must match the one onCreate reads.
            intent.putExtra("videoUrl", link);
        }
        MessageListAdapter.startActivitySafely(context, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        // The URL is read only from the extra that start sets, and playback begins as soon as the
        // view is set up.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("videoUrl")));
        videoView.start();
    }
}
