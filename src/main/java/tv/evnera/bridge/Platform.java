/*
 * Callbacks from the native runtime to the app; most are keyed by a long generation value, and two
 * of them report site access and runtime stop.
 */
package tv.evnera.bridge;

public interface Platform {
	void preparationDone(long generation);

	void startAudio(long generation);

	void startVideo(long generation, String configuration);

	void startMicrophone(long generation, String deviceID);

	String microphones() throws Exception;

	void stop(long generation);

	void control(long generation, String command, long value, long changedAt);

	void siteAccessChanged();

	void runtimeStopped(String failure);

}
