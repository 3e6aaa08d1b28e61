/*
 * Paces rendering and measures frame times, reporting the results as an on-screen summary, CSV
 * rows and a JSON snapshot. The constructor resolves a Profile from the launch options, then
 * stored preferences, then a platform default, and apply() enforces it: on Android and iOS a
 * daemon thread requests frames at the profile rate, while on desktop the backend's VSync and
 * foreground FPS cap are used. Callers take begin()'s timestamp before each frame and hand it to
 * end() afterwards; end() feeds FrameStats after a warmup, rebuilds the summary at most once a
 * second and appends CSV rows while recording. Every apply() starts a new numbered measurement
 * segment with cleared stats, and pause/resume/dispose stop and restart the timer.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import pl.elnevex.migration.core.FrameStats;

public final class Performance implements Disposable {
  public enum Profile {
    DESKTOP(60, false, "Desktop 60 FPS"),
    MOBILE_30(30, true, "Mobilny oszczędny 30 FPS"),
    MOBILE_60(60, false, "Mobilny płynny 60 FPS");

    public final int fps;
    public final boolean economy;
    public final String label;

    Profile(int fps, boolean economy, String label) {
      this.fps = fps;
      this.economy = economy;
      this.label = label;
    }
  }

  /**
   * Called from end() once per summary interval, just before the summary text is rebuilt.
   */
  public interface Telemetry { void sample(ClientOptions options); }

  private final ClientOptions options;
  private final boolean mobile;
  private final Preferences preferences;
  private final FrameStats stats = new FrameStats();
  private ScheduledExecutorService scheduler;
  private ScheduledFuture<?> renderTask;
  public Profile profile;
  public boolean vsync = true, diagnostics;
  private long previous, started, lastSummary;
  /**
   * segment counts apply() calls and tags each CSV row and the JSON export, so rows taken under
   * different settings can be told apart.
   */
  private int warmup, segment;
  private String summary = "Rozgrzewka...";
  /**
   * volatile because the pacing thread reads it in its tick while the render thread writes it.
   */
  private volatile boolean suspended;
  private boolean csvStarted, manualRecording;
  private String manualOutput;

  public Performance(ClientOptions options) {
    this.options = options;
    mobile = Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS;
    preferences = Gdx.app.getPreferences("portable-islands-libgdx-performance");
    // A profile given in the options wins over the stored one but is only written to preferences
    // if save() later runs; an unknown name such as a misspelled constant makes valueOf throw and
    // falls back to the platform default.
    String saved = options.performanceProfile != null ? options.performanceProfile : preferences.getString("profile", mobile ? "MOBILE_30" : "DESKTOP");
    try {
      profile = Profile.valueOf(saved);
    } catch (IllegalArgumentException invalid) {
      profile = mobile ? Profile.MOBILE_30 : Profile.DESKTOP;
    }
    // Any smoke or profiling run forces VSync and diagnostics on, whatever is stored, so automated
    // measurements share the same settings.
    boolean automated = options.smokeFrames > 0 || options.profileFrames > 0 || options.profileSeconds > 0;
    vsync = automated || preferences.getBoolean("vsync", true);
    diagnostics = automated || preferences.getBoolean("diagnostics", false);
    apply();
  }

  public void choose(Profile value) {
    profile = value;
    save();
    apply();
  }

  public void toggleVsync() {
    // On mobile, apply() never calls setVSync, so the toggle is ignored there.
    if (!mobile) {
      vsync = !vsync;
      save();
      apply();
    }
  }

  /**
   * Does not call apply(), so turning the overlay on or off leaves the current segment and its
   * stats running.
   */
  public void toggleDiagnostics() {
    diagnostics = !diagnostics;
    save();
  }

  public boolean mobile() { return mobile; }

  public boolean recording() { return manualRecording; }

  /**
   * The first call starts recording under a prefix made from the current time in milliseconds, and
   * the next call writes that prefix plus -performance.json and stops. Starting also clears
   * csvStarted so a fresh header overwrites the file, and calls apply() so the recorded segment
   * starts with empty stats.
   */
  public String toggleRecording(WorldScene scene) {
    if (manualRecording) {
      export(manualOutput + "-performance.json", scene);
      manualRecording = false;
      return "Zapisano " + manualOutput;
    }
    manualOutput = "reports/performance-" + System.currentTimeMillis();
    manualRecording = true;
    csvStarted = false;
    apply();
    return "Pomiar trwa. Zatrzymaj go w Ustawieniach.";
  }

  private void save() {
    // Automated runs skip saving so their forced settings never overwrite the player's stored
    // choices.
    if (options.smokeFrames > 0 || options.profileFrames > 0 || options.profileSeconds > 0) return;
    preferences.putString("profile", profile.name()).putBoolean("vsync", vsync).putBoolean("diagnostics", diagnostics).flush();
  }

  /**
   * cancel(false) lets a tick already running finish rather than interrupting it.
   */
  private void stopTimer() { if (renderTask != null) { renderTask.cancel(false); renderTask = null; } }

  private void apply() {
    stopTimer();
    stats.reset();
    // Zeroing started and previous makes end() treat the next frame as the first of the segment,
    // and warmup = 0 restarts the 30-frame warmup.
    lastSummary = started = previous = 0;
    warmup = 0;
    segment++;
    summary = "Rozgrzewka...";
    // While paused, only the reset happens; resume() calls apply() again to restart pacing.
    if (suspended) return;
    if (mobile) {
      Gdx.graphics.setContinuousRendering(false);
      if (scheduler == null) {
        scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
          @Override
          public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "mobile-frame-pacer");
            thread.setDaemon(true);
            return thread;
          }
        });
      }
      // The period is 1,000,000,000 / fps ns, e.g. 33,333,333 ns for MOBILE_30 and 16,666,666 ns
      // for a 60 FPS profile; the scheduler is created once and reused across apply() calls.
      renderTask = scheduler.scheduleAtFixedRate(new Runnable() {
        @Override
        public void run() {
          // The suspended check covers ticks that fire between pause() setting the flag and the
          // timer being cancelled.
          if (!suspended) Gdx.graphics.requestRendering();
        }
      }, 0, 1_000_000_000L / profile.fps, TimeUnit.NANOSECONDS);
    } else {
      Gdx.graphics.setVSync(vsync);
      Gdx.graphics.setForegroundFPS(profile.fps);
      Gdx.graphics.setContinuousRendering(true);
    }
  }

  public void pause() {
    suspended = true;
    stopTimer();
    // Clearing previous keeps the gap across the pause from being counted as one long frame
    // interval.
    previous = 0;
    Gdx.graphics.setContinuousRendering(false);
  }

  public void resume() {
    suspended = false;
    apply();
  }

  public long begin() { return System.nanoTime(); }

  public void end(long frameStart, WorldScene scene) {
    long now = System.nanoTime();
    if (started == 0) started = frameStart;
    // Frame time is start-to-start of consecutive frames and CPU time is start-to-end of this
    // frame, both in ms. The first frame of a segment has no previous and skips the counter; the
    // post-increment then skips 30 more frames, so the 32nd frame is the first sample.
    if (previous != 0 && warmup++ >= 30) stats.add((frameStart - previous) / 1_000_000.0, (now - frameStart) / 1_000_000.0, Gdx.app.getJavaHeap());
    previous = frameStart;
    // Limits summary rebuilding, telemetry and CSV output to at most once per second.
    if (now - lastSummary < 1_000_000_000L) return;
    lastSummary = now;
    if (options.telemetry != null) options.telemetry.sample(options);
    summary = profile.fps + " FPS cel | " + round(stats.fps()) + " FPS | p95 " + round(stats.p95()) + " ms\n"
        + "CPU " + round(stats.meanCpu()) + " ms | Heap " + Gdx.app.getJavaHeap() / 1_048_576L + " MiB\n"
        + "Pola " + scene.drawnTiles + " | Chunki " + scene.residentChunks() + " | Draws " + scene.drawCalls;
    if (manualRecording || options.profileFrames > 0 || options.profileSeconds > 0) {
      String path = (manualRecording ? manualOutput : options.smokeOutput) + "-performance.csv";
      // The header is written in overwrite mode once per recording, and later rows append to the
      // same file.
      if (!csvStarted) {
        Gdx.files.local(path).writeString("segment,profile,seconds,fps,p95_ms,cpu_ms,java_heap_bytes,tiles,chunks,draws,battery_percent,battery_c,thermal_status\n", false);
        csvStarted = true;
      }
      Gdx.files.local(path).writeString(segment + "," + profile.name() + "," + (now - started) / 1_000_000_000.0
          + "," + stats.fps() + "," + stats.p95() + "," + stats.meanCpu() + "," + Gdx.app.getJavaHeap()
          + "," + scene.drawnTiles + "," + scene.residentChunks() + "," + scene.drawCalls + "," + options.batteryPercent
          + "," + options.batteryCelsius + "," + options.thermalStatus + "\n", true);
    }
  }

  /**
   * Rounds to one decimal, e.g. 59.96 becomes 599.6, then 600, then 60.0.
   */
  private static double round(double value) { return Math.round(value * 10) / 10.0; }

  public String summary() { return summary; }

  /**
   * Counts from the first frame of the current segment, so a settings change during a run restarts
   * the timed interval; with profileSeconds 10 this turns true 10 s after that frame.
   */
  public boolean durationReached() { return options.profileSeconds > 0 && started != 0 && (System.nanoTime() - started) / 1_000_000_000.0 >= options.profileSeconds; }

  public void export(String path, WorldScene scene) {
    JsonValue value = new JsonValue(JsonValue.ValueType.object);
    value.addChild("segment", new JsonValue(segment));
    value.addChild("segmentSeconds", new JsonValue(started == 0 ? 0.0 : (System.nanoTime() - started) / 1_000_000_000.0));
    value.addChild("pacing", new JsonValue(mobile ? "Scheduled render requests; input may request additional frames" : "Desktop backend FPS cap and requested VSync"));
    value.addChild("profile", new JsonValue(profile.name()));
    value.addChild("targetFps", new JsonValue(profile.fps));
    value.addChild("vsyncRequested", new JsonValue(vsync));
    value.addChild("platform", new JsonValue(Gdx.app.getType().name()));
    value.addChild("renderer", new JsonValue(Gdx.gl.glGetString(GL20.GL_RENDERER)));
    value.addChild("width", new JsonValue(Gdx.graphics.getWidth()));
    value.addChild("height", new JsonValue(Gdx.graphics.getHeight()));
    // Hard-coded to match the 30-frame warmup in end().
    value.addChild("warmupFrames", new JsonValue(30L));
    value.addChild("samples", new JsonValue(stats.samples));
    value.addChild("rollingSamples", new JsonValue(stats.size()));
    value.addChild("fps", new JsonValue(stats.fps()));
    value.addChild("frameP95Ms", new JsonValue(stats.p95()));
    value.addChild("cpuMeanMs", new JsonValue(stats.meanCpu()));
    value.addChild("overBudgetFrames", new JsonValue(stats.overBudget(profile.fps)));
    value.addChild("javaHeapBytes", new JsonValue(Gdx.app.getJavaHeap()));
    // With no samples yet, the minimum is reported as 0 instead of the stats field.
    value.addChild("javaHeapMinBytes", new JsonValue(stats.samples == 0 ? 0L : stats.heapMin));
    value.addChild("javaHeapMaxBytes", new JsonValue(stats.heapMax));
    value.addChild("nativeHeapReportedBytes", new JsonValue(Gdx.app.getNativeHeap()));
    value.addChild("atlasRgbaEstimateBytes", new JsonValue(scene.atlasBytes()));
    value.addChild("batteryPercent", new JsonValue(options.batteryPercent));
    value.addChild("batteryTemperatureC", new JsonValue(options.batteryCelsius));
    value.addChild("thermalStatus", new JsonValue(options.thermalStatus));
    value.addChild("measurementNote", new JsonValue("600-frame rolling window after 30 warmup frames. CPU excludes present/wait. Native heap is backend-reported, not GPU memory; -1 telemetry means unavailable. Battery temperature is not SoC temperature. Short runs cannot establish stability or battery savings."));
    Gdx.files.local(path).writeString(value.prettyPrint(JsonWriter.OutputType.json, 100), false);
  }

  @Override
  public void dispose() {
    // Setting suspended first stops any late tick from requesting a frame before the executor
    // shuts down.
    suspended = true;
    stopTimer();
    if (scheduler != null) scheduler.shutdownNow();
  }
}
