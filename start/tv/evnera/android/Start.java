package tv.evnera.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import tv.evnera.stub.ShadowBridge;

/**
 * Plays the host under Robolectric: launches the app as a person does and prints what they see.
 * The README's start command runs it; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	static final List<ActivityController<MainActivity>> activities = new ArrayList<>();

	@Test
	public void start() {
		MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		System.out.println("Screen: " + screen(activity));
		System.out.println("Notification prompt: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		answerNotifications(activity);
		until(() -> activity.isFinishing());
		System.out.println("Notification: " + notification());
		System.out.println("Browser opens: " + shadowOf(application()).getNextStartedActivity().getData());
		System.out.println("Runtime started with: " + ShadowBridge.arguments);
		finishAll();
	}

	static Application application() {
		return RuntimeEnvironment.getApplication();
	}

	/** Opens MainActivity with the intent, as the launcher or a link does. */
	static MainActivity launch(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activities.add(controller);
		return controller.get();
	}

	/** Grants the notification prompt, as a person taps Allow. */
	static void answerNotifications(MainActivity activity) {
		shadowOf(application()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		activity.onRequestPermissionsResult(MainActivity.NOTIFICATIONS,
				new String[] {Manifest.permission.POST_NOTIFICATIONS},
				new int[] {PackageManager.PERMISSION_GRANTED});
	}

	/**
	 * Idles the main looper and runs the services that the app starts, destroying those that
	 * stop themselves, until done holds; background threads get up to five seconds.
	 */
	static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(application()).getNextStartedService();
			if (intent != null) {
				run(intent);
				continue;
			}
			for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
				if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
					services.remove(entry.getKey()).destroy();
				}
			}
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	static void run(Intent intent) {
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = services.get(type);
			if (controller == null) {
				controller = Robolectric.buildService(type, intent).create();
				services.put(type, controller);
			}
			controller.withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts on the activity's screen, from top to bottom. */
	static String screen(Activity activity) {
		List<CharSequence> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return String.join(" | ", texts);
	}

	private static void collect(View view, List<CharSequence> texts) {
		if (view instanceof TextView) texts.add(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** The runtime notification's title, text and actions, or null when none shows. */
	static String notification() {
		Notification shown = shadowOf(application().getSystemService(NotificationManager.class)).getNotification(3);
		if (shown == null) return null;
		StringBuilder text = new StringBuilder();
		text.append(shown.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
				.append(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
		for (Notification.Action action : shown.actions) text.append(" | [").append(action.title).append("]");
		return text.toString();
	}

	/** Destroys what the host still runs, so the next run starts anew. */
	static void finishAll() {
		for (ActivityController<MainActivity> controller : activities) controller.pause().stop().destroy();
		activities.clear();
		for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
		services.clear();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowBridge.reset();
	}
}
