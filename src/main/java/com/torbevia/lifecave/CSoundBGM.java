/*
 * Plays background music from raw resources with MediaPlayer. Each Play owns one player and sits
 * in app.mPlayList while active. A CSoundBGM object remembers only the serial of the Play it last
 * started and finds it again through findPlay. A fading stop moves the Play to app.mStopList and
 * starts a shared timer that fires every VOLUME_INTERVAL ms. suspend() saves copies of endlessly
 * looping plays in app.mSuspendList and stops everything, and resume() replays those copies.
 */
package com.torbevia.lifecave;

import android.media.MediaPlayer;

import java.util.Timer;

public class CSoundBGM {

	class Play implements MediaPlayer.OnCompletionListener {
		Play(){}
		Play(String file, int loopTimes){
			// Serials come from a static counter that is pre-incremented from 1, so the first
			// serial is 2 and normal counting never issues INVALID_SERIAL.
			mSerial = ++sSerialCounter;
			mFile = file;
			mLoopTimes = loopTimes;
			play( file, loopTimes );
		}
		
		int mSerial;
		String mFile;
		MediaPlayer mPlayer;
		int mLoopTimes;
		int mStopFadeCount;
		int mStopFadeCounter;
		
		private void play( String file, int loopTimes ){
			int id = app.getResources().getIdentifier( file, "raw", app.getPackageName() );
			mPlayer = MediaPlayer.create( app, id );
			// When no player could be created, the serial is invalidated so findPlay never returns
			// this Play, and it is not added to the play list.
			if( mPlayer == null ){
				mSerial = INVALID_SERIAL;
				CApp.warn( "CSoundBGM.Play.play("+file+") too many Media resource!("+sMediaInstanceNum+") maybe." );
				return;
			}
			mPlayer.setVolume(sDefaultVolume,sDefaultVolume);
			// A positive count plays once and lets onCompletion restart it for the remaining
			// times; any other count loops without end.
			if( loopTimes > 0 ){
				try{
					mPlayer.setLooping( false );
					mPlayer.setOnCompletionListener( this );
				}catch(Exception e){
					mSerial = INVALID_SERIAL;
					CApp.warn( "CSoundBGM.Play.play("+file+") Exception!" );
				}
			}else{
				mPlayer.setLooping( true );
			}
			mPlayer.start();
			app.mPlayList.add(this);
			sMediaInstanceNum++;
		}
		private void stop( int fadeMs ){
			app.mPlayList.remove(this);
			delSuspendList(mSerial);
			if( mPlayer != null ){
				mPlayer.setOnCompletionListener( null );
				if( fadeMs <= 0 ){
					mPlayer = purgePlayer(mPlayer);
					mStopFadeCount = mStopFadeCounter = 0;
				}else{
					// Example: the default 2000 ms fade gives 20 ticks of the 100 ms timer, while
					// fades under 100 ms give 0 ticks.
					mStopFadeCount = fadeMs / VOLUME_INTERVAL; 
					mStopFadeCounter = mStopFadeCount;
					app.mStopList.add(this);
					volumeControlBGMTaskStart(app);
				}
			}
		}
		
		/**
		 * Shallow copy: the copy keeps the serial and the same MediaPlayer reference. resume() can
		 * then give it a fresh player while the owner's mSerialRef still finds it.
		 */
		protected Play clone() throws CloneNotSupportedException{
			Play instance = new Play();
			instance.mSerial		= mSerial;
			instance.mFile 			= mFile;
			instance.mLoopTimes 	= mLoopTimes;
			instance.mPlayer		= mPlayer;
			instance.mStopFadeCount	= mStopFadeCount;
			instance.mStopFadeCounter = mStopFadeCounter;
			return instance;
		}
		
		public int getSeek(){
			return (mPlayer != null ? mPlayer.getCurrentPosition() : 0);
		}
		public void onCompletion(MediaPlayer mp) {
			// Callbacks from a player this Play no longer owns are ignored. When the count runs
			// out, the player is released and the Play leaves the play list; otherwise the same
			// player starts again.
			if( mp == mPlayer ){
				if( --mLoopTimes <= 0 ){
					mLoopTimes = 0;
					mPlayer = purgePlayer(mPlayer);
					if(!app.mPlayList.remove(this) )
						CApp.warn( "CSoundBGM.Play.onCompletion() remove not exist!" );
				}else{
					mPlayer.start();
				}
			}
		}
		public void setSeek( int msec ){
			if( mPlayer != null ) mPlayer.seekTo( msec );
		}
		public void setVolume( float volume ){
			try{
				if( mPlayer != null )
					mPlayer.setVolume( volume, volume );
			}catch(Exception e){
				CApp.warn( "CSoundBGM.Play.setVolume() Exception!" );
			}
		}
	}
	
	int mSerialRef;	//for UNIQUE Serial
	
	static final int INVALID_SERIAL = 0x0;
	
	static int sSerialCounter = 1;	//for UNIQUE Serial
	static int sMediaInstanceNum = 0;
	static float sDefaultVolume = 1.0f;

	//任意フェードアウトタイマー	CApp.mVolumeTimerTask
	static final int VOLUME_INTERVAL = 100;	//100msec interval
	static int sBGMTimerCount = 0;
	
