/*
 * Checks how MainActivity starts and leaves: a launcher start brings up the runtime and then opens
 * the browser at the local address, the app link only waits for the runtime, other links close at
 * once, and a failed or stopped runtime shows a restart screen and notification. Tests launch
 * through Start and poll with until; ShadowBridge.arguments shows what the runtime was started
 * with, and ShadowBridge.host() plays the runtime's side. link and button are also used by the
 * capture tests.
 */
package tv.evnera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.evnera.android.Start.application;
import static tv.evnera.android.Start.launch;
import static tv.evnera.android.Start.notification;
import static tv.evnera.android.Start.screen;
import static tv.evnera.android.Start.until;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodecList;

import tv.evnera.stub.ShadowBridge;
import tv.evnera.stub.ShadowRuntime;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * The intent a home screen launcher sends.
	 */
	static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	@After
	public void finish() {
		Start.finishAll();
	}

	static Intent link(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	/**
	 * Depth-first search that returns the first Button in the view tree, or null when there is
	 * none.
	 */
	static Button button(View view) {
		if (view instanceof Button) return (Button) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void plainLaunchStartsTheRuntimeAndOpensTheBrowser() throws Exception {
		ConnectivityManager connectivity = application().getSystemService(ConnectivityManager.class);
		LinkProperties links = new LinkProperties();
		// Loopback, an IPv6 address and two IPv4 addresses; of these, the runtime is given
		// 192.0.2.7.
		links.addLinkAddress(new LinkAddress("127.0.0.1/8"));
		links.addLinkAddress(new LinkAddress("2001:db8::5/64"));
		links.addLinkAddress(new LinkAddress("192.0.2.7/24"));
		links.addLinkAddress(new LinkAddress("198.51.100.9/24"));
		shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), links);
		// One AVC encoder of up to 1920×1080 offering the High profile, so the catalog lists
		// exactly one entry, and AVCProfileHigh shows as 8 in its profiles.
		MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
		high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
						.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
						.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {high}).build())
				.build());
		// Granted up front so that no notification prompt holds back the browser.
		shadowOf(application()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

		MainActivity activity = launch(LAUNCHER);
		assertEquals("Preparing Piik…", screen(activity));
		until(activity::isFinishing);

		// The browser is opened at the local address.
		assertEquals("http://localhost:7433/", shadowOf(application()).getNextStartedActivity().getDataString());
		// Reads as the title, the text and then the action labels in brackets, joined by " | ".
		assertEquals("Piik is running | The browser can reach Piik. | [Open] | [Stop]", notification());
		// In order: the address, the encoder catalog (JSONObject writes "/" as "\/"), the files
		// and cache directories, the cloudflared library in the native library directory, and the
		// link that was launched.
		assertEquals(Arrays.asList("192.0.2.7",
				"[{\"format\":\"video\\/avc\",\"codec\":\"c2.avc.encoder\",\"profiles\":[8],\"width\":1920,\"height\":1080}]",
				application().getFilesDir().getAbsolutePath(), application().getCacheDir().getAbsolutePath(),
				new File(application().getApplicationInfo().nativeLibraryDir, "libcloudflared.so").getAbsolutePath(),
				"piik://media"), ShadowBridge.arguments);
	}

	@Test
	public void withoutAddressOrBrowserTheDialogClosesTheApp() {
		shadowOf(application()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// Starting an activity that nothing resolves now fails, so no browser is found.
		shadowOf(application()).checkActivities(true);
		MainActivity activity = launch(LAUNCHER);
		until(() -> ShadowAlertDialog.getLatestDialog() != null);
		// With no link properties set, the address argument is empty.
		assertEquals("", ShadowBridge.arguments.get(0));

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("No browser is installed to open Piik.", shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screensSitInsideTheSystemBars() {
		MainActivity activity = launch(LAUNCHER);
		// The first child of the content view is the frame from WindowContent.wrap.
		View frame = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		frame.dispatchApplyWindowInsets(new WindowInsets.Builder()
				.setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 40, 0, 0))
				.setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0))
				.setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 20)).build());
		// systemBars covers the status and navigation bars, and together with the cutout this
		// gives left 30, top 40, right 0 and bottom 20.
		assertEquals(Arrays.asList(30, 40, 0, 20), Arrays.asList(frame.getPaddingLeft(), frame.getPaddingTop(),
				frame.getPaddingRight(), frame.getPaddingBottom()));
	}

	@Test
	public void notificationPromptHoldsTheBrowserUntilAnswered() {
		MainActivity activity = launch(LAUNCHER);
		assertEquals(Manifest.permission.POST_NOTIFICATIONS,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Takes any already started activity off the queue, so the null check below covers only
		// later starts.
		shadowOf(application()).getNextStartedActivity();
		until(() -> AppRuntimeService.runtime() != null);
		// The runtime is up, but the browser stays closed and the activity stays open while the
		// prompt is unanswered.
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(application()).getNextStartedActivity());

		Start.answerNotifications(activity);
		until(activity::isFinishing);
		assertEquals("http://localhost:7433/", shadowOf(application()).getNextStartedActivity().getDataString());
	}

	@Test
	public void appLinkClosesOnceTheRuntimeIsUp() {
		MainActivity activity = launch(link("piik://app"));
		// The app link asks for no notification permission and opens no browser.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		until(activity::isFinishing);
		assertNotNull(AppRuntimeService.runtime());
		assertNull(shadowOf(application()).getNextStartedActivity());
	}

	@Test
	public void otherLinkClosesAtOnce() {
		// Built by hand and only created: the activity finishes inside onCreate, before any
		// service starts.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, link("piik://elsewhere")).create().get();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(application()).getNextStartedService());
		activity.onDestroy();
	}

	@Test
	public void failedStartOffersRestart() {
		// Makes the runtime's start fail with this message.
		ShadowBridge.failure = new Exception("no tunnel");
		shadowOf(application()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		MainActivity activity = launch(LAUNCHER);
		until(() -> AppRuntimeService.instance.failure != null);
		assertEquals("Piik could not start. | Open Piik to restart it. | [Open] | [Stop]", notification());
		assertEquals("Piik could not start. | Restart Piik", screen(activity));

		// The restart button starts MainActivity again and finishes this one, and the runtime
		// service then goes away.
		button(activity.getWindow().getDecorView()).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(application()).getNextStartedActivity().getComponent().getClassName());
		until(() -> AppRuntimeService.instance == null);
	}

	@Test
	public void runtimeStopDropsRequestsAndShowsTheFailure() {
		MainActivity activity = launch(link("piik://media"));
		until(() -> AppRuntimeService.runtime() != null);
		ShadowRuntime host = ShadowBridge.host();
		// The configurations are never parsed here, because no consent is ever answered.
		host.startVideo("{}");
		host.startVideo("{}");
		until(() -> AppRuntimeService.instance.requests.size() == 1);

		host.runtimeStopped("tunnel closed");
		until(() -> AppRuntimeService.runtime() == null);
		AppRuntimeService service = AppRuntimeService.instance;
		// The stop message becomes the failure, pending requests are dropped and nothing stays
		// active.
		assertEquals("tunnel closed", service.failure.getMessage());
		assertTrue(service.requests.isEmpty());
		assertNull(service.active);
		assertEquals("Piik could not start. | Restart Piik", screen(activity));
		assertEquals("Piik could not start. | Open Piik to restart it. | [Open] | [Stop]", notification());
	}

	@Test
	public void notificationStopClosesTheRuntimeOffTheMainThread() throws Exception {
		MainActivity activity = launch(link("piik://app"));
		until(activity::isFinishing);
		ShadowRuntime host = ShadowBridge.host();

		// Id 3 is the runtime notification, and actions[1] is Stop, the second label in "[Open] |
		// [Stop]".
		Notification shown = shadowOf(application().getSystemService(android.app.NotificationManager.class)).getNotification(3);
		shown.actions[1].actionIntent.send();
		until(() -> host.closedOn != null);
		assertNull(AppRuntimeService.instance);
		// closedOn is the thread that closed the runtime, and it is not the main thread.
		assertNotEquals(Looper.getMainLooper().getThread(), host.closedOn);
		assertNull(notification());
	}
}
