/*
 * Binder that ServiceConnector casts to reach the AudioPlayerService object directly, within the
 * same process.
 */
package com.lanvabex.carcontrol;

import android.os.Binder;

public class AudioPlayerBinder extends Binder {
    final AudioPlayerService service;
	public  AudioPlayerBinder(AudioPlayerService service) {
		this.service = service;
	}

	public AudioPlayerService getService() {
		Logger.logAudio("Audio LocalBinder");

		return service;
	}
}
