/*
 * Loads the native bridge: the static block runs Seq.touch and then the native _init, once per
 * class load. Other classes call the empty touch method to make sure this has run. start passes a
 * Platform and configuration strings to native code and returns a Runtime handle.
 */
package tv.evnera.bridge;

import go.Seq;

public abstract class Bridge {
	private Bridge() {
	}

	static {
		Seq.touch();
		_init();
	}

	public static void touch() {
	}

	private static native void _init();

	/**
	 * Platform whose calls go to a native object, which is identified by refnum and registered
	 * with Seq when it is built.
	 */
	private static final class proxyPlatform implements Seq.Proxy, Platform {
		private final int refnum;

		@Override
		public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}

		proxyPlatform(int refnum) {
			this.refnum = refnum;
			Seq.trackGoRef(refnum, this);
		}

		public native void preparationDone(long id);

		public native void startAudio(long id);

		public native void startVideo(long id, String configuration);

		public native void startMicrophone(long id, String device);

		public native String microphones() throws Exception;

		public native void stop(long id);

		public native void control(long id, String command, long value, long changedAt);

		public native void siteAccessChanged();

		public native void runtimeStopped(String failure);

	}

	public static native Runtime start(Platform platform, String address, String encoders, String filesDir, String cacheDir, String tunnel, String mediaLink) throws Exception;

}
