/*
 * Plays one audio source at a time, either a local file or an http(s) URL, and is driven by in-app
 * broadcasts for play, pause, stop, seek and shutdown. The MediaPlayer listeners report back as
 * broadcasts: prepared with duration, completion, and buffering percent. A worker thread
 * broadcasts the playback position every second while playing and waits otherwise. play, seekTo,
 * onPrepared and onDestroy wake it through its own monitor. In "analy" mode the caller supplies
 * the duration and a start offset instead of the player's own duration.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.solvito.newer.tiku.util.KaoBaPlayManager;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

public class MusicPlayService extends Service {
	private MediaPlayer player;
	private Thread workThread;
	private boolean isLooper;
	private boolean needUpdate;
	private boolean isPause;
	private int currentPercent = 0;
	private String currentPath="";
	private int totalDuration=0;
	private boolean isFromAnaly=false;
	private int startMills=0;

	/**
	 * With isNew false and a paused player it just resumes. Otherwise it resets and loads
	 * currentPath, preparing remote URLs asynchronously, with playback then started in onPrepared,
	 * and local files synchronously. An empty path returns right after the reset without waking
	 * the worker.
	 */
	public void play(boolean isNew) {
		if (isPause && !isNew) {
			player.start();

		} else {
			try {
				player.reset();
				if(currentPath.equals("")) return;
				// Buffering restarts at 0 for the new source, so seekTo refuses any remote seek
				// until onBufferingUpdate reports progress.
				currentPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);

				if(currentPath.contains("http:") || currentPath.contains("https:")){
					player.prepareAsync();}
				else{
					player.prepare();
					player.start();
				}
			} catch (Exception e) {

				e.printStackTrace();
				// A load or prepare failure is reported as playState 4, the same code the
				// completion listener sends.
				sendBroadcast(new Intent("com.solvito.zikao.tiku.action.PLAY_STATE").putExtra("playState", 4));
			}
		}
		isPause = false;
		// Wakes the worker so it starts broadcasting progress; notify needs the thread's monitor,
		// which this block holds.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		// Pausing an idle player does nothing, so isPause stays false and a later play(false)
		// reloads instead of resuming.
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		// The worker sees isPlaying turn false and goes back to waiting; clearing isPause makes
		// the next play reload the source.
		player.stop();
		isPause = false;
	}

	public void seekTo(int time) {
		// Only the buffered part can be reached. Example: totalDuration 200000 ms at 50% buffered
		// gives limitSeek 100000, so a seek to 120000 is ignored. In analy mode startMills is
		// added to both limits first.
		int limitTime=totalDuration;
		int limitSeek=totalDuration*currentPercent/100;
		if(isFromAnaly){
			limitTime=totalDuration+startMills;
			limitSeek=(totalDuration+startMills)*currentPercent/100;
		}
		// 本地文件不受缓冲进度限制
		if(!currentPath.contains("http")){
			limitSeek=limitTime;
		}
		if (time >= 0 && time < limitTime &&time<limitSeek) {
			player.seekTo(time);
		} else {
			return;
		}

		// A seek while paused also resumes playback and wakes the worker.
		if (isPause) {
			player.start();
			isPause = false;
			synchronized (workThread) {
				try {
					workThread.notify();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent("com.solvito.zikao.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				MusicPlayService.this.sendBroadcast(intent);

			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning false makes MediaPlayer go on to call the completion listener,
					// which sends playState 4.
					return false;
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// In analy mode totalDuration already came from the intent, so the player jumps to
				// startMills instead of reading its own duration, and no duration goes in the
				// broadcast.
				if(isFromAnaly){
					player.seekTo(startMills);
				}else{
					totalDuration=player.getDuration();
				}
				KaoBaPlayManager.pause();
				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent("com.solvito.zikao.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				if(!isFromAnaly){
					intent.putExtra("playduration",totalDuration);
				}
				MusicPlayService.this.sendBroadcast(intent);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Stored for seekTo's buffer limit as well as broadcast.
				currentPercent=percent;
				Intent intent = new Intent("com.solvito.zikao.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				MusicPlayService.this.sendBroadcast(intent);

			}
		});
		needUpdate = true;
		isLooper = true;
		// The inner loop broadcasts every 1000 ms while playing. Once playback stops, the thread
		// waits until notified; it checks under the lock first, so a notify that came before is not
		// lost. Clearing isLooper and notifying ends it.
		workThread = new Thread() {
			@Override
			public void run() {
				while (isLooper) {
					// needUpdate false suspends progress broadcasts even while audio plays.
					while (needUpdate && player.isPlaying()) {
						Intent intent = new Intent("com.solvito.zikao.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress", player.getCurrentPosition());
						MusicPlayService.this.sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Locks the thread object itself, the same monitor that play, seekTo,
					// onPrepared and onDestroy notify.
					synchronized (this) {
						try {
							if (isLooper && !(needUpdate && player.isPlaying())) {
								wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.zikao.tiku.action.PAUSE");
		filter.addAction("com.solvito.zikao.tiku.action.STOP");
		filter.addAction("com.solvito.zikao.tiku.action.PLAY");
		filter.addAction("com.solvito.zikao.tiku.action.SEEKTO");
		filter.addAction("com.solvito.zikao.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.zikao.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.zikao.tiku.action.ACTIVITY_STOP");
		if (Build.VERSION.SDK_INT>=33) {
			registerReceiver(receiver,filter,RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
		}
	}

	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
			String action = intent.getAction();
			if ("com.solvito.zikao.tiku.action.PLAY".equals(action)) {
				// newmedia defaults to true, so a PLAY without that extra always loads a new
				// source.
				boolean isNew = intent.getBooleanExtra("newmedia", true);
				if(isNew){
					player.reset();
				}
				if (isNew) {
					currentPath = intent.getStringExtra("newmediapath");
					// isFromAnaly is read again for each new source, so an analy duration and
					// offset apply only to the source they came with.
					isFromAnaly=intent.getBooleanExtra("fromanaly",false);
					if(isFromAnaly){
						currentPath = intent.getStringExtra("newmediapath");
						totalDuration=intent.getIntExtra("playduration",0);
						startMills=intent.getIntExtra("playstartmills",0);
					}
				}
				play(isNew);
			} else if ("com.solvito.zikao.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.zikao.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.zikao.tiku.action.SEEKTO".equals(action)) {
				int time = intent.getIntExtra("currentProgress", 0);
				seekTo(time);
			} else if ("com.solvito.zikao.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				// Progress updates stop before stopSelf; onDestroy then ends the worker and
				// releases the player.
				needUpdate = false;
				stopSelf();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing isLooper before the notify lets the waiting worker wake, skip the wait check
		// and leave its loop.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The player is released after the worker is told to stop, and the receiver is
		// unregistered last.
		player.release();
		unregisterReceiver(receiver);
	}

	/**
	 * Set in onCreate and unregistered in onDestroy.
	 */
	private InnerReceiver receiver;

}
