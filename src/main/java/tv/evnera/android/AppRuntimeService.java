/*
 * Runs the bridge runtime inside a foreground service and queues media capture requests that need
 * user consent, one at a time. Startup runs on the work executor and posts its outcome back to the
 * main thread, which updates the notification and the visible activity. CapturePlatform posts
 * capture callbacks to the main handler, where enqueue adds MediaRequest entries to requests.
 * processRequests hands one to MainActivity as active; projectionResult or audioPermissionResult
 * continues it, and prepared, failed, retire or complete release it. The static entry points
 * compare the given runtime with the current one, so callbacks from a stopped runtime are ignored.
 */
package tv.evnera.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.evnera.bridge.Bridge;
import tv.evnera.bridge.Runtime;

public final class AppRuntimeService extends Service {

  static final int PROJECTION = 10;
  static final int AUDIO_PERMISSION = 12;

  /**
   * Set in onCreate and cleared in onDestroy only while it is still this service; static entry
   * points return early when it is null.
   */
  static volatile AppRuntimeService instance;

  static final Handler main = new Handler(Looper.getMainLooper());

  /**
   * Single worker for startup and for the close in onDestroy, so a close queued during startup
   * runs after it.
   */
  final ExecutorService work = Executors.newSingleThreadExecutor();
  /**
   * Pending requests in arrival order. active is the one handed to the activity; preparing is a
   * video request whose capture is still preparing and holds the queue.
   */
  final ArrayDeque<MediaRequest> requests = new ArrayDeque<>();
  Runtime runtime;
  CompletableFuture<Runtime> startup;
  /**
   * Set by a failed foreground start, a failed startup or runtimeStopped; while set,
   * onStartCommand starts no new runtime.
   */
  Throwable failure;
  MediaRequest active;
  MediaRequest preparing;

