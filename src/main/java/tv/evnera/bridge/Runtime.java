/*
 * Java handle to a native runtime object, identified by refnum and registered with Seq for
 * reference tracking. The app feeds it audio, video and per-layer frames along with readiness and
 * capture events, each tagged with a generation value, and reads the entry and current URLs from
 * it. The static block touches Bridge so that native initialisation finishes before any method
 * here runs.
 */
package tv.evnera.bridge;

import go.Seq;

import java.util.Arrays;

public final class Runtime implements Seq.Proxy {
	private final int refnum;
	static {
		Bridge.touch();
	}

	@Override
	public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	/**
	 * Wraps a native object that already exists under this refnum.
	 */
	Runtime(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	/**
	 * Asks native code to create a new object and tracks the refnum it returns.
	 */
	public Runtime() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Runtime)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {});
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Runtime").append("{");
		return b.append("}").toString();
	}

	public native void audio(long generation, byte[] frames);

	public native void audioReady(long generation);

	public native boolean captureCurrent(long generation);

	public native void captureEnded(long generation);

	public native void captureCanceled(long generation);

	public native void video(long generation, byte[] pixels, long width, long height, boolean keyframe);

	public native void videoInput(long generation, long packet);

	public native boolean videoReady(long generation, String format, long width, long height, String profile);

	public native boolean trustedURL(String url);

	public native String entryURL();

	public native String url();

	/**
	 * Same as video but for one numbered layer, with additional level and size values.
	 */
	public native void videoLayer(long generation, long layer, byte[] pixels, long width, long height, long level, long size, boolean keyframe);

	public native boolean videoLayerReady(long generation, long layer, String format, long width, long height, String profile);

	public native void videoLayerUnavailable(long generation, long layer);

	/**
	 * Closes the native runtime and can throw if that fails.
	 */
	public native void close() throws Exception;

}
