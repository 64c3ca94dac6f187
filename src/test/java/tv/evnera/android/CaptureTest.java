/*
 * Runs the capture flow end to end under Robolectric: a media link starts the runtime, the host
 * asks for screen video, a microphone or device audio, and each test answers the consent screen or
 * the audio prompt and then checks the callbacks recorded in host.calls, the audio bytes, what
 * reached the encoder and which captures CaptureService still holds. Most tests call
 * openMediaLink, then share or grant audio, then wait with until, because captures start and hand
 * on their data from threads of their own. The test's token is the grant that consent returns, and
 * its stopped flag shows whether the projection was stopped.
 */
package tv.evnera.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.evnera.android.LaunchTest.button;
import static tv.evnera.android.LaunchTest.link;
import static tv.evnera.android.Start.application;
import static tv.evnera.android.Start.launch;
import static tv.evnera.android.Start.screen;
import static tv.evnera.android.Start.until;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodec;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import tv.evnera.stub.ProjectionToken;
import tv.evnera.stub.ShadowBridge;
import tv.evnera.stub.ShadowRuntime;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	/**
	 * The profile is passed through as given, so videoReady reports it back as the trailing 8 in
	 * "videoReady 1 video/avc 640 360 8".
	 */
	static final String VIDEO = "{\"format\":\"video/avc\",\"width\":640,\"height\":360,\"bitrate\":2000000,\"framerate\":30,\"profile\":8}";
	/**
	 * token.result() is the grant data a consent returns, and token.stop() ends the projection the
	 * way the system would.
	 */
	final ProjectionToken token = new ProjectionToken();
	MainActivity activity;
	ShadowRuntime host;

	@After
	public void finish() {
		Start.finishAll();
	}

	/** Opens the media link and waits for the runtime. */
	void openMediaLink() {
		// The runtime comes up after the launch, so host can only be fetched once
		// AppRuntimeService.runtime() is non-null.
		activity = launch(link("piik://media"));
		until(() -> AppRuntimeService.runtime() != null);
		host = ShadowBridge.host();
	}

	/** Answers the consent screen that the app opened. */
	void consent(int result, Intent data) {
		// The consent has to be the next activity started for a result, with the PROJECTION
		// request code; receiveResult then delivers the answer to that activity.
		ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AppRuntimeService.PROJECTION, consent.requestCode);
		shadowOf(activity).receiveResult(consent.intent, result, data);
	}

	/** Shares the screen with consent, until its capture is prepared. */
	long share() {
		// The returned generation becomes the capture id; the request stays active while its
		// consent is open, and it clears once the encoder has reported its format and the capture
		// has called AppRuntimeService.prepared.
		long generation = host.startVideo(VIDEO);
		until(() -> AppRuntimeService.instance.active != null);
		consent(Activity.RESULT_OK, token.result());
		until(() -> AppRuntimeService.instance.active == null);
		return generation;
	}

	void grantAudio() {
		shadowOf(application()).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}

	/** Gives the recorder 20 ms of sevens a read, as a paced audio input. */
	static void audioSource() {
		// Each read fills the whole request with 7s and sleeps 20 ms, which matches the recorder's
		// 3840-byte buffer: 48000 Hz × 0.02 s × 2 channels × 2 bytes = 3840.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				Arrays.fill(data, offset, offset + size, (byte) 7);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that catching InterruptedException clears.
					Thread.currentThread().interrupt();
				}
				// Returning the full size makes every read a complete buffer, so each owner.audio
				// call carries 3840 bytes.
				return size;
			}
		});
	}

	static void microphones(AudioDeviceInfo... inputs) {
		// Sets the inputs that AudioManager reports; the tests take the microphone ids they
		// request from these devices.
		shadowOf(application().getSystemService(AudioManager.class)).setInputDevices(Arrays.asList(inputs));
	}

	@Test
	public void shareTheScreenFromTheMediaLink() {
		activity = launch(link("piik://media"));
		// This is the screen shown before the runtime is up.
		assertEquals("Waiting for the browser to ask for media…", screen(activity));
		until(() -> AppRuntimeService.runtime() != null);
		host = ShadowBridge.host();
		long generation = share();

		// Only videoReady has been heard, and it carries the width, height and profile from VIDEO.
		assertEquals(Arrays.asList("videoReady 1 video/avc 640 360 8"), host.calls);
		// Id 4 is the notification that CaptureService posts with startForeground.
		Notification sharing = shadowOf(application().getSystemService(NotificationManager.class)).getNotification(4);
		assertEquals("Sharing", sharing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The activity waits for the host to report that this generation's preparation is done,
		// and only then finishes.
		assertFalse(activity.isFinishing());
		host.preparationDone(generation);
		until(activity::isFinishing);
	}

	@Test
	public void mediaLinkWithNothingPendingReturnsToTheBrowser() {
		openMediaLink();
		assertEquals("Nothing is waiting for your confirmation. | Return to the browser", screen(activity));
		button(activity.getWindow().getDecorView()).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedConsentEndsTheGenerationAndMovesOn() {
		openMediaLink();
		host.startVideo(VIDEO);
		long second = host.startVideo(VIDEO);
		// The first request turns active with its consent open, so only the second one waits in
		// requests.
		until(() -> AppRuntimeService.instance.requests.size() == 1);

		consent(Activity.RESULT_CANCELED, null);
		// A refusal is heard first as captureCanceled and then as captureEnded, both for
		// generation 1.
		assertEquals(Arrays.asList("captureCanceled 1", "captureEnded 1"), host.calls);
		// No CaptureService is started for a refused consent.
		assertNull(shadowOf(application()).getNextStartedService());
		// The queued request moves up and asks for consent on its own.
		assertEquals(second, AppRuntimeService.instance.active.id);
		assertEquals(AppRuntimeService.PROJECTION, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void secondVideoReplacesTheCaptureWithoutConsent() {
		openMediaLink();
		share();
		// With a projection already running, this request goes through replaceVideo: the old
		// capture ends and a new encoder at 1280×720 takes over the same display.
		host.startVideo(VIDEO.replace("640", "1280").replace("360", "720"));
		until(() -> host.calls.contains("videoReady 2 video/avc 1280 720 8"));
		// No second consent is asked for.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// end removes the old capture from captures, so only the new one with id 2 remains.
		assertEquals(1, CaptureService.instance.captures.size());
		assertEquals(2, CaptureService.instance.captures.get(0).id);
	}

	/** Records the parameters that reach the encoder. */
	@Implements(MediaCodec.class)
	public static class RecordingCodec extends ShadowMediaCodec {
		/**
		 * A static list that the test reads after the control calls.
		 */
		static final List<String> parameters = new CopyOnWriteArrayList<>();

		@Implementation
		protected void setParameters(String[] keys, Object[] values) {
			// Bundle parameters reach the codec as parallel key and value arrays, and each pair is
			// recorded as key=value.
			for (int i = 0; i < keys.length; i++) parameters.add(keys[i] + "=" + values[i]);
		}
	}

	@Test
	@Config(shadows = RecordingCodec.class)
	public void controlReachesTheEncoderAndIgnoresAnOlderBitrate() {
		openMediaLink();
		long generation = share();
		// Trace: the bitrate at 20 is applied and sets changedAt to 20; the one at 10 is below
		// that and is dropped; keyframe becomes request-sync=0; zoom is no known command; and
		// generation + 1 matches no capture, so two entries remain.
		host.control(generation, "bitrate", 800000, 20);
		host.control(generation, "bitrate", 300000, 10);
		host.control(generation, "keyframe", 0, 30);
		host.control(generation, "zoom", 2, 40);
		host.control(generation + 1, "bitrate", 100000, 50);
		assertEquals(Arrays.asList("video-bitrate=800000", "request-sync=0"), RecordingCodec.parameters);
	}

	@Test
	public void stopEndsTheCaptureAndTheService() {
		openMediaLink();
		long generation = share();
		// The service is kept here because instance is null once the service is destroyed.
		CaptureService service = CaptureService.instance;
		host.stop(generation);
		until(() -> CaptureService.instance == null);
		// With no capture left, stopIfIdle releases the display, stops the projection and removes
		// the notification, which the asserts below check.
		assertTrue(token.stopped);
		assertNull(service.display);
		assertNull(shadowOf(application().getSystemService(NotificationManager.class)).getNotification(4));
	}

	@Test
	public void systemEndingTheProjectionEndsItsCaptures() throws Exception {
		openMediaLink();
		share();
		// This runs the projection's onStop callback, which sends each projected capture through
		// lost.
		token.stop();
		until(() -> CaptureService.instance == null);
		// The only call after videoReady is captureEnded 1, and with no capture left the service
		// stops.
		assertEquals(Arrays.asList("videoReady 1 video/avc 640 360 8", "captureEnded 1"), host.calls);
	}

	@Test
	public void backOnTheMediaPageCancelsPendingRequests() {
		openMediaLink();
		host.startVideo(VIDEO);
		host.startVideo(VIDEO);
		until(() -> AppRuntimeService.instance.requests.size() == 1);
		activity.onBackPressed();
		// The first request is still preparing while its consent is open.
		assertEquals(Arrays.asList("captureEnded 2", "captureEnded 1"), host.calls);
		assertTrue(AppRuntimeService.instance.requests.isEmpty());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareAMicrophoneAfterThePrompt() {
		AudioDeviceInfo input = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build();
		microphones(input);
		audioSource();
		openMediaLink();
		// The request names the input by its device id as a string.
		long generation = host.startMicrophone(Integer.toString(input.getId()));
		until(() -> AppRuntimeService.instance.active != null);
		assertEquals(AppRuntimeService.AUDIO_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);

		grantAudio();
		activity.onRequestPermissionsResult(AppRuntimeService.AUDIO_PERMISSION,
				new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
		// record calls audioReady and then prepared before its loop starts, so audioReady comes
		// first and the request is no longer active once audio flows.
		until(() -> host.audio.size() >= 3840);
		assertEquals("audioReady " + generation, host.calls.get(0));
		byte[] sevens = new byte[3840];
		Arrays.fill(sevens, (byte) 7);
		// The first 3840 bytes are exactly one read from the source of sevens.
		assertArrayEquals(sevens, Arrays.copyOf(host.audio.toByteArray(), 3840));
		assertNull(AppRuntimeService.instance.active);
	}

	@Test
	public void refusedPromptOrUnknownMicrophoneEndsTheGeneration() {
		microphones(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build());
		openMediaLink();
		host.startMicrophone("");
		until(() -> AppRuntimeService.instance.active != null);
		activity.onRequestPermissionsResult(AppRuntimeService.AUDIO_PERMISSION,
				new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
		// A refused prompt ends generation 1 without starting any CaptureService.
		assertEquals(Arrays.asList("captureEnded 1"), host.calls);
		assertNull(shadowOf(application()).getNextStartedService());

		grantAudio();
		// This id names no listed input; with the permission granted the request still ends, as
		// captureEnded 2, and leaves no CaptureService.
		host.startMicrophone("4711");
		until(() -> host.calls.size() == 2);
		assertEquals("captureEnded 2", host.calls.get(1));
		assertNull(CaptureService.instance);
	}

	@Test
	public void shareDeviceAudioWhileSharingTheScreen() {
		audioSource();
		openMediaLink();
		share();
		grantAudio();
		long generation = host.startAudio();
		until(() -> host.audio.size() >= 3840);
		// Index 1, because the screen share's videoReady is call 0.
		assertEquals("audioReady " + generation, host.calls.get(1));
		assertNull(AppRuntimeService.instance.active);
		// The video capture and the device audio capture run side by side on one projection.
		assertEquals(2, CaptureService.instance.captures.size());
	}

	@Test
	public void hostListsTheMicrophones() throws Exception {
		AudioDeviceInfo input = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build();
		microphones(input);
		openMediaLink();
		JSONArray list = new JSONArray(host.microphones());
		assertEquals(1, list.length());
		// Each entry's id is the device id as a string and its label is the product name.
		assertEquals(Integer.toString(input.getId()), list.getJSONObject(0).getString("id"));
		assertEquals(input.getProductName().toString(), list.getJSONObject(0).getString("label"));
	}

	@Test
	public void stopEndsAnAudioCaptureAndShutdownEndsThemAll() {
		microphones(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build());
		audioSource();
		openMediaLink();
		long video = share();
		grantAudio();
		long audio = host.startAudio();
		until(() -> CaptureService.instance.captures.size() == 2);
		CaptureService service = CaptureService.instance;
		// Index 1 is the audio capture, because captures keeps the order in which they were added.
		CaptureService.Capture recording = service.captures.get(1);
		host.stop(audio);
		// The capture's thread releases its recorder after the loop, and a released AudioRecord
		// reports state 0, STATE_UNINITIALIZED.
		until(() -> service.captures.size() == 1 && recording.record.getState() == 0);

		// The microphone waits in the queue while the screen capture is still preparing.
		host.startMicrophone("");
		// RECORD_AUDIO is already granted, so no prompt is shown; the request waits because the
		// screen request is still active.
		until(() -> AppRuntimeService.instance.requests.size() == 1);
		host.preparationDone(video);
		// Once preparation is done, the queued microphone starts next to the video, making two
		// captures.
		until(() -> service.captures.size() == 2);
		// The runtime stopping ends every capture, so the service goes away and the projection is
		// stopped.
		host.runtimeStopped("tunnel closed");
		until(() -> CaptureService.instance == null);
		assertTrue(service.captures.isEmpty());
		assertTrue(token.stopped);
	}
}
