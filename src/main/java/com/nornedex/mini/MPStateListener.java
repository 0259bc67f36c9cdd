/*
 * Callbacks fired when a monitored player stalls or resumes playback.
 */
package com.nornedex.mini;

import android.media.MediaPlayer;

public interface MPStateListener {
	String fa = "aaaaaaaaaaaa";

	void onBuffering(MediaPlayer media);
	void onReplay(MediaPlayer media);
}