	CApp app = CApp.sApp;

	
	
	public void dealloc(){
		stop();
	}
	public void delSuspendList( int serial ){
		if( app.mSuspendList == null || serial == INVALID_SERIAL ) return;
		int c = app.mSuspendList.size();
		for( int i = 0; i < c; i++ ){
			if( app.mSuspendList.get(i).mSerial == serial ){
				app.mSuspendList.remove( i ); return;
			}
		}
	}
	public Play findPlay( int serial ){
		if( serial == INVALID_SERIAL ) return null;
		for( int i = app.mPlayList.size() - 1; i >= 0; i-- ){
			Play p = app.mPlayList.get(i);
			if( p.mSerial == serial ) return p;
		}
		return null;
	}
	public int getSeek(){
		Play p = findPlay( mSerialRef );
		return (p != null ? p.getSeek() : 0);
	}

	public void play(String file){ play( file, -1 ); }
	public void play(String file, int loop){
		if( loop == 0 || U.empty( file ) ) return;
		if( loop < 0 ) loop = -1;
		Play p = findPlay( mSerialRef ); 
		// The tracked Play is stopped with a 2000 ms fade only when it plays the same file with
		// endless looping. Otherwise it keeps running, and this object tracks only the new serial.
		if( p != null ){
			if( file.equals( p.mFile ) == true &&
				loop == -1 && p.mLoopTimes == -1 ){	//ループ再生と判断
				stop(); //停止＆
				delSuspendList( mSerialRef );	//中断リストからも外しておく
			}
		}
		mSerialRef = new Play( file, loop ).mSerial;
	}
	public String playingLoopedFile(){
		Play p = findPlay( mSerialRef );
		if( p != null && p.mLoopTimes == -1 ) return p.mFile;
		return null;
	}
	public void setSeek( int msec ){
		Play p = findPlay( mSerialRef );
		if( p != null ) p.setSeek(msec);
	}
	public void setVolume( float volume ){
		Play p = findPlay( mSerialRef );
		if( p != null ) p.setVolume(volume);
	}
	public void stop(){
		stop(2000);
	}
	public void stop( int fadeMs ){
		Play p = findPlay( mSerialRef );
		if( p != null ) p.stop( fadeMs );
	}
	
	
	

	//static method
	public static float defaultVolume(){return sDefaultVolume;}
	public static void destroyAllBGM( CApp app ){
		app.mSuspendList = null;
		stopAllBGM( app );
	}
	/**
	 * Returns null on both paths so callers can clear their field in one assignment. The
	 * live-player count drops only when release succeeded.
	 */
	public static MediaPlayer purgePlayer(MediaPlayer player){
		try{
			player.stop();
			player.setLooping( false );
			player.setOnCompletionListener( null );
			player.release();
			player = null;
			sMediaInstanceNum--;
		}catch(Exception e){
			player = null;
			CApp.warn( "CSoundBGM.purgePlayer() Exception!" );
		}
		return player;
	}
	public static void resume( CApp app ){
		if( app.mSuspendList == null ) return;
		for( int i = app.mSuspendList.size() - 1; i >= 0; i-- ){
			Play p = app.mSuspendList.get(i);
			p.play( p.mFile, p.mLoopTimes );
		}
		app.mSuspendList = null;
	}
	public static void setDefaultVolume( CApp app, float volume ){
		sDefaultVolume = volume;
		for( int i = app.mPlayList.size() - 1; i >= 0; i-- )
			app.mPlayList.get(i).setVolume(sDefaultVolume);
	}
	public static void stopAllBGM( CApp app ){
		for( int i = app.mPlayList.size() - 1; i >= 0; i-- )
			app.mPlayList.get(i).stop(2000);
	}
	public static void suspend( CApp app ){
		app.mSuspendList = new UArrayList<Play>();
		for( int i = app.mPlayList.size() - 1; i >= 0; i-- ){
			Play p = app.mPlayList.get(i);
			if( p.mLoopTimes == -1 ){	//ループ再生のみ復帰可
				Play sP = null;
				try{
					sP = p.clone();
				}catch(CloneNotSupportedException e){
					e.printStackTrace();
				}
				// The stop must come before the copy is added: stop() removes suspend entries with
				// this serial, and the copy has the same serial.
				p.stop(2000);
				app.mSuspendList.add( sP );
			}
			else p.stop(2000);
		}
	}
	
	public static void volumeControlBGMTaskStart(CApp app){
		// Only one timer runs at a time, and volumeControlBGMTaskStop clears the field so a new
		// Timer is made later, since a cancelled java.util.Timer cannot schedule again.
		if( app.mVolumeTimerTask != null ) return;
		app.mVolumeTimerTask = new Timer();
		app.mVolumeTimerTask.schedule(
			new TaskVolumeControlBGM(), VOLUME_INTERVAL, VOLUME_INTERVAL );
			CApp.info("BGM timer start count="+(++sBGMTimerCount));
	}
	public static void volumeControlBGMTaskStop(CApp app){
		if( app.mVolumeTimerTask != null ){
			app.mVolumeTimerTask.cancel();
			app.mVolumeTimerTask = null;
			CApp.info("BGM timer end count="+(--sBGMTimerCount));
		}
	}
	
}
