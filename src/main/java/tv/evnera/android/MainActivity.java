package tv.evnera.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MainActivity extends Activity {
	/**
	 * Request code for the notification prompt, checked in onRequestPermissionsResult to tell it
	 * apart from the service's audio permission code.
	 */
	static final int NOTIFICATIONS = 13;
	static final Handler main = AppRuntimeService.main;
	/**
	 * Latest instance to be created or started; onDestroy clears it only if it still points to
	 * itself, so a stale instance cannot wipe out a newer one.
	 */
	static MainActivity current;
	/**
	 * Service and request waiting for a permission or projection result; both are cleared before
	 * the result is handed over, so each result reaches the owner at most once.
	 */
	AppRuntimeService permissionOwner;
	AppRuntimeService.MediaRequest permissionRequest;
	/**
	 * Set by mediaStarted and kept in saved state; once true, mediaFinished closes the screen and
	 * back press cancels pending service work.
	 */
	boolean handledMedia;
	/**
	 * True while the notification prompt is open, so runtimeAvailable does nothing until the
	 * answer comes back.
	 */
	boolean notificationRequest;
	boolean visible;

	boolean mediaEntry() {
		return getIntent().getData() != null && "piik://media".equals(getIntent().getData().toString());
	}

	boolean wakeEntry() {
		return getIntent().getData() != null && "piik://app".equals(getIntent().getData().toString());
	}

	boolean canConfirmMedia() {
		return !wakeEntry() && (getIntent().getData() == null || mediaEntry());
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		current = this;
		if (state != null) {
			handledMedia = state.getBoolean("handledMedia");
			notificationRequest = state.getBoolean("notificationRequest");
			// Restored only if it is the same live service instance and its active request is
			// still waiting for a result; otherwise the pending result is dropped.
			PermissionBinding binding = PermissionBinding.restore(state);
			if (binding != null) {
				permissionOwner = binding.service;
				permissionRequest = binding.request;
			}
		}
		Uri data = getIntent().getData();
		// An unrecognised URI closes the activity before any content is set.
		if (data != null && !wakeEntry() && !mediaEntry()) {
			finish();
			return;
		}
		TextView waiting = new TextView(this);
		waiting.setPadding(24, 48, 24, 24);
		waiting.setText(mediaEntry() ? R.string.media_waiting : R.string.preparing);
		setContentView(WindowContent.wrap(getWindow(), waiting));
		// The prompt appears only on API 33 and above, on first creation and for a launch without
		// a URI.
		if (Build.VERSION.SDK_INT >= 33 && state == null && data == null
				&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			notificationRequest = true;
			requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS);
		}
	}

	// Keeps a pending permission request across activity recreation while the same service instance is alive.
	static final class PermissionBinding extends Binder {
		final AppRuntimeService service;
		final AppRuntimeService.MediaRequest request;
		PermissionBinding(AppRuntimeService service, AppRuntimeService.MediaRequest request) {
			this.service = service;
			this.request = request;
		}
		static PermissionBinding restore(Bundle state) {
			IBinder binder = state.getBinder("permissionOwner");
			if (!(binder instanceof PermissionBinding)) return null;
			PermissionBinding binding = (PermissionBinding) binder;
			return binding.service == AppRuntimeService.instance
					&& binding.service.active == binding.request && binding.request.awaitingResult
					? binding : null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		state.putBoolean("handledMedia", handledMedia);
		state.putBoolean("notificationRequest", notificationRequest);
		// The binder stores the live object reference, which restore accepts only after checking
		// it against the current service instance.
		state.putBinder("permissionOwner", permissionOwner != null && permissionRequest != null
				? new PermissionBinding(permissionOwner, permissionRequest) : null);
		super.onSaveInstanceState(state);
	}

	@Override
	protected void onStart() {
		super.onStart();
		current = this;
		visible = true;
		startForegroundService(new Intent(this, AppRuntimeService.class));
	}

	@Override
	protected void onStop() {
		visible = false;
		super.onStop();
	}

	void runtimeAvailable(AppRuntimeService service) {
		// Ignores calls on stale, hidden or closing instances and while the notification prompt is
		// open.
		if (current != this || !visible || isFinishing() || notificationRequest) return;
		if (service.failure != null) {
			showRuntimeFailure();
			return;
		}
		tv.evnera.bridge.Runtime runtime = AppRuntimeService.runtime();
		// Returns while no runtime exists, and the waiting text stays on screen.
		if (runtime == null) return;
		if (wakeEntry()) {
			finish();
			return;
		}
		// A media entry, or a plain launch while the service has active, preparing or queued
		// requests, keeps this screen open for the service to process them.
		if (mediaEntry() || (getIntent().getData() == null && (service.active != null
				|| service.preparing != null || !service.requests.isEmpty()))) {
			service.processRequests();
			return;
		}
		if (getIntent().getData() == null) {
			try {
				// Opens the runtime's entry URL in another app; if no activity can handle it, the
				// dialog closes this screen when the user taps OK.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(runtime.entryURL())));
			} catch (ActivityNotFoundException e) {
				new AlertDialog.Builder(this).setMessage(R.string.no_browser)
						.setPositiveButton(android.R.string.ok, (dialog, which) -> finish()).show();
				return;
			}
		}
		finish();
	}

	void mediaStarted() {
		handledMedia = true;
	}

	/**
	 * After media handled here, the screen closes; on a media entry with nothing handled, a
	 * message and a button to close are shown instead.
	 */
	void mediaFinished() {
		if (handledMedia) {
			finish();
			return;
		}
		if (!mediaEntry()) return;
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(24, 48, 24, 24);
		TextView message = new TextView(this);
		message.setText(R.string.no_pending_confirmation);
		layout.addView(message);
		Button back = new Button(this);
		back.setText(R.string.return_browser);
		back.setOnClickListener(clicked -> finish());
		layout.addView(back);
		setContentView(WindowContent.wrap(getWindow(), layout));
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(code, permissions, results);
		if (code == NOTIFICATIONS) {
			notificationRequest = false;
			// Starts the service again whether or not permission was granted, so it can continue
			// now that the prompt has closed.
			startForegroundService(new Intent(this, AppRuntimeService.class));
		} else if (code == AppRuntimeService.AUDIO_PERMISSION && permissionOwner != null) {
			AppRuntimeService owner = permissionOwner;
			AppRuntimeService.MediaRequest request = permissionRequest;
			permissionOwner = null;
			permissionRequest = null;
			owner.audioPermissionResult(request);
		}
	}

	@Override
	protected void onActivityResult(int code, int result, Intent data) {
		super.onActivityResult(code, result, data);
		// Handles the projection result only while an owner is recorded; the activity itself is
		// passed along with the result code and intent.
		if (code == AppRuntimeService.PROJECTION && permissionOwner != null) {
			AppRuntimeService owner = permissionOwner;
			AppRuntimeService.MediaRequest request = permissionRequest;
			permissionOwner = null;
			permissionRequest = null;
			owner.projectionResult(this, request, result, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Cancels service work only for media flows; a back press always closes the screen.
		if ((mediaEntry() || handledMedia) && AppRuntimeService.instance != null) {
			AppRuntimeService.instance.cancelPending();
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		if (current == this) current = null;
		super.onDestroy();
	}

	void showRuntimeFailure() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(24, 48, 24, 24);
		TextView message = new TextView(this);
		message.setText(R.string.runtime_failed);
		layout.addView(message);
		Button restart = new Button(this);
		restart.setText(R.string.restart_piik);
		// Stops the runtime service, then opens a new instance of this activity in place of the
		// current one.
		restart.setOnClickListener(clicked -> {
			AppRuntimeService.stop();
			finish();
			startActivity(new Intent(this, MainActivity.class));
		});
		layout.addView(restart);
		setContentView(WindowContent.wrap(getWindow(), layout));
	}
}
