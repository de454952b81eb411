/*
 * Gives typed access to the media player service: getServiceClass names MediaPlayerService,
 * createServiceStub turns its binder into an IMediaService, and each method forwards one call
 * through getService(). Remote failures are logged and swallowed, with fallbacks of -1 for state
 * and type, 0 for position and duration, and an empty url. isReady() is true only once
 * getService() returns non-null, and the forwarding methods dereference it directly, so they need
 * a ready service.
 */
package com.mirabex.media;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.norvazo.BaseServiceAccessor;
import com.norvazo.logging.LogFactory;

public class MediaServiceAccessor extends BaseServiceAccessor<IMediaService> {

	public MediaServiceAccessor(Context context) {
		super(context);
	}

	@Override
	protected Class<?> getServiceClass() {
		return MediaPlayerService.class;
	}

	@Override
	protected IMediaService createServiceStub(IBinder binder) {
		// Stub.asInterface turns the binder into the IMediaService proxy that every call below
		// goes through.
		return IMediaService.Stub.asInterface(binder);
	}

	public boolean isReady() {
		return getService() != null;
	}

	/**
	 * context is a play-context string passed through unchanged, not an Android Context; the
	 * remote method called is createPlayer.
	 */
	public void play(String context, String url) {
		try {
			getService().createPlayer(context, url);
		} catch (RemoteException e) {
			LogFactory.get().e(getClass(), "Can't execute method", e);
		}
	}

	public void playNative(String context, String url, int position) {
		try {
			getService().playNative(context, url, position);
		} catch (RemoteException e) {
			LogFactory.get().e(getClass(), "Can't play native", e);
		}
	}

	public void stop() {
		try {
			getService().stop();
		} catch (RemoteException e) {
			LogFactory.get().e(getClass(), "Can't execute method", e);
		}
	}

	/**
	 * pause and resume act on the service's native player; the facade exposes them as pauseNative
	 * and resumeNative.
	 */
	public void pause() {
		try {
			getService().pause();
		} catch (RemoteException e) {
			LogFactory.get().e(getClass(), "Can't execute method", e);
		}
	}

	public void resume() {
		try {
			getService().resume();
		} catch (RemoteException e) {
			LogFactory.get().e(getClass(), "Can't execute method", e);
		}
	}

	public void stopNative() {
		try {
			getService().stopNative();
		} catch (RemoteException e) {
			LogFactory.get().e(getClass(), "Can't stop native", e);
		}
	}

	public int state() {
		int result;
		try {
			result = getService().state();
		} catch (RemoteException e) {
			LogFactory.get().e(getClass(), "Can't execute method", e);
			result = -1;
		}
		return result;
	}

	public int getType() {
		int result;
		try {
			result = getService().getType();
		} catch (RemoteException e) {
			LogFactory.get().e(getClass(), "Can't execute method", e);
			result = -1;
		}
		return result;
	}

	public void notifySongChanged(String song) {
		try {
			getService().notifySongChanged(song);
		} catch (RemoteException e) {
			LogFactory.get().e(getClass(), "Can't execute method", e);
		}
	}

	/**
	 * An empty string stands for a failed call, so a failure looks the same as an empty url.
	 */
	public String getUrl() {
		String result;
		try {
			result = getService().getUrl();
		} catch (RemoteException e) {
			LogFactory.get().e(getClass(), "Can't execute method", e);
			result = "";
		}
		return result;
	}

	public boolean isWorking() {
		boolean result;
		// Each state() is a separate remote call, so the two checks can see different states.
		if (state() != MediaPlayerService.STATE_PLAYING && state() != MediaPlayerService.STATE_BUFFERING) {

			LogFactory.get().w(getClass(), "Not playing => stopped");
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	public int getPosition() {
		int result;
		try {
			result = getService().getNativePosition();
		} catch (RemoteException e) {
			LogFactory.get().e(getClass(), "Can't execute method", e);
			result = 0;
		}

		return result;
	}

	public int getDuration() {
		int result;
		try {
			result = getService().getDuration();
		} catch (RemoteException e) {
			LogFactory.get().e(getClass(), "Can't execute method", e);
			result = 0;
		}
		return result;
	}

	public void seek(int milliseconds) {
		try {
			getService().seek(milliseconds);
		} catch (RemoteException e) {
			LogFactory.get().e(getClass(), "Can't execute method", e);
		}
	}

	public void stopCLib() {
		try {
			getService().stopCLib();
		} catch (RemoteException e) {
			LogFactory.get().e(getClass(), "Can't execute method", e);
		}
	}

	/**
	 * audioformat carries the DecoderFactory type chosen by MediaServiceFacade, not one of its
	 * *_FORMAT values.
	 */
	public void playCLib(String context, String url, int audioformat) {
		try {
			getService().playCLib(context, url, audioformat);
		} catch (RemoteException e) {
			LogFactory.get().e(getClass(), "Can't execute method", e);
		}
	}

}
