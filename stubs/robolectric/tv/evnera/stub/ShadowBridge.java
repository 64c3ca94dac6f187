// Stand-in for the native runtime's entry point (a local server with a tunnel, which no registry
// serves): a Robolectric shadow of tv.evnera.bridge.Bridge that keeps what start was handed and
// returns a new Runtime, driven from the host side through ShadowRuntime.
package tv.evnera.stub;

import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tv.evnera.bridge.Bridge;
import tv.evnera.bridge.Platform;
import tv.evnera.bridge.Runtime;

@Implements(value = Bridge.class, isInAndroidSdk = false)
public class ShadowBridge {
	/** When set, start throws it, as a runtime that fails to start. */
	public static Exception failure;
	/** What the last start was handed after the platform, in order. */
	public static List<String> arguments;
	/** The runtime that the last start returned. */
	public static Runtime runtime;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	public static Runtime start(Platform platform, String address, String encoders, String filesDir,
			String cacheDir, String tunnel, String mediaLink) throws Exception {
		if (failure != null) throw failure;
		arguments = Arrays.asList(address, encoders, filesDir, cacheDir, tunnel, mediaLink);
		runtime = new Runtime();
		ShadowRuntime.of(runtime).platform = platform;
		return runtime;
	}

	/** The host side of the last started runtime. */
	public static ShadowRuntime host() {
		return ShadowRuntime.of(runtime);
	}

	public static void reset() {
		failure = null;
		arguments = null;
		runtime = null;
	}
}
