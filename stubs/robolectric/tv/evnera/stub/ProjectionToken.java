// Stand-in for the system's media projection token (IMediaProjection), which the screen capture
// consent hands to the app in its result and which Robolectric lacks: it keeps the projection's
// callbacks and tells them when the projection stops.
package tv.evnera.stub;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectionToken extends IMediaProjection.Stub {
	private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
	public volatile boolean stopped;

	/** The consent's result data, as the system gives it. */
	public Intent result() {
		Bundle extras = new Bundle();
		extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, this);
		return new Intent().putExtras(extras);
	}

	@Override
	public void start(IMediaProjectionCallback callback) {
		callbacks.add(callback);
	}

	/** Ends the projection, as the system does when the user stops sharing. */
	@Override
	public void stop() throws RemoteException {
		stopped = true;
		for (IMediaProjectionCallback callback : callbacks) callback.onStop();
	}

	@Override
	public boolean canProjectAudio() {
		return true;
	}

	@Override
	public boolean canProjectVideo() {
		return true;
	}

	@Override
	public boolean canProjectSecureVideo() {
		return false;
	}

	@Override
	public int applyVirtualDisplayFlags(int flags) {
		return flags;
	}

	@Override
	public void registerCallback(IMediaProjectionCallback callback) {
		callbacks.add(callback);
	}

	@Override
	public void unregisterCallback(IMediaProjectionCallback callback) {
		callbacks.remove(callback);
	}

	@Override
	public ActivityOptions.LaunchCookie getLaunchCookie() {
		return null;
	}

	@Override
	public int getTaskId() {
		return -1;
	}

	@Override
	public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
	}

	@Override
	public void setTaskId(int taskId) {
	}

	@Override
	public boolean isValid() {
		return !stopped;
	}

	@Override
	public void notifyVirtualDisplayCreated(int displayId) {
	}
}
