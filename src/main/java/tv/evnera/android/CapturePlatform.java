/*
 * Receives platform callbacks from the bridge runtime and forwards capture callbacks to
 * AppRuntimeService and CaptureService on the main thread. Each call captures the runtime from
 * owner first, so handlers can discard callbacks from a stale runtime.
 */
package tv.evnera.android;

import android.content.Context;

import java.lang.ref.WeakReference;

import tv.evnera.bridge.Platform;
import tv.evnera.bridge.Runtime;

final class CapturePlatform implements Platform {

  final Context context;
  /**
   * Empty until AppRuntimeService sets it after start returns. Until then, callbacks pass a null
   * runtime, which enqueue and retire ignore.
   */
  volatile WeakReference<Runtime> owner = new WeakReference<>(null);

  CapturePlatform(Context context) {
    this.context = context.getApplicationContext();
  }

  @Override public String microphones() throws Exception {
    return MicrophoneDevices.list(context);
  }

  @Override public void startMicrophone(long identifier, String configuration) {
    Runtime expected = owner.get();
    MainActivity.main.post(
        () -> AppRuntimeService.enqueue(expected, identifier, "microphone", configuration));
  }

  @Override public void startVideo(long identifier, String configuration) {
    Runtime expected = owner.get();
    MainActivity.main.post(
        () -> AppRuntimeService.enqueue(expected, identifier, "video", configuration));
  }

  @Override public void startAudio(long identifier) {
    Runtime expected = owner.get();
    MainActivity.main.post(
        () -> AppRuntimeService.enqueue(expected, identifier, "audio", ""));
  }

  @Override public void control(long identifier, String command, long value, long changedAt) {
    // Runs on the calling thread rather than being posted, and narrows the value to int.
    CaptureService.control(owner.get(), identifier, command, (int) value, changedAt);
  }

  @Override public void stop(long identifier) {
    Runtime expected = owner.get();
    MainActivity.main.post(() -> {
      // The request is removed from the consent queue before the capture itself is stopped.
      AppRuntimeService.retire(expected, identifier);
      CaptureService.stopCapture(expected, identifier);
    });
  }

  @Override public void preparationDone(long identifier) {
    Runtime expected = owner.get();
    MainActivity.main.post(
        () -> AppRuntimeService.preparationDone(expected, identifier));
  }

  @Override public void siteAccessChanged() {
  }

  @Override public void runtimeStopped(String reason) {
    Runtime expected = owner.get();
    MainActivity.main.post(
        () -> AppRuntimeService.runtimeStopped(expected, reason));
  }
}
