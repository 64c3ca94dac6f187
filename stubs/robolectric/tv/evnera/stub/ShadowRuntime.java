// Stand-in for the native runtime (a local server with a tunnel, which no registry serves): a
// Robolectric shadow of tv.evnera.bridge.Runtime for the members that the app calls. Its host side
// does what the browser page does through the real runtime: it opens capture generations and calls
// the app's Platform with them.
package tv.evnera.stub;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import tv.evnera.bridge.Platform;
import tv.evnera.bridge.Runtime;

@Implements(value = Runtime.class, isInAndroidSdk = false)
public class ShadowRuntime {
	Platform platform;
	private long generations;
	private final Set<Long> open = new HashSet<>();
	/** The app's calls, one line each, such as "videoReady 1 video/avc 640 480 8". */
	public final List<String> calls = new ArrayList<>();
	/** The audio bytes and the count of video frames that reached the runtime. */
	public final ByteArrayOutputStream audio = new ByteArrayOutputStream();
	public int videoFrames;
	/** The thread that closed the runtime, or null while it is open. */
	public volatile Thread closedOn;

	static ShadowRuntime of(Runtime runtime) {
		return Shadow.extract(runtime);
	}

	@Implementation
	protected synchronized boolean captureCurrent(long generation) {
		return open.contains(generation);
	}

	@Implementation
	protected synchronized void captureEnded(long generation) {
		open.remove(generation);
		calls.add("captureEnded " + generation);
	}

	@Implementation
	protected synchronized void captureCanceled(long generation) {
		open.remove(generation);
		calls.add("captureCanceled " + generation);
	}

	@Implementation
	protected synchronized boolean videoReady(long generation, String format, long width, long height,
			String profile) {
		calls.add("videoReady " + generation + " " + format + " " + width + " " + height + " " + profile);
		return open.contains(generation);
	}

	@Implementation
	protected synchronized void audioReady(long generation) {
		calls.add("audioReady " + generation);
	}

	@Implementation
	protected synchronized void video(long generation, byte[] pixels, long width, long height,
			boolean keyframe) {
		videoFrames++;
	}

	@Implementation
	protected synchronized void audio(long generation, byte[] frames) {
		audio.write(frames, 0, frames.length);
	}

	@Implementation
	protected String entryURL() {
		return "http://localhost:7433/";
	}

	@Implementation
	protected void close() {
		closedOn = Thread.currentThread();
	}

	private synchronized long open() {
		open.add(++generations);
		return generations;
	}

	// The host side, as the browser page drives the runtime.

	public long startVideo(String configuration) {
		long generation = open();
		platform.startVideo(generation, configuration);
		return generation;
	}

	public long startAudio() {
		long generation = open();
		platform.startAudio(generation);
		return generation;
	}

	public long startMicrophone(String device) {
		long generation = open();
		platform.startMicrophone(generation, device);
		return generation;
	}

	public String microphones() throws Exception {
		return platform.microphones();
	}

	public void control(long generation, String command, long value, long changedAt) {
		platform.control(generation, command, value, changedAt);
	}

	public void stop(long generation) {
		synchronized (this) {
			open.remove(generation);
		}
		platform.stop(generation);
	}

	public void preparationDone(long generation) {
		platform.preparationDone(generation);
	}

	public void runtimeStopped(String failure) {
		platform.runtimeStopped(failure);
	}
}
