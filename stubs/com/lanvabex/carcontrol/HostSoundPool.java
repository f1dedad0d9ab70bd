package com.lanvabex.carcontrol;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Host stand-in for the media service: Android reports each loaded sample to the pool's load
 * listener on the main thread, Robolectric does not. Named in robolectric.properties. The newest
 * pool is kept so that a test can read its playbacks.
 */
@Implements(SoundPool.class)
public class HostSoundPool extends ShadowSoundPool {
	public static volatile HostSoundPool latest;

	@Implementation
	@Override
	protected int load(Context context, int resId, int priority) {
		latest = this;
		int soundId = super.load(context, resId, priority);
		new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, true));
		return soundId;
	}
}
