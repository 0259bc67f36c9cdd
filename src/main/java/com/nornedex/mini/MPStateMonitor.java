/*
 * Polls a MediaPlayer on a Timer thread and reports stalls and resumes. A position that stops
 * advancing gives one onBuffering call, and a position that moves again gives one onReplay call.
 * run starts polling, setSuspend pauses the checks without stopping the timer, and stop cancels
 * it.
 */
package com.nornedex.mini;

import android.media.MediaPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class MPStateMonitor {
	
	private long delayTime;
	private long intervalTime;
	
	private boolean suspend = false;
	private boolean buffering = false;
	private MPStateListener mListener;
	private long position;
	private Timer mTimer;
	private boolean runState = false;
	private MediaPlayer mMediaPlayer;
	
	public MPStateMonitor(long delayTime, long intervalTime, MediaPlayer mMediaPlayer, MPStateListener mListener) {
		super();
		this.delayTime = delayTime;
		this.intervalTime = intervalTime;
		this.mMediaPlayer = mMediaPlayer;
		this.mListener = mListener;
	}
	public MPStateMonitor(MediaPlayer mMediaPlayer, MPStateListener mListener) {
		super();
		this.delayTime = 500;
		this.intervalTime = 500;
		this.mListener = mListener;
		this.mMediaPlayer = mMediaPlayer;
	}
	
	public void run() {
		// runState is never cleared, so after stop a further call to run schedules nothing.
		if (!runState) {
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(new TimerTask() {
				
				@Override
				public void run() {
					process();
				}
			}, this.delayTime, this.intervalTime);
			
			runState = true;
		}
	}
	
	/**
	 * Cancels the timer for good; a new player gets a new monitor.
	 */
	public void stop() {
		if (mTimer != null)
			mTimer.cancel();
	}

	public synchronized void setSuspend(boolean b) {
		this.suspend = b;
	}
	
	private synchronized void process() {
		
		if (!this.suspend && mMediaPlayer != null) {
			// position starts at 0, so a player still at 0 on the first tick counts as stalled.
			// With the 500 ms defaults, two ticks both reading 1200 also count as a stall.
			long temp = position;
			position = mMediaPlayer.getCurrentPosition();
			if (position == temp) {
				mMediaPlayer.start();
				if (!buffering) {
					mListener.onBuffering(mMediaPlayer);
					buffering = true;
				}
			}
			else {
				if (this.buffering) {
					mListener.onReplay(mMediaPlayer);
					this.buffering = false;
				}
			}
		}
	}
}
