/*
 * Plays asset sound tracks with one MediaPlayer per track id and reports finished plays to native
 * code. createSoundTrack opens the asset and starts asynchronous preparation; playSoundTrack
 * either starts playing, restarts, or records a pending play that onPrepared starts once
 * preparation ends. onCompletion reports the current play id to native code and clears it. Player
 * callbacks and playSoundTrack share state through the static table and synchronize on it.
 */
package com.dalmelia.android;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Hashtable;

public class AndroidSoundDriver implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{
	public static final String TAG = AndroidSoundDriver.class.getName();

	public static AndroidSoundDriver driverSingleton;

	private static native void jniSoundDeviceSystemSoundCompletionProc(long soundPlayTrackInstanceId);

	private class AndroidSoundDriverMetaData
	{
		/**
		 * Zero means no play in progress or pending.
		 */
		public long playingSoundPlayTrackInstanceId;
		public boolean isPrepared;
		public MediaPlayer mediaPlayer;

		public AndroidSoundDriverMetaData(MediaPlayer amediaPlayer)
		{
			playingSoundPlayTrackInstanceId = 0;
			isPrepared = false;
			mediaPlayer = amediaPlayer;
		}
	}

	private static Hashtable<Long, AndroidSoundDriverMetaData> mediaPlayerById = new Hashtable<Long, AndroidSoundDriverMetaData>();

	public static void enableDriver()
	{
		Log.d(TAG, "enable");

		if (driverSingleton == null)
		{
			driverSingleton = new AndroidSoundDriver();
		}
	}

	public static void disableDriver()
	{
		Log.d(TAG, "disable");
		driverSingleton = null;
	}

	private AndroidSoundDriverMetaData getMetaDataByMediaPlayerInstance(MediaPlayer instance)
	{
		AndroidSoundDriverMetaData metaData = null;
		// Linear scan of the table, returning null for a player whose track was released.
		for (AndroidSoundDriverMetaData md : mediaPlayerById.values())
		{
			if (md.mediaPlayer == instance)
			{
				metaData = md;
				break;
			}
		}

		return metaData;
	}

	public static boolean createSoundTrack(long soundTrackInstanceId, String url)
	{
		boolean res = false;
		MediaPlayer mediaPlayer = new MediaPlayer();

		try
		{
			// Requires enableDriver first, since the listeners and the metadata instance both use
			// driverSingleton.
			mediaPlayer.setOnCompletionListener(driverSingleton);
			mediaPlayer.setOnPreparedListener(driverSingleton);

			AssetFileDescriptor afd = AndroidAssetAccessor.assetManager.openFd(url);
			try
			{
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally
			{
				afd.close();
			}

			// Registered before prepareAsync so the onPrepared lookup by player instance finds
			// this entry.
			mediaPlayerById.put(soundTrackInstanceId, driverSingleton.new AndroidSoundDriverMetaData(mediaPlayer));

			mediaPlayer.prepareAsync();

			res = true;
		}
		catch (IllegalArgumentException e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		catch (IllegalStateException e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		catch (IOException e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
		}

		// Any caught failure releases the new player and returns false.
		if (!res)
			mediaPlayer.release();
		return res;
	}

	public static void releaseSoundTrack(long soundTrackInstanceId)
	{
		AndroidSoundDriverMetaData metaData = mediaPlayerById.remove(soundTrackInstanceId);
		if (metaData != null)
			metaData.mediaPlayer.release();
	}

	public static void playSoundTrack(long soundTrackInstanceId, long soundPlayTrackInstanceId)
	{
		synchronized (mediaPlayerById)
		{
			AndroidSoundDriverMetaData metaData = mediaPlayerById.get(soundTrackInstanceId);
			if (metaData != null)
			{
				// A prepared track with a play in progress reports that play as finished, takes
				// the new id and rewinds the player to the start.
				if (metaData.isPrepared && metaData.playingSoundPlayTrackInstanceId != 0)
				{
					jniSoundDeviceSystemSoundCompletionProc(metaData.playingSoundPlayTrackInstanceId);
					metaData.playingSoundPlayTrackInstanceId = soundPlayTrackInstanceId;
					metaData.mediaPlayer.seekTo(0);
				}
				else if (!metaData.isPrepared)
				{
					// Not yet prepared: the id is only recorded, and onPrepared starts playback
					// later.
					metaData.playingSoundPlayTrackInstanceId = soundPlayTrackInstanceId;
				}
				else
				{
					metaData.playingSoundPlayTrackInstanceId = soundPlayTrackInstanceId;
					metaData.mediaPlayer.start();
				}
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		synchronized (mediaPlayerById)
		{
			AndroidSoundDriverMetaData metaData = getMetaDataByMediaPlayerInstance(mp);
			if (metaData != null)
			{
				if (metaData.playingSoundPlayTrackInstanceId != 0)
				{
					jniSoundDeviceSystemSoundCompletionProc(metaData.playingSoundPlayTrackInstanceId);
					metaData.playingSoundPlayTrackInstanceId = 0;
				}
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		synchronized (mediaPlayerById)
		{
			AndroidSoundDriverMetaData metaData = getMetaDataByMediaPlayerInstance(mp);
			if (metaData != null)
			{
				if (!metaData.isPrepared)
				{
					metaData.isPrepared = true;

					// Starts a play that was requested while preparation was still running.
					if (metaData.playingSoundPlayTrackInstanceId != 0)
					{
						metaData.mediaPlayer.start();
					}
				}
			}
		}
	}
}
