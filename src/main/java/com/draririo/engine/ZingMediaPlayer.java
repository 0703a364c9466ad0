/*
 * Drives an ExoPlayer instance for a native engine object identified by mNativeHandle, and reports
 * progress back through the native callbacks declared at the end. The constructor reads
 * configuration hints from native code to cap the video size and filter decoders. prepareUrl plays
 * a URL, while prepare streams bytes pulled from native code through MemoryDataSource; both end in
 * prepareCommon. mState moves from PREPARING to CREATINGTEXTURE (native creates a texture and
 * calls setVideoTexture) or straight to PREPARED, and failures set FAILED. Decoded frames land on
 * a SurfaceTexture, whose frame callback counts them, and updateTexture latches them and sends the
 * transform matrix to native.
 */
package com.draririo.engine;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class ZingMediaPlayer
{
	private static String TAG = "ZingEngine";
	
	/**
	 * Bit flags combined in the value from configurationHintsNative; for example, hints = 3 sets
	 * both.
	 */
	static final int	CONFIGURATIONHINT_PREFERSOFTWARECODEC	= 1;
	static final int	CONFIGURATIONHINT_PREFERSDRESOLUTIONS	= 2;
	
	/**
	 * Preparation states held in mState, normally IDLE, PREPARING, CREATINGTEXTURE for video, then
	 * PREPARED; FAILED can replace any of them.
	 */
	static final int STATE_IDLE				= 0;
	static final int STATE_PREPARING		= 1;
	static final int STATE_CREATINGTEXTURE	= 2;
	static final int STATE_PREPARED			= 3;
	static final int STATE_FAILED			= 4;
	
	private long		mNativeHandle	= 0;
	private Context		mContext		= null;
	private SimpleExoPlayer	mPlayer		= null;
	private Timeline.Period	mPeriod		= null;
	private File		mFile			= null;
	
	private int				mTexture		= 0;
	private Surface			mSurface		= null;
	/**
	 * Counts frames signalled by the SurfaceTexture listener that updateTexture has not yet
	 * latched. It is atomic because the frame callback and updateTexture may run on different
	 * threads.
	 */
	private AtomicInteger	mFrameAvailable	= new AtomicInteger();
	private SurfaceTexture	mSurfaceTexture	= null;
	
	private int mState = STATE_IDLE;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	
	ZingMediaPlayer(Context context, long nativeHandle)
	{
		mNativeHandle	= nativeHandle;
		mContext		= context;

		// Either flag caps track selection at SD. With hints = 1 the decoder list is filtered too,
		// but with hints = 2 only the size cap applies.
		int hints = configurationHintsNative(nativeHandle);
		boolean preferSoftwareCodec		= (hints & CONFIGURATIONHINT_PREFERSOFTWARECODEC)	 != 0;
		boolean preferSdResolutions	= (hints & CONFIGURATIONHINT_PREFERSDRESOLUTIONS) != 0;
		
		DefaultTrackSelector selector = new DefaultTrackSelector(mContext);
		if (preferSoftwareCodec || preferSdResolutions) {
			selector.setParameters(selector.buildUponParameters().setMaxVideoSizeSd());
		}
		
		DefaultRenderersFactory factory = new DefaultRenderersFactory(mContext);
		// CodecSelector changes the decoder list only when preferSoftwareCodec is true and the
		// MIME type is video.
		factory.setMediaCodecSelector(new CodecSelector(preferSoftwareCodec));
		
		mPlayer = new SimpleExoPlayer.Builder(mContext, factory)
			.setTrackSelector(selector)
			.build();
	}

	void prepareUrl(String url) {
		MediaItem item = MediaItem.fromUri(url);
		DefaultDataSource.Factory factory = new DefaultDataSource.Factory(mContext);
		
		MediaSource source = null;
		
		// The HLS path is tried only when the URL looks like HLS. Class.forName throws if the HLS
		// module is absent, which leaves source null so the default factory below is used.
		if (Util.inferContentType(url) == C.TYPE_HLS) {
			try {
				Class.forName("com.google.android.exoplayer2.source.hls.HlsMediaSource");
				source = new HlsMediaSource.Factory(factory)
											.setAllowChunklessPreparation(false)
											.createMediaSource(item);
			}
			catch (Exception e) {
				// Ignore if hls isn't bundled. Pick up default factory below.
			}
		}
		
		if (source == null) {
			DefaultMediaSourceFactory msFactory = new DefaultMediaSourceFactory(factory);
			try {
				source = msFactory.createMediaSource(item);
			} catch (Exception e) {
			}
		}
		
		// Both factories failed, so failure is reported with zero size and duration without ever
		// preparing the player.
		if (source == null) {
			mState = STATE_FAILED;
			preparedNative(mNativeHandle, false, 0, 0, 0);
		}
		else {
			prepareCommon(source);
		}
	}
	
	/**
	 * Native code calls this after createVideoTextureNative. Preparation completes here only while
	 * prepared() is still waiting for the texture.
	 */
	void setVideoTexture(int texture) {
		mTexture = texture;
	
		// A preparation that failed meanwhile stays failed.
		if (mState == STATE_CREATINGTEXTURE) prepared2();
	}
	
	/**
	 * Media bytes come from native code through MemoryDataSource, which ignores the URI, so an
	 * empty one is passed.
	 */
	void prepare() {
		DataSource.Factory dataSourceFactory = new DataSource.Factory() {
			@Override public DataSource createDataSource() {
				return new MemoryDataSource();
			}
		};
		
		MediaSource source = new ProgressiveMediaSource.Factory(dataSourceFactory)
										.createMediaSource(MediaItem.fromUri(Uri.EMPTY));
		
		prepareCommon(source);
	}
	
	/**
	 * Both listeners are registered and mState is set to PREPARING before mPlayer.prepare(), so
	 * the first READY event finds PREPARING and calls prepared().
	 */
	void prepareCommon(MediaSource source) {
		mPlayer.setMediaSource(source);
		// EventLogger output is redirected to log.
		mPlayer.addAnalyticsListener(new EventLogger((String)null) {
			@Override protected void logd(String msg) {
				log(msg);
			}
			
			@Override protected void loge(String msg) {
				log(msg);
			}
		});

		mPlayer.addListener(new Player.Listener() {
			@Override public void onPlaybackStateChanged(int playbackState) {
				switch (playbackState) {
					case Player.STATE_BUFFERING:
						log("onPlaybackStateChanged(BUFFERING)");
						break;
					
					case Player.STATE_ENDED: {
						log("onPlaybackStateChanged(ENDED)");
						
						// Report completion only once playback was fully prepared.
						if (mState == STATE_PREPARED) {
							finishedNative(mNativeHandle);
						}
						break;
					}
					
					case Player.STATE_IDLE:
						log("onPlaybackStateChanged(IDLE)");
						break;
					
					case Player.STATE_READY: {
						log("onPlaybackStateChanged(READY)");
						
						// Only the first READY after prepareCommon triggers prepared(). Later
						// READY events, after buffering or seeks, find a different state and are
						// ignored.
						if (mState == STATE_PREPARING) {
							prepared();
						}
						break;
					}
				}
			}
			
			@Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
				log("onPositionDiscontinuity(" + reason + ")");
				
				// Sends the new position to native code after each seek or other position jump.
				timestampAvailableNative(mNativeHandle, getTimestamp());
			}
			
			@Override public void onPlayerError(PlaybackException e) {
				log("Playback error: " + e);
				
				if (e instanceof ExoPlaybackException) {
					ExoPlaybackException err = (ExoPlaybackException)e;

					if (err.type == ExoPlaybackException.TYPE_SOURCE) {
						Throwable sourceException = err.getSourceException();
						
						// Falling behind a live window re-prepares the player and returns without
						// changing mState or reporting failure.
						if (sourceException instanceof BehindLiveWindowException) {
							log("    Restarting after BehindLiveWindowException");
							mPlayer.prepare();
							return;
						}
						else {
							log("    " + sourceException);
						}
					}
				}				
				
				// A failure during preparation, texture creation included, must still answer the
				// pending prepare with success=false. Later failures only change the state.
				if (mState == STATE_PREPARING || mState == STATE_CREATINGTEXTURE) {
					mState = STATE_FAILED;			
					preparedNative(mNativeHandle, false, 0, 0, 0);
				} else {
					mState = STATE_FAILED;
				}
			}

			@Override public void onVideoSizeChanged(VideoSize videoSize) {
				int width = videoSize.width, height = videoSize.height;
				
				log("onVideoSizeChanged(" + width + ", " + height + ")");
				
				// Native code hears only real changes. The stored size is also what prepared()
				// uses to decide whether a texture is needed.
				if ((mVideoWidth != width) || (mVideoHeight != height)) {
					mVideoWidth = width;
					mVideoHeight = height;
				
					sizeChangedNative(mNativeHandle, mVideoWidth, mVideoHeight);
				}
			}
		});
		
		mState = STATE_PREPARING;

		mPlayer.prepare();
	}

	/**
	 * Takes the size from onVideoSizeChanged or, failing that, from the current video format. If
	 * either dimension is 0, as with audio only, preparation finishes at once. Otherwise, as with
	 * 1280x720, native code is asked for a texture and completion waits for setVideoTexture.
	 */
	void prepared() {
		if (mVideoWidth == 0 && mVideoHeight == 0) {
			Format videoFormat = mPlayer.getVideoFormat();
			if (videoFormat != null) {
				mVideoWidth = videoFormat.width;
				mVideoHeight = videoFormat.height;
			}
		}
		
		if (mVideoWidth == 0 || mVideoHeight == 0) {
			prepared2();
		}
		else {
			mState = STATE_CREATINGTEXTURE;
			
			createVideoTextureNative(mNativeHandle);
		}
	}
	
	// Reports the prepared state and binds the video texture, if there is one, as output surface
	void prepared2() {
		mState = STATE_PREPARED;

		// The duration is in milliseconds and is narrowed to int. An unknown duration is sent as -1.
		long duration = mPlayer.getDuration();
		// For example, 90000 ms is sent as 90000, and C.TIME_UNSET is sent as -1.
		preparedNative(mNativeHandle, true, mVideoWidth, mVideoHeight, duration == C.TIME_UNSET ? -1 : (int)duration);
		
		// With no texture, no surface is attached, so video frames are not rendered anywhere.
		if (mTexture != 0) {
			mSurfaceTexture = new SurfaceTexture(mTexture);
			mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
				@Override public void onFrameAvailable(SurfaceTexture surfaceTexture) {
					mFrameAvailable.incrementAndGet();
					frameAvailableNative(mNativeHandle);
				}
			});

			mSurface = new Surface(mSurfaceTexture);
			mPlayer.getVideoComponent().setVideoSurface(mSurface);
		}
	}
	
	void play() {
		// Once playback has ended, play rewinds to the start so it restarts instead of staying at
		// the end.
		if (mPlayer.getPlaybackState() == Player.STATE_ENDED) {
			mPlayer.seekTo(0);
		}
		
		mPlayer.play();
	}
	
	void pause() {
		mPlayer.pause();
	}
	
	/**
	 * Pausing and rewinding leaves the player prepared, so a later play() starts again from 0.
	 */
	void stop() {
		mPlayer.pause();
		mPlayer.seekTo(0);
	}
	
	void setVolume(float volume) {
		mPlayer.setVolume(volume);
	}
	
	/**
	 * The handle is zeroed first, so any callback that runs after this passes 0 to native code.
	 */
	void destroy() {
		mNativeHandle = 0;
		
		mPlayer.stop();
		mPlayer.release();
		
		if (mSurface != null) mSurface.release();
		if (mSurfaceTexture != null) mSurfaceTexture.release();
		
		mPlayer = null;
		mSurface = null;
		mSurfaceTexture = null;
		
		if (mFile != null) {
			mFile.delete();
			mFile = null;
		}
	}
	
	void seekTo(double timestamp) {
		// Converts seconds to milliseconds by truncation, so 2.5 becomes 2500.
		mPlayer.seekTo((int)(timestamp * 1000.0));
	}
	
	/**
	 * Calls updateTexImage once per counted frame until the counter reaches zero, then sends the
	 * matrix. It returns false without touching native code when no frame is pending. A nonzero
	 * count implies mSurfaceTexture exists, because only its listener increments the count.
	 */
	boolean updateTexture() {
		if (mFrameAvailable.get() != 0 ) {
			while (mFrameAvailable.get() != 0) {
				mSurfaceTexture.updateTexImage();
				mFrameAvailable.decrementAndGet();
			}
		} else {
			return false;
		}
		
		float[] matrix = new float[16];
		mSurfaceTexture.getTransformMatrix(matrix);
		
		// getTransformMatrix fills a column-major array, so indices 0, 4, 8 and 12 form the first
		// row, and the arguments go out in row-major order.
		setTransformNative(mNativeHandle, matrix[0], matrix[4], matrix[8], matrix[12], matrix[1], matrix[5], matrix[9], matrix[13], matrix[2], matrix[6], matrix[10], matrix[14], matrix[3], matrix[7], matrix[11], matrix[15]);
		
		return true;
	}

	/**
	 * Returns the position in seconds relative to the current period's start in its window. For
	 * example, a position of 5000 ms with a period offset of 1000 ms gives 4.0.
	 */
	double getTimestamp() {
		long timestamp = mPlayer.getCurrentPosition();
		
		Timeline timeline = mPlayer.getCurrentTimeline();
		if (!timeline.isEmpty()) {
			if (mPeriod == null) mPeriod = new Timeline.Period();
			
			timeline.getPeriod(mPlayer.getCurrentPeriodIndex(), mPeriod);
			
			timestamp -= mPeriod.getPositionInWindowMs();
		}
		
		return timestamp / 1000.0;
	}
	
	/**
	 * When software decoding is preferred for a video type, keeps only decoders whose names start
	 * with the two listed prefixes. If none match, the full default list is returned so playback
	 * still has a decoder.
	 */
	class CodecSelector implements MediaCodecSelector {
		private boolean mPreferSoftware = false;
		private MediaCodecSelector mDefault = null;
		
		CodecSelector(boolean preferSoftware) {
			mDefault = MediaCodecSelector.DEFAULT;
			mPreferSoftware = preferSoftware;
		}
		
		@Override public List<MediaCodecInfo> getDecoderInfos(
					String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
			List<MediaCodecInfo> decoderInfos = mDefault.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
			
			if (decoderInfos.isEmpty() || !mPreferSoftware || !mimeType.startsWith("video/")) {
				return decoderInfos;
			}
			
			log("Prefer software codecs for getDecoderInfos(" + mimeType + ")");
			
			ArrayList<MediaCodecInfo> result = new ArrayList<>();
			
			for (MediaCodecInfo info : decoderInfos) {
				String name = info.name;
				
				if (name.startsWith("OMX.google") || name.startsWith("c2.android")) {
					log("    " + name + " (ACCEPTED)");
					result.add(info);
				}
				else {
					log("    " + name + " (REJECTED)");
				}
			}
			
			return !result.isEmpty() ? result : decoderInfos;
		}
	}

	/**
	 * Discards every message, so the log calls in this class have no output.
	 */
	private static void log(String msg) {
	}
		
	/**
	 * Serves media bytes by forwarding each call to native code with the player's handle. open
	 * narrows the position to int and returns what openNative reports as the length.
	 */
	class MemoryDataSource implements DataSource {
		@Override public int read(byte[] data, int offset, int length) {
			return readNative(mNativeHandle, data, offset, length);
		}
		
		@Override public void addTransferListener(TransferListener transferListener) {
		}
		
		@Override public long open(DataSpec dataSpec) {
			return openNative(mNativeHandle, (int)dataSpec.position);
		}
		
		@Override public Uri getUri() {
			return Uri.EMPTY;
		}
		
		@Override public void close() {
			closeNative(mNativeHandle);
		}
	}

	/**
	 * Every native method takes the handle passed to the constructor, or 0 after destroy.
	 */
	private native int configurationHintsNative(long nativeHandle);
	private native int openNative(long nativeHandle, int offset);
	private native int readNative(long nativeHandle, byte[] dst, int dstOffset, int dstLength);
	private native void closeNative(long nativeHandle);
	private native void finishedNative(long nativeHandle);
	private native void setTransformNative(long nativeHandle, float m00, float m01, float m02, float m03, float m10, float m11, float m12, float m13, float m20, float m21, float m22, float m23, float m30, float m31, float m32, float m33);
	private native void frameAvailableNative(long nativeHandle);
	private native void timestampAvailableNative(long nativeHandle, double timestamp);
	
	private native void preparedNative(long nativeHandle, boolean success, int videoWidth, int videoHeight, int duration);
	private native void sizeChangedNative(long nativeHandle, int videoWidth, int videoHeight);
	
	private native void createVideoTextureNative(long nativeHandle);
}