  static Runtime runtime() {
    return instance == null ? null : instance.runtime;
  }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
  }

  /**
   * Every path returns START_NOT_STICKY. A repeated start with a startup in progress does nothing,
   * since its completion notifies the activity.
   */
  @Override public int onStartCommand(Intent intent, int flags, int identifier) {
    if (intent != null && "stop".equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      foreground();
    } catch (RuntimeException error) {
      failure = error;
      notifyActivity();
      stopSelf();
      return START_NOT_STICKY;
    }
    if (runtime == null && failure == null) {
      if (startup == null) startRuntime();
    } else {
      notifyActivity();
    }
    return START_NOT_STICKY;
  }

  void foreground() {
    int type = Build.VERSION.SDK_INT >= 34
        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
    // Id 3 is shared with refreshNotification, so an update replaces this notification. The type
    // is 0 below API 34.
    startForeground(3, notification(), type);
  }

  void refreshNotification() {
    getSystemService(NotificationManager.class).notify(3, notification());
  }

  Notification notification() {
    NotificationManager manager = getSystemService(NotificationManager.class);
    // Creating the channel on every call repeats the same id and values, so calls after the first
    // change nothing.
    NotificationChannel channel = new NotificationChannel("piik-runtime",
        getString(R.string.runtime_channel), NotificationManager.IMPORTANCE_LOW);
    manager.createNotificationChannel(channel);
    // Distinct request codes 20 and 21 keep the open and stop PendingIntents from replacing each
    // other.
    PendingIntent open = PendingIntent.getActivity(this, 20,
        new Intent(this, MainActivity.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent stop = PendingIntent.getService(this, 21,
        new Intent(this, AppRuntimeService.class).setAction("stop"),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Failure takes precedence over a running runtime; with neither set, the notification shows
    // the preparing state.
    int title = failure != null ? R.string.runtime_failed
        : runtime != null ? R.string.runtime_title : R.string.preparing;
    int body = failure != null ? R.string.runtime_restart
        : runtime != null ? R.string.runtime_body : R.string.runtime_channel;
    return new Notification.Builder(this, "piik-runtime")
        .setSmallIcon(android.R.drawable.ic_menu_share)
        .setContentTitle(getString(title))
        .setContentText(getString(body))
        .setContentIntent(open)
        .setOngoing(true)
        .addAction(
            new Notification.Action.Builder(null, getString(R.string.runtime_open), open).build())
        .addAction(
            new Notification.Action.Builder(null, getString(R.string.runtime_stop), stop).build())
        .build();
  }

  void startRuntime() {
    CompletableFuture<Runtime> future = CompletableFuture.supplyAsync(() -> {
      // Checked exceptions are wrapped in CompletionException so the future completes
      // exceptionally.
      try {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        LinkProperties links = manager.getLinkProperties(network);
        // First non-loopback IPv4 address of the active network, or empty.
        String address = null;
        if (links != null) {
          for (LinkAddress link : links.getLinkAddresses()) {
            InetAddress value = link.getAddress();
            if (value instanceof Inet4Address && !value.isLoopbackAddress()) {
              address = value.getHostAddress();
              break;
            }
          }
        }
        // With no active network, links can be null and the address ends up empty.
        if (address == null) address = "";
        CapturePlatform platform = new CapturePlatform(getApplicationContext());
        Runtime value = Bridge.start(platform, address,
            EncoderCatalog.capabilities(),
            getFilesDir().getAbsolutePath(), getCacheDir().getAbsolutePath(),
            new File(getApplicationInfo().nativeLibraryDir,
                "libcloudflared.so").getAbsolutePath(), "piik://media");
        // owner is set only after start returns, so callbacks during start carry a null runtime
        // and enqueue drops them.
        platform.owner = new WeakReference<>(value);
        return value;
      } catch (Exception error) {
        throw new CompletionException(error);
      }
    }, work);
    startup = future;
    future.whenComplete((value, error) -> main.post(() -> {
      // Skips the result if this service was destroyed or a newer startup replaced this future.
      // Exactly one of value and error is non-null.
      if (instance != this || startup != future) return;
      startup = null;
      runtime = value;
      failure = error;
      refreshNotification();
      notifyActivity();
    }));
  }

  void notifyActivity() {
    MainActivity activity = MainActivity.current;
    if (activity != null && activity.visible) activity.runtimeAvailable(this);
  }

  /**
   * Drops the call if the service is gone, the runtime is stale or the capture is no longer
   * current. A video the running capture can replace, or system audio with RECORD_AUDIO already
   * granted, starts without the queue; microphone requests are always queued.
   */
  static void enqueue(Runtime owner, long id, String type, String configuration) {
    AppRuntimeService service = instance;
    if (service == null || owner == null || owner != service.runtime || !owner.captureCurrent(id)) return;
    if (type.equals("video") && CaptureService.replaceVideo(owner, id, configuration)) return;
    if (type.equals("audio") && service.checkSelfPermission(
        android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      CaptureService.startAudio(owner, id);
      return;
    }
    service.requests.add(new MediaRequest(owner, id, type, configuration));
    service.processRequests();
  }

  /**
   * Only one request is active at a time. Stale requests are purged first. The method waits while
   * the activity is hidden, busy with a notification request or unable to confirm, and is called
   * again from complete, preparationDone and retire.
   */
  void processRequests() {
    if (active != null) return;
    requests.removeIf(value -> !value.current());
    MainActivity activity = MainActivity.current;
    if (activity == null || !activity.visible || activity.notificationRequest) return;
    if (!activity.canConfirmMedia()) return;
    // A video still preparing holds the queue and keeps the activity in its media state until
    // preparationDone.
    MediaRequest request = preparing == null ? requests.poll() : null;
    if (request == null) {
      // Only when the queue is empty and no video is preparing is the activity taken out of its
      // media state.
      if (preparing == null) activity.mediaFinished();
      return;
    }
    active = request;
    activity.mediaStarted();
    // The activity routes its consent and permission results back through these to
    // projectionResult and audioPermissionResult.
    activity.permissionOwner = this;
    activity.permissionRequest = request;
    if (request.kind.equals("video")) {
      preparing = request;
      try {
        MediaProjectionManager manager =
            activity.getSystemService(MediaProjectionManager.class);
        Intent consent = Build.VERSION.SDK_INT >= 34
            ? manager.createScreenCaptureIntent(
                MediaProjectionConfig.createConfigForDefaultDisplay())
            : manager.createScreenCaptureIntent();
        // Set before launching so that failed, retire and cancelPending leave the request to the
        // result callback instead of completing it.
        request.awaitingResult = true;
        activity.startActivityForResult(consent, PROJECTION);
      } catch (RuntimeException denied) {
        Log.w("PiikRuntime", "projection consent failed", denied);
        complete(request, false);
      }
      return;
    }
    if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      request.awaitingResult = true;
      activity.requestPermissions(
          new String[] { android.Manifest.permission.RECORD_AUDIO },
          AUDIO_PERMISSION);
      return;
    }
    // Permission is already held, so the request continues at once without a dialog.
    audioPermissionResult(request);
  }

  void projectionResult(MainActivity activity, MediaRequest request, int result, Intent data) {
    // Results are ignored unless they belong to the active video request.
    if (instance != this || request == null || active != request || !request.kind.equals("video")) return;
    request.awaitingResult = false;
    // A cancel tells the runtime, then falls through to complete, which also ends the capture.
    if (result == Activity.RESULT_CANCELED && request.current())
      request.owner.captureCanceled(request.id);
    if (result == Activity.RESULT_OK && data != null && request.current()) {
      Intent intent = new Intent(this, CaptureService.class)
          .putExtra("result", result).putExtra("data", data)
          .putExtra("id", request.id)
          .putExtra("config", request.configuration);
      Bundle extras = new Bundle();
      // The runtime travels to CaptureService in a binder wrapper inside the extras. On success
      // the request stays active until prepared or failed is posted.
      extras.putBinder("owner", new CaptureService.ProjectionOwner(request.owner));
      intent.putExtras(extras);
      try {
        activity.startForegroundService(intent);
      } catch (RuntimeException error) {
        complete(request, false);
      }
    } else {
      complete(request, false);
    }
  }

  void audioPermissionResult(MediaRequest request) {
    if (instance != this || request == null || active != request || request.kind.equals("video")) return;
    request.awaitingResult = false;
    // Permission is re-checked on the service, so a denied dialog completes the request as failed.
    if (!request.current() || checkSelfPermission(
        android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      complete(request, false);
      return;
    }
    if (request.kind.equals("microphone")) {
      CaptureService.startMicrophone(request.owner, request.id,
          request.configuration);
    } else {
      CaptureService.startAudio(request.owner, request.id);
    }
  }

  /**
   * Completes with prepared true, which skips captureEnded and keeps preparing set, so the queue
   * stays held until preparationDone.
   */
  static void prepared(Runtime owner, long id) {
    main.post(() -> {
      if (instance != null && instance.active != null
          && instance.active.owner == owner && instance.active.id == id) {
        instance.complete(instance.active, true);
      }
    });
  }

  static void preparationDone(Runtime owner, long id) {
    AppRuntimeService service = instance;
    if (service == null || service.preparing == null
        || service.preparing.owner != owner || service.preparing.id != id) return;
    service.preparing = null;
    service.processRequests();
  }

  /**
   * While a consent or permission result is pending, the failure is ignored and the result
   * callback completes the request.
   */
  static void failed(Runtime owner, long id) {
    main.post(() -> {
      if (instance != null && instance.active != null
          && instance.active.owner == owner && instance.active.id == id
          && !instance.active.awaitingResult) instance.complete(instance.active, false);
    });
  }

  static void retire(Runtime owner, long id) {
    AppRuntimeService service = instance;
    if (service == null || owner != service.runtime) return;
    // Queued and preparing entries for this id are dropped first, so processRequests cannot hand
    // them out again.
    service.requests.removeIf(value -> value.owner == owner && value.id == id);
    if (service.preparing != null && service.preparing.owner == owner && service.preparing.id == id)
      service.preparing = null;
    if (service.active != null && service.active.owner == owner && service.active.id == id) {
      // complete already calls processRequests, so the method returns here.
      if (!service.active.awaitingResult) service.complete(service.active, false);
      return;
    }
    service.processRequests();
  }

  void cancelPending() {
    // Every queued and preparing capture is reported ended before its entry is discarded.
    for (MediaRequest value : requests) value.owner.captureEnded(value.id);
    requests.clear();
    if (preparing != null) {
      preparing.owner.captureEnded(preparing.id);
      preparing = null;
    }
    if (active != null && !active.awaitingResult) complete(active, false);
  }

  /**
   * A request that is not active is ignored, so a second completion does nothing. An unprepared
   * finish clears preparing and reports the capture ended.
   */
  void complete(MediaRequest request, boolean prepared) {
    if (active != request) return;
    active = null;
    if (!prepared && preparing == request) preparing = null;
    MainActivity activity = MainActivity.current;
    if (activity != null && activity.permissionRequest == request) {
      activity.permissionOwner = null;
      activity.permissionRequest = null;
    }
    if (!prepared) request.owner.captureEnded(request.id);
    processRequests();
  }

  /**
   * Clears all request state without captureEnded because the owning runtime is gone; the reason
   * becomes the failure text.
   */
  static void runtimeStopped(Runtime owner, String reason) {
    AppRuntimeService service = instance;
    if (service == null || service.runtime != owner) return;
    service.failure = new IllegalStateException(reason);
    service.runtime = null;
    service.requests.clear();
    service.active = null;
    service.preparing = null;
    service.refreshNotification();
    CaptureService.shutdown();
    service.notifyActivity();
  }

  static void stop() {
    if (instance != null) instance.stopSelf();
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public void onDestroy() {
    // Only the registered instance clears the static reference and shuts down capture.
    if (instance == this) {
      instance = null;
      CaptureService.shutdown();
    }
    CompletableFuture<Runtime> pending = startup;
    startup = null;
    Runtime value = runtime;
    runtime = null;
    requests.clear();
    active = null;
    preparing = null;
    // Close the runtime off the main thread, waiting for a startup still in progress.
    work.execute(() -> {
      Runtime current = value;
      if (pending != null) {
        try {
          current = pending.join();
        } catch (CompletionException ignored) {
        }
      }
      if (current != null) {
        try {
          current.close();
        } catch (Exception error) {
          Log.w("PiikRuntime", "runtime shutdown failed", error);
        }
      }
    });
    // Already queued work still runs after shutdown; later submissions are rejected.
    work.shutdown();
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  static final class MediaRequest {

    final Runtime owner;
    final long id;
    /**
     * One of "video", "audio" or "microphone", which selects the consent path.
     */
    final String kind;
    final String configuration;
    /**
     * True while a consent or permission dialog for this request is open.
     */
    boolean awaitingResult;

    MediaRequest(Runtime owner, long id, String kind, String configuration) {
      this.owner = owner;
      this.id = id;
      this.kind = kind;
      this.configuration = configuration;
    }

    boolean current() {
      // False once the runtime is replaced or the runtime no longer treats this capture id as
      // current.
      return owner == AppRuntimeService.runtime() && owner.captureCurrent(id);
    }
  }
}
