/*
 * Called by SoundPool when a sample finishes loading: status 0 (success) marks the service as
 * playing, and while playing the engine state becomes 2.
 */
package com.lanvabex.carcontrol;

import android.media.SoundPool;

class SoundLoadListener implements SoundPool.OnLoadCompleteListener
{
	final AudioPlayerService service;

	SoundLoadListener( final AudioPlayerService service )
	{
		this.service = service;
	}

	@Override
	public void onLoadComplete( SoundPool soundPool, int sampleId, int status)
	{
        if ( status == 0 )
		{
            service.playing = true;
		}

        if ( service.playing )
		{
            service.setEngineState( 2 );
		}
	}
}
