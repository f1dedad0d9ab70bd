package com.lanvabex.carcontrol;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.IBinder;

/**
 * Plays the looping engine sounds through a SoundPool. Other classes reach it through the static
 * instance that initialize() sets.
 */
public class AudioPlayerService extends Service
{

  private MediaPlayer mediaPlayer = null;

  private boolean        playEnabled = true;
  private SoundPool      soundPool   = null;

  private int            accelSoundId;
  private int engineIdleSoundId = 0;

  private int            playingStreamId;

  private static AudioPlayerService instance    = null;

  private final IBinder binder = new AudioPlayerBinder(this);

  private static  int engineState = 0;
  
  boolean playing = false;

  public static AudioPlayerService getInstance()
  {
    return instance;
  }

  /**
   * The pool mixes up to 5 streams on the music stream. load() returns the sample ids that play()
   * needs later. Loading finishes asynchronously, and SoundLoadListener then sets playing and asks
   * for the idle sound.
   */
  private void initSoundPool() {
    soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

    engineIdleSoundId = soundPool.load(this, R.raw.engine_idle_mp3, 1);
    accelSoundId = soundPool.load(this, R.raw.engine_accel_mp3, 1);
    
    

    soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
  }

  /**
   * State 0 pauses the current stream, 2 loops the idle sound and 3 loops the acceleration sound.
   * A loop value of -1 repeats until stopped. Nothing happens when the state equals the last
   * recorded one or playback is disabled. States 2 and 3 are only recorded when playing is true,
   * so a later call with the same state tries again. Errors are logged and not rethrown.
   */
  public void setEngineState(int state)
  {
    if (engineState  != state && playEnabled) {
      try
      {
        switch (state)
        {

          case 0: // stop
            soundPool.setVolume(playingStreamId, 0, 0);
            soundPool.pause(playingStreamId);
            engineState = state;
            break;
          case 2: // idle
          	  
            soundPool.stop(playingStreamId);
            if (playing) {
              playingStreamId  = soundPool.play(engineIdleSoundId, 0.8f, 0.8f, 1, -1, 1.0f);
            	engineState = state;
              
            }
            break;
          case 3: // move
            	soundPool.pause(playingStreamId);
              if (playing) {
	              playingStreamId = soundPool.play(accelSoundId, 0.5f, 0.5f, 1, -1, 1.0f);
              	engineState = state;
              }
              
            break;
        }
      }
      catch( Exception ex )
      {
        Logger.logAudio("error: "+ex.getMessage());
      }
    }

  }

  /**
   * Disabling releases the pool, while enabling loads it again where it was released and asks
   * for the idle sound.
   */
  public void setPlayEnabled( boolean enabled )
  {
    Logger.logAudio("setPlayEnabled " +enabled);

    if( enabled )
    {
      playEnabled = true;

      if( soundPool == null )
        initSoundPool();

      setEngineState(2);
    }
    else
    {
      playEnabled = false;

      releaseResources();
    }
  }

  /**
   * The instance is published before the sounds are loaded.
   */
  public boolean initialize()
  {
    instance = this;

    Logger.logAudio("audio initialize");

    initSoundPool();

    return true;
  }

  /**
   * Each resource is released once and then set to null, so repeated calls do nothing further.
   * A released pool holds no loaded sounds and plays nothing.
   */
  public void releaseResources()
  {
    Logger.logAudio("AudioPlayerService close");

    if( mediaPlayer != null ) {
      mediaPlayer.release();
      mediaPlayer = null;
    }

    if( soundPool != null ) {
      soundPool.release();
      soundPool = null;
      playing = false;
      engineState = 0;
    }

  }


  @Override
  public IBinder onBind(Intent intent)
  {
    Logger.logAudio("Audio onBind");
    return binder;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    Logger.logAudio("Audio onCreate");
  }

  @Override
  public void onDestroy()
  {
    Logger.logAudio("Audio onDestroy");

    super.onDestroy();

    releaseResources();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    Logger.logAudio("Audio onStartCommand");
    // START_STICKY makes the system recreate the service after killing it.
    return START_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    Logger.logAudio("Audio onUnbind");

    return super.onUnbind(intent);
  }

}
