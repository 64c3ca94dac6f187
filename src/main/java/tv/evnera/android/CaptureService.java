package tv.evnera.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.evnera.bridge.Runtime;

/**
 * Foreground service that runs the captures: the screen through a MediaProjection and a video
 * encoder, the device's audio on that projection, and a microphone. Capture state is only touched
 * on the main thread; each capture hands its data to its runtime from a thread of its own.
 * Audio is 48 kHz, 16-bit little-endian PCM, two channels interleaved.
 */
public final class CaptureService extends Service {

  static volatile CaptureService instance;

  /** Read by control from any thread. */
  final List<Capture> captures = new CopyOnWriteArrayList<>();
  MediaProjection projection;
  Runtime projectionOwner;
  VirtualDisplay display;
  int types;

  /** Carries the runtime in a start intent's extras. */
  static final class ProjectionOwner extends Binder {
    final Runtime owner;

    ProjectionOwner(Runtime owner) {
      this.owner = owner;
    }
  }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
  }

  /**
   * Starts the screen capture of a granted consent, or a microphone when the intent names one. A
   * failure to start fails the request and releases what was taken.
   */
  @Override public int onStartCommand(Intent intent, int flags, int identifier) {
    Runtime owner = ((ProjectionOwner) intent.getExtras().getBinder("owner")).owner;
    long id = intent.getLongExtra("id", 0);
    boolean microphone = intent.hasExtra("microphone");
    try {
      types |= microphone ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
          : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
      startForeground(4, notification(), types);
      if (microphone) {
        record(owner, id, new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.MIC),
            MicrophoneDevices.selected(this, intent.getStringExtra("microphone")), false);
      } else {
        startProjection(owner, id, intent);
      }
    } catch (Exception error) {
      Log.w("PiikRuntime", "capture failed to start", error);
      AppRuntimeService.failed(owner, id);
      stopIfIdle();
    }
    return START_NOT_STICKY;
  }

  Notification notification() {
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel("piik-capture",
        getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
    return new Notification.Builder(this, "piik-capture")
        .setSmallIcon(R.drawable.piik)
        .setContentTitle(getString(R.string.notification_title))
        .setContentText(getString(R.string.notification_body))
        .setOngoing(true)
        .build();
  }

  void startProjection(Runtime owner, long id, Intent intent) throws Exception {
    MediaProjection value = getSystemService(MediaProjectionManager.class).getMediaProjection(
        intent.getIntExtra("result", 0), intent.getParcelableExtra("data"));
    if (value == null) throw new IllegalStateException("no media projection");
    projection = value;
    projectionOwner = owner;
    // API 34 wants a callback before createVirtualDisplay. When the system ends the projection,
    // each capture on it ends.
    value.registerCallback(new MediaProjection.Callback() {
      @Override public void onStop() {
        if (projection != value) return;
        projection = null;
        for (Capture capture : captures) {
          if (capture.projected) lost(capture);
        }
      }
    }, AppRuntimeService.main);
    startVideo(owner, id, intent.getStringExtra("config"));
  }

  /**
   * The configuration is a JSON object with "format" (the MIME type), "width", "height",
   * "bitrate", "framerate" and optionally "profile", which videoReady reports back.
   */
  void startVideo(Runtime owner, long id, String configuration) throws Exception {
    JSONObject config = new JSONObject(configuration);
    String format = config.getString("format");
    int width = config.getInt("width");
    int height = config.getInt("height");
    String profile = config.optString("profile");
    MediaFormat media = MediaFormat.createVideoFormat(format, width, height);
    media.setInteger(MediaFormat.KEY_COLOR_FORMAT,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    media.setInteger(MediaFormat.KEY_BIT_RATE, config.getInt("bitrate"));
    media.setInteger(MediaFormat.KEY_FRAME_RATE, config.getInt("framerate"));
    media.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
    if (!profile.isEmpty()) media.setInteger(MediaFormat.KEY_PROFILE, Integer.parseInt(profile));
    Capture capture = new Capture(owner, id, true);
    capture.encoder = MediaCodec.createEncoderByType(format);
    try {
      capture.encoder.configure(media, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      capture.surface = capture.encoder.createInputSurface();
      capture.encoder.start();
      int density = getResources().getDisplayMetrics().densityDpi;
      // A replaced capture keeps the display, so it needs no new consent.
      if (display == null) {
        display = projection.createVirtualDisplay("piik", width, height, density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, capture.surface, null, null);
      } else {
        display.resize(width, height, density);
        display.setSurface(capture.surface);
      }
    } catch (Exception error) {
      capture.release();
      throw error;
    }
    captures.add(capture);
    capture.start(() -> {
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      while (capture.running) {
        int index = capture.encoder.dequeueOutputBuffer(info, 10000);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          if (!owner.videoReady(id, format, width, height, profile)) {
            throw new IllegalStateException("the runtime refused the video");
          }
          AppRuntimeService.prepared(owner, id);
        } else if (index >= 0) {
          ByteBuffer buffer = capture.encoder.getOutputBuffer(index);
          byte[] bytes = new byte[info.size];
          buffer.position(info.offset);
          buffer.get(bytes);
          capture.encoder.releaseOutputBuffer(index, false);
          owner.video(id, bytes, width, height,
              (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
        }
      }
    });
  }

  /** Starts recording and hands the frames on until the capture stops. */
  void record(Runtime owner, long id, AudioRecord.Builder builder, AudioDeviceInfo device,
      boolean projected) {
    Capture capture = new Capture(owner, id, projected);
    capture.record = builder.setAudioFormat(new AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(48000)
            .setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build())
        .build();
    try {
      if (device != null) capture.record.setPreferredDevice(device);
      capture.record.startRecording();
    } catch (RuntimeException error) {
      capture.release();
      throw error;
    }
    captures.add(capture);
    owner.audioReady(id);
    AppRuntimeService.prepared(owner, id);
    capture.start(() -> {
      // 20 ms of audio.
      byte[] buffer = new byte[3840];
      while (capture.running) {
        int count = capture.record.read(buffer, 0, buffer.length);
        if (count < 0) throw new IllegalStateException("audio read failed: " + count);
        if (count > 0) owner.audio(id, Arrays.copyOf(buffer, count));
      }
    });
  }

  /**
   * Ends a capture that its runtime did not stop: a request still waiting fails, and the owner
   * hears captureEnded.
   */
  void lost(Capture capture) {
    if (!captures.contains(capture)) return;
    end(capture);
    AppRuntimeService.failed(capture.owner, capture.id);
    capture.owner.captureEnded(capture.id);
    stopIfIdle();
  }

  /** Its thread then stops and releases what the capture took. */
  void end(Capture capture) {
    captures.remove(capture);
    capture.running = false;
  }

  void endAll() {
    for (Capture capture : captures) end(capture);
    stopIfIdle();
  }

  /**
   * Releases the display once no video runs and the projection once no capture uses it, and stops
   * the service when nothing runs.
   */
  void stopIfIdle() {
    boolean video = false;
    boolean projected = false;
    for (Capture capture : captures) {
      video |= capture.encoder != null;
      projected |= capture.projected;
    }
    if (!video && display != null) {
      display.release();
      display = null;
    }
    if (!projected && projection != null) {
      MediaProjection value = projection;
      projection = null;
      value.stop();
    }
    if (!projected) projectionOwner = null;
    if (captures.isEmpty()) {
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
    }
  }

  /** While a projection of that owner runs, moves the video capture to the new id. */
  static boolean replaceVideo(Runtime owner, long id, String configuration) {
    CaptureService service = instance;
    if (service == null || service.projection == null || service.projectionOwner != owner) {
      return false;
    }
    for (Capture capture : service.captures) {
      if (capture.encoder != null) service.end(capture);
    }
    try {
      service.startVideo(owner, id, configuration);
    } catch (Exception error) {
      Log.w("PiikRuntime", "video replacement failed", error);
      owner.captureEnded(id);
      service.stopIfIdle();
    }
    return true;
  }

  /** Records what the device plays, on the running projection of that owner. */
  static void startAudio(Runtime owner, long id) {
    CaptureService service = instance;
    try {
      if (service == null || service.projection == null || service.projectionOwner != owner) {
        throw new IllegalStateException("no media projection is running");
      }
      AudioPlaybackCaptureConfiguration config =
          new AudioPlaybackCaptureConfiguration.Builder(service.projection)
              .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
              .addMatchingUsage(AudioAttributes.USAGE_GAME)
              .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build();
      service.record(owner, id, new AudioRecord.Builder().setAudioPlaybackCaptureConfig(config),
          null, true);
    } catch (RuntimeException error) {
      Log.w("PiikRuntime", "audio capture failed to start", error);
      AppRuntimeService.failed(owner, id);
    }
  }

  /** Starts the service for a microphone; an empty configuration is the default input. */
  static void startMicrophone(Runtime owner, long id, String configuration) {
    Context context = AppRuntimeService.instance;
    Bundle extras = new Bundle();
    extras.putBinder("owner", new ProjectionOwner(owner));
    context.startForegroundService(new Intent(context, CaptureService.class)
        .putExtra("id", id).putExtra("microphone", configuration).putExtras(extras));
  }

  /**
   * Safe to call from any thread. "bitrate" is ignored when a newer changedAt was applied.
   */
  static void control(Runtime owner, long id, String command, int value, long changedAt) {
    CaptureService service = instance;
    if (service == null || owner == null) return;
    for (Capture capture : service.captures) {
      if (capture.owner != owner || capture.id != id || capture.encoder == null) continue;
      Bundle parameters = new Bundle();
      synchronized (capture) {
        if (!capture.running) return;
        if (command.equals("bitrate")) {
          if (changedAt < capture.changedAt) return;
          capture.changedAt = changedAt;
          parameters.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, value);
        } else if (command.equals("keyframe")) {
          parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        } else {
          return;
        }
        capture.encoder.setParameters(parameters);
      }
    }
  }

  static void stopCapture(Runtime owner, long id) {
    CaptureService service = instance;
    if (service == null) return;
    for (Capture capture : service.captures) {
      if (capture.owner == owner && capture.id == id) service.end(capture);
    }
    service.stopIfIdle();
  }

  static void shutdown() {
    CaptureService service = instance;
    if (service != null) service.endAll();
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public void onDestroy() {
    if (instance == this) instance = null;
    endAll();
    super.onDestroy();
  }

  /** One running capture: video with an encoder, or audio with a recorder. */
  static final class Capture {

    final Runtime owner;
    final long id;
    /** True when the capture runs on the projection. */
    final boolean projected;
    MediaCodec encoder;
    Surface surface;
    AudioRecord record;
    volatile boolean running = true;
    /** The changedAt of the last bit rate applied. */
    long changedAt = Long.MIN_VALUE;

    Capture(Runtime owner, long id, boolean projected) {
      this.owner = owner;
      this.id = id;
      this.projected = projected;
    }

    /**
     * Runs the loop on its own thread, then releases what the capture took. A loop that fails
     * ends the capture on the main thread.
     */
    void start(Runnable loop) {
      new Thread(() -> {
        try {
          loop.run();
        } catch (RuntimeException error) {
          Log.w("PiikRuntime", "capture failed", error);
          AppRuntimeService.main.post(() -> {
            if (instance != null) instance.lost(this);
          });
        } finally {
          release();
        }
      }, "PiikCapture").start();
    }

    synchronized void release() {
      running = false;
      if (encoder != null) encoder.release();
      if (surface != null) surface.release();
      if (record != null) record.release();
    }
  }
}
