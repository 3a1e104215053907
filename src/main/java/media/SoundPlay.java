/*
 * Owns at most one MediaPlayer at a time, releasing the old one before each new sound.
 */
package media;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one raw sound resource at a time; a new sound replaces the one playing.
 */
public class SoundPlay {
	private Context mContext;
	private MediaPlayer mPlayer;

	public SoundPlay(Context context) {
		mContext = context;
	}

	public void playSound(int rawResId, boolean loop) {
		releaseSound();
		mPlayer = MediaPlayer.create(mContext, rawResId);
		// create returns null when the resource cannot be prepared; then nothing plays and mPlayer
		// stays null.
		if (mPlayer != null) {
			mPlayer.setLooping(loop);
			mPlayer.start();
		}
	}

	public void releaseSound() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
}
