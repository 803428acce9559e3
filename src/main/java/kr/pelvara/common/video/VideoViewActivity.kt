/*
 * Plays the url extra full screen in a VideoView with the standard media controls.
 */
package kr.pelvara.common.video

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import base.BaseActivity

/** Plays the video of urlKey. */
class VideoViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoView = VideoView(this)
        setContentView(videoView)
        videoView.setMediaController(MediaController(this))
        videoView.setVideoURI(Uri.parse(intent.getStringExtra(urlKey)))
        // VideoView holds the start request until the video is prepared, so calling start right
        // after setting the uri is enough.
        videoView.start()
    }

    companion object {
        const val urlKey = "video.url"
        const val widthKey = "video.width"
        const val heightKey = "video.height"
    }
}
