/*
 * Bridges a web front end to native video export. The front end uploads media as base64 chunks
 * into a cache folder, then asks for an export that the Media3 Transformer renders to an MP4 in a
 * second cache folder, and finally copies that MP4 to shared storage. Blocking work such as
 * license checks and file I/O runs on one single-thread executor, while Transformer calls, dialogs
 * and window flags are posted to the main looper. Export state (the pending call, the transformer,
 * clip end times and total length) is shared by start, the progress poller, the listener callbacks
 * and failExport.
 */
package cn.belvovia.videoeditor;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.DefaultGainProvider;
import androidx.media3.common.audio.GainProcessor;
import androidx.media3.effect.CanvasOverlay;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "Belvovia")
public class BelvoviaPlugin extends Plugin {
    /**
     * Runs tasks one at a time in submission order, which stageFile depends on because each chunk
     * must land exactly at the file's current length.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * start is posted here, so the Transformer is built and driven on the main looper, and the
     * progress poller and failExport run on that thread as well.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private File mediaDirectory, exportDirectory;
    private Transformer transformer;
    private PluginCall exportingCall;
    private NativeLicense licensing;
    private JSONObject nativeMessages;
    /**
     * Volatile because cancelExport writes it on the bridge thread while the main-thread hand-off
     * in exportMovie reads it.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirrored from the web layer by updateState; requestClose reads them to decide whether to
     * confirm before closing.
     */
    private boolean hasWork, exporting, playing;
    /**
     * Running end times of the trimmed clips in export order, for example clips of 2 s and 3 s
     * give [2.0, 5.0] with total 5.0.
     */
    private List<Double> clipEnds;
    private double total;
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // failExport and onCompleted null the transformer, and returning here without
            // reposting ends the polling loop.
            if (transformer == null) return;
            ProgressHolder value = new ProgressHolder();
            if (transformer.getProgress(value) == Transformer.PROGRESS_STATE_AVAILABLE) {
                // Transformer reports a percentage; with total 5.0 and progress 60 the ratio is
                // 0.6 and absolute is 3.0 s, so the loop passes 2.0 and stops at clipIndex 1. The
                // loop stops at the last index, and a time exactly on a boundary counts as the
                // next clip.
                double ratio = value.progress / 100.0, absolute = total * ratio;
                int index = 0;
                while (index < clipEnds.size() - 1 && absolute >= clipEnds.get(index)) index += 1;
                notifyListeners("exportProgress", new JSObject().put("progress", ratio).put("clipIndex", index));
            }
            // Reposts every 250 ms even when no progress is available yet; failExport removes the
            // pending post.
            main.postDelayed(this, 250);
        }
    };

    @Override
    public void load() {
        mediaDirectory = new File(getContext().getCacheDir(), "belvovia-media");
        exportDirectory = new File(getContext().getCacheDir(), "belvovia-exports");
        mediaDirectory.mkdirs();
        exportDirectory.mkdirs();
        // If construction throws, licensing stays null and license() rejects every licensed call
        // with a device-recognition message.
        try {
            licensing = new NativeLicense(getContext());
        } catch (Exception error) {
            // Return explicit failures from every licensed bridge method.
        }
        // Reads the bundled localized strings; on any failure an empty object makes message()
        // return its fallbacks.
        try (InputStream input = getContext().getAssets().open("public/native-messages.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            nativeMessages = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception error) {
            nativeMessages = new JSONObject();
        }
        // Drop cached files older than one day.
        for (File directory : Arrays.asList(mediaDirectory, exportDirectory)) {
            // listFiles returns null for a missing directory or an I/O error, so that folder is
            // skipped.
            File[] files = directory.listFiles();
            if (files == null) continue;
            for (File file : files) if (file.isFile() && file.lastModified() < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) file.delete();
        }
    }

    private String language() {
        String saved = getContext().getSharedPreferences("belvovia-preferences", Context.MODE_PRIVATE).getString("language", "auto");
        // "auto" follows the system locale, not the app's own configuration, and is normalized to
        // a supported code.
        if ("auto".equals(saved)) return normalize(Resources.getSystem().getConfiguration().getLocales().get(0).toLanguageTag());
        return saved;
    }

    private static String normalize(String tag) {
        String source = tag.toLowerCase(java.util.Locale.ROOT).replace('_', '-');
        // Chinese tags map to zh-TW when a traditional marker appears and "hans" does not:
        // "zh-Hant-TW" gives zh-TW, "zh-Hans-HK" and plain "zh" give zh-CN. Other tags keep only
        // the primary subtag, so "pt-BR" becomes "pt", which is not listed, and falls back to
        // "en".
        if (source.startsWith("zh")) return source.matches(".*(?:hant|tw|hk|mo).*?") && !source.contains("hans") ? "zh-TW" : "zh-CN";
        String base = source.split("-")[0];
        return Arrays.asList("en", "ja", "ko", "es", "fr", "de", "ru", "vi").contains(base) ? base : "en";
    }

    private String message(String key, String fallback) {
        // A missing language block or a missing key both yield the caller's fallback.
        if (nativeMessages.optJSONObject(language()) == null) return fallback;
        return nativeMessages.optJSONObject(language()).optString(key, fallback);
    }

    private NativeLicense license() throws Exception {
        if (licensing == null) throw new Exception("无法识别设备，请重试。");
        return licensing;
    }

    /**
     * Runs the operation on the worker; a returned JSON object resolves the call, and any
     * exception's message becomes the reject text.
     */
    private void resolve(PluginCall call, Operation operation) {
        worker.execute(() -> {
            try {
                call.resolve(JSObject.fromJSONObject(operation.run()));
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        });
    }

    @PluginMethod public void getStatus(PluginCall call) { resolve(call, () -> license().status()); }
    @PluginMethod public void claimTrial(PluginCall call) { resolve(call, () -> license().trial()); }
    @PluginMethod public void activate(PluginCall call) { resolve(call, () -> license().activate(call.getString("code"))); }
    @PluginMethod public void authorizeExport(PluginCall call) { resolve(call, () -> license().require()); }

    @PluginMethod
    public void getLanguage(PluginCall call) {
        // Returns the raw stored preference, which may be "auto", unlike language(), which
        // resolves it.
        call.resolve(new JSObject().put("value", getContext().getSharedPreferences("belvovia-preferences", Context.MODE_PRIVATE).getString("language", "auto")));
    }

    @PluginMethod
    public void getSystemLanguage(PluginCall call) {
        // Returns the unnormalized system tag, such as "en-US".
        call.resolve(new JSObject().put("value", Resources.getSystem().getConfiguration().getLocales().get(0).toLanguageTag()));
    }

    @PluginMethod
    public void setLanguage(PluginCall call) {
        String value = call.getString("language", "auto");
        // Accepts exactly the codes normalize can produce, plus "auto".
        if (!Arrays.asList("auto", "zh-CN", "zh-TW", "en", "ja", "ko", "es", "fr", "de", "ru", "vi").contains(value)) {
            call.reject("Unsupported language");
            return;
        }
        getContext().getSharedPreferences("belvovia-preferences", Context.MODE_PRIVATE).edit().putString("language", value).apply();
        call.resolve(new JSObject().put("value", value));
    }

    @PluginMethod
    public void openWebsite(PluginCall call) {
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example/")));
            call.resolve();
        } catch (Exception error) {
            call.reject("无法打开官网，请在浏览器访问 website.example。");
        }
    }

    @PluginMethod
    public void updateState(PluginCall call) {
        Boolean work = call.getBoolean("hasWork"), exporting = call.getBoolean("exporting"), playing = call.getBoolean("playing");
        // The update applies only when all three flags are present; otherwise the state is left
        // unchanged but the call still resolves.
        if (work != null && exporting != null && playing != null) { this.hasWork = work; this.exporting = exporting; this.playing = playing; }
        call.resolve();
    }

    /**
     * Always emits closeRequest first. It closes at once when nothing is in progress and otherwise
     * asks for confirmation. The close path cancels any running export before finishing the task.
     */
    void requestClose() {
        notifyListeners("closeRequest", new JSObject());
        Runnable close = () -> {
            notifyListeners("closeConfirmed", new JSObject());
            cancelOnMain();
            getActivity().finishAndRemoveTask();
        };
        if (!hasWork && !playing && !exporting && transformer == null) {
            close.run();
            return;
        }
        new AlertDialog.Builder(getActivity())
            .setTitle(message("closeTitle", "Exit Belvovia?"))
            .setMessage(message("closeDetail", "Export before closing to keep your work."))
            .setNegativeButton(message("keepEditing", "Continue editing"), null)
            .setPositiveButton(message("exitApp", "Exit app"), (dialog, which) -> close.run())
            .show();
    }

    /**
     * Requires exactly 32 lowercase hex characters, the same shape as the UUIDs made in start.
     * Because no separator or dot can pass, the name always stays inside the cache folders.
     */
    private static String id(String value) throws Exception {
        if (value == null || !value.matches("[a-f0-9]{32}")) throw new Exception("素材无法读取，请重新选择文件。");
        return value;
    }

    /**
     * Zero-length files count as unreadable, so a staged file with no data yet is rejected.
     */
    private File source(String identifier) throws Exception {
        File file = new File(mediaDirectory, id(identifier));
        if (file.isFile() && file.length() > 0) return file;
        throw new Exception("素材无法读取，请重新选择文件。");
    }

    /**
     * Export files are addressed by their id plus the .mp4 suffix added in start.
     */
    private File output(String identifier) throws Exception {
        File file = new File(exportDirectory, id(identifier) + ".mp4");
        if (file.isFile() && file.length() > 0) return file;
        throw new Exception("无法保存文件，请检查剩余存储空间后重试。");
    }

    @PluginMethod
    public void stageFile(PluginCall call) {
        worker.execute(() -> {
            try {
                String identifier = id(call.getString("id")), data = call.getString("data", "");
                // A missing offset defaults to -1 and is rejected. 400000 base64 characters decode
                // to at most 300000 bytes per chunk.
                long offset = call.getLong("offset", -1L);
                if (data.length() > 400000 || offset < 0) throw new Exception();
                byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
                File file = new File(mediaDirectory, identifier);
                try (RandomAccessFile stream = new RandomAccessFile(file, "rw")) {
                    // Offset 0 truncates and restarts the upload, while any other offset must
                    // equal the current length. After two 300000-byte chunks, for example, the
                    // next offset must be 600000. Bare exceptions fall through to the generic
                    // reject.
                    if (offset == 0) stream.setLength(0);
                    else if (stream.length() != offset) throw new Exception();
                    stream.seek(offset);
                    stream.write(bytes);
                }
                call.resolve();
            } catch (Exception error) {
                call.reject("素材无法读取，请重新选择文件。");
            }
        });
    }

    @PluginMethod
    public void cleanup(PluginCall call) {
        worker.execute(() -> {
            JSArray ids = call.getArray("ids", new JSArray());
            for (int index = 0; index < ids.length(); index++) {
                // Invalid ids are skipped silently, and the delete result is ignored.
                try { new File(mediaDirectory, id(ids.getString(index))).delete(); } catch (Exception ignored) {}
            }
            call.resolve();
        });
    }

    private static float volume(double value) {
        // NaN or infinite values become 0, then the value is clamped to [0, 1], so 1.5 gives 1 and
        // -0.2 gives 0; gain can only attenuate.
        return (float) Math.max(0, Math.min(1, Double.isFinite(value) ? value : 0));
    }

    private static List<AudioProcessor> gain(double value) {
        return Collections.singletonList(new GainProcessor(new DefaultGainProvider.Builder(volume(value)).build()));
    }

    /**
     * Draws staged image files over the video during their time windows and keeps at most one
     * decoded bitmap at a time.
     */
    private final class SubtitleOverlay extends CanvasOverlay {
        private final JSONArray items;
        private Bitmap bitmap;
        private String current;
        SubtitleOverlay(JSONArray items) { super(true); this.items = items; }
        @Override public void onDraw(Canvas canvas, long presentationTimeUs) {
            // The canvas persists between frames, so without clearing, a finished subtitle would
            // stay on screen.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            double time = presentationTimeUs / 1000000.0;
            try {
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.getJSONObject(index);
                    // Windows are half-open, [start, end), so an item ending at 3.0 and one
                    // starting at 3.0 never both match; the first match in array order is drawn
                    // and the loop returns.
                    if (time < item.getDouble("start") || time >= item.getDouble("end")) continue;
                    String identifier = item.getString("id");
                    // Decodes only when the shown item changes and recycles the previous bitmap
                    // first.
                    if (!identifier.equals(current)) {
                        if (bitmap != null) bitmap.recycle();
                        bitmap = BitmapFactory.decodeFile(source(identifier).getAbsolutePath());
                        current = identifier;
                    }
                    // Missing geometry fills the whole canvas; x=100, y=600, width=400, height=80
                    // gives Rect(100, 600, 500, 680), and the bitmap is scaled into it.
                    int x = item.optInt("x", 0), y = item.optInt("y", 0), width = item.optInt("width", canvas.getWidth()), height = item.optInt("height", canvas.getHeight());
                    if (bitmap != null) canvas.drawBitmap(bitmap, null, new Rect(x, y, x + width, y + height), null);
                    return;
                }
            } catch (Exception error) {
                // onDraw cannot throw checked exceptions, so JSON or source() failures are
                // rethrown unchecked.
                throw new IllegalStateException("subtitle_overlay_failed");
            }
        }
        /**
         * Resetting current ensures a later draw decodes afresh instead of using a recycled
         * bitmap.
         */
        @Override public void release() throws androidx.media3.common.VideoFrameProcessingException {
            if (bitmap != null) bitmap.recycle();
            bitmap = null;
            current = null;
            super.release();
        }
    }

    @PluginMethod
    public void exportMovie(PluginCall call) {
        // Only one export may be pending; a second request is rejected with the encoding-failure
        // message.
        if (exportingCall != null) { call.reject("视频编码失败，请尝试降低导出分辨率。"); return; }
        exportingCall = call;
        cancelRequested = false;
        worker.execute(() -> {
            try {
                // The license check runs off the main thread, and the posted step then rechecks
                // cancellation that may have arrived meanwhile.
                license().require();
                main.post(() -> {
                    if (cancelRequested) failExport("已取消导出");
                    else try { start(call); } catch (Exception error) { failExport("视频编码失败，请尝试降低导出分辨率。"); }
                });
            } catch (Exception error) {
                main.post(() -> failExport(error.getMessage()));
            }
        });
    }

    private void start(PluginCall call) throws Exception {
        int width = call.getInt("width", 1280), height = call.getInt("height", 720), fps = call.getInt("fps", 30);
        // Dimensions must be even and within 256–3840, and fps within 15–60; the bare exception
        // surfaces as the encoding-failure message.
        if (width < 256 || height < 256 || width > 3840 || height > 3840 || width % 2 != 0 || height % 2 != 0 || fps < 15 || fps > 60) throw new Exception();
        JSONArray clips = call.getArray("clips", new JSArray());
        if (clips.length() == 0) throw new Exception();
        List<EditedMediaItem> videoItems = new ArrayList<>();
        clipEnds = new ArrayList<>(); total = 0;
        for (int index = 0; index < clips.length(); index++) {
            JSONObject clip = clips.getJSONObject(index);
            double start = clip.optDouble("start", 0), end = clip.optDouble("end", 0);
            // Each clip needs a finite, non-negative start and must last at least 0.05 s.
            if (!Double.isFinite(start) || !Double.isFinite(end) || start < 0 || end - start < 0.05) throw new Exception();
            // Trim points are rounded to milliseconds, so 1.2345 s becomes 1235 ms.
            MediaItem item = new MediaItem.Builder()
                .setUri(Uri.fromFile(source(clip.getString("id"))))
                .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(Math.round(start * 1000))
                    .setEndPositionMs(Math.round(end * 1000)).build())
                .build();
            // Every clip is scaled to fit the same output size, so mixed sources share one frame
            // size.
            Presentation presentation = Presentation.createForWidthAndHeight(width, height, Presentation.LAYOUT_SCALE_TO_FIT);
            // Clip audio gain is the global originalVolume times the clip's volume, then clamped;
            // 0.8 × 0.5 gives 0.4.
            Effects effects = new Effects(gain(call.getDouble("originalVolume", 1.0) * clip.optDouble("volume", 1.0)), Collections.singletonList(presentation));
            videoItems.add(new EditedMediaItem.Builder(item).setFrameRate(fps).setEffects(effects).build());
            total += end - start;
            clipEnds.add(total);
        }
        List<EditedMediaItemSequence> sequences = new ArrayList<>();
        // The first sequence carries both video and audio of the clips and sets the timeline.
        sequences.add(EditedMediaItemSequence.withAudioAndVideoFrom(videoItems));
        JSONObject music = call.getObject("music");
        // Music is cut to the total clip length, its video track is dropped, and its gain defaults
        // to 0.35.
        if (music != null && music.has("id")) {
            EditedMediaItem musicItem = new EditedMediaItem.Builder(new MediaItem.Builder()
                .setUri(Uri.fromFile(source(music.getString("id"))))
                .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                    .setEndPositionMs(Math.round(total * 1000)).build()).build())
                .setRemoveVideo(true)
                .setEffects(new Effects(gain(call.getDouble("musicVolume", 0.35)), Collections.emptyList()))
                .build();
            // Looping defaults to true, so a track shorter than the clips repeats while the clip
            // sequence plays.
            sequences.add(EditedMediaItemSequence.withAudioFrom(Collections.singletonList(musicItem)).buildUpon().setIsLooping(music.optBoolean("loop", true)).build());
        }
        JSONArray overlays = call.getArray("overlays", new JSArray());
        // With no overlays, no OverlayEffect is created at all.
        List<Effect> overlayEffects = overlays.length() == 0 ? Collections.emptyList()
            : Collections.singletonList(new OverlayEffect(Collections.singletonList(new SubtitleOverlay(overlays))));
        Composition composition = new Composition.Builder(sequences)
            .setEffects(new Effects(Collections.emptyList(), overlayEffects))
            .build();
        // Dashes are stripped, leaving 32 hex characters that pass id() when saveVideo asks for
        // this output.
        String identifier = UUID.randomUUID().toString().replace("-", "");
        File target = new File(exportDirectory, identifier + ".mp4");
        transformer = new Transformer.Builder(getContext())
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .addListener(new Transformer.Listener() {
                // Clearing transformer stops the progress poller. The license is checked again
                // before resolving, and a failure deletes the output and rejects.
                @Override public void onCompleted(Composition composition, ExportResult exportResult) {
                    transformer = null;
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    worker.execute(() -> {
                        try {
                            license().require();
                            main.post(() -> {
                                PluginCall active = exportingCall;
                                exportingCall = null;
                                // active is null when a cancel already rejected the call, and then
                                // the result is dropped.
                                if (active != null) active.resolve(new JSObject().put("id", identifier).put("path", target.getAbsolutePath()).put("bytes", target.length()));
                            });
                        } catch (Exception error) {
                            target.delete();
                            main.post(() -> failExport(error.getMessage()));
                        }
                    });
                }
                // The partial file is removed, and failExport cancels and clears the remaining
                // state.
                @Override public void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
                    target.delete();
                    failExport("视频编码失败，请尝试降低导出分辨率。");
                }
            })
            .build();
        // Keeps the screen on during export, because handleOnPause aborts any export that runs in
        // the background.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        transformer.start(composition, target.getAbsolutePath());
        main.post(progress);
    }

    /**
     * Clearing exportingCall before rejecting means the pending call is rejected at most once,
     * even when cancel, pause and error all arrive.
     */
    private void failExport(String message) {
        if (transformer != null) { transformer.cancel(); transformer = null; }
        main.removeCallbacks(progress);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PluginCall call = exportingCall;
        exportingCall = null;
        if (call != null) call.reject(message);
    }

    /**
     * Setting the flag first makes a not-yet-started hand-off in exportMovie fail instead of
     * starting.
     */
    private void cancelOnMain() {
        cancelRequested = true;
        if (exportingCall != null) failExport("已取消导出");
    }

    @PluginMethod
    public void cancelExport(PluginCall call) {
        // Set immediately as well as on main, so the flag is visible even if exportMovie's posted
        // step runs before this one.
        cancelRequested = true;
        main.post(() -> { cancelOnMain(); call.resolve(); });
    }

    @PluginMethod
    public void saveVideo(PluginCall call) {
        worker.execute(() -> {
            Uri uri = null;
            try {
                license().require();
                File file = output(call.getString("id"));
                // Replaces path separators, reserved characters and control characters with
                // underscores, so "a/b:c" becomes "a_b_c", then ensures an .mp4 ending.
                String name = call.getString("name", "Belvovia.mp4").replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
                if (!name.endsWith(".mp4")) name += ".mp4";
                // Before API 29 the user picks a location through the document picker, and
                // documentCreated finishes the copy; newer versions insert into MediaStore
                // directly.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    String finalName = name;
                    main.post(() -> {
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("video/mp4")
                            .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, finalName);
                        startActivityForResult(call, intent, "documentCreated");
                    });
                    return;
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Belvovia");
                // The pending flag hides the entry until the copy finishes and is cleared below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new Exception();
                try (OutputStream stream = getContext().getContentResolver().openOutputStream(uri)) { copy(file, stream); }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContext().getContentResolver().update(uri, values, null, null);
                call.resolve(new JSObject().put("saved", true));
            } catch (Exception error) {
                // Removes the half-written MediaStore entry so no broken video is left behind.
                if (uri != null) try { getContext().getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
                call.reject("无法保存文件，请检查剩余存储空间后重试。");
            }
        });
    }

    @ActivityCallback
    private void documentCreated(PluginCall call, ActivityResult result) {
        // Returns quietly when there is no saved call to answer.
        if (call == null) return;
        // A cancelled picker resolves with saved=false rather than rejecting.
        if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            call.resolve(new JSObject().put("saved", false));
            return;
        }
        worker.execute(() -> {
            try {
                license().require();
                try (OutputStream stream = getContext().getContentResolver().openOutputStream(result.getData().getData())) {
                    // Looks the export up again by id, so a file removed meanwhile is rejected.
                    copy(output(call.getString("id")), stream);
                }
                call.resolve(new JSObject().put("saved", true));
            } catch (Exception error) {
                call.reject("无法保存文件，请检查剩余存储空间后重试。");
            }
        });
    }

    /**
     * The target is not closed here; callers wrap it in try-with-resources. openOutputStream can
     * return null, which the guard rejects.
     */
    private static void copy(File source, OutputStream target) throws Exception {
        if (target == null) throw new Exception();
        try (FileInputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) target.write(buffer, 0, count);
        }
    }

    @Override
    protected void handleOnPause() {
        // Moving to the background aborts a running export with an explanatory message.
        if (transformer != null) main.post(() -> failExport("导出已中止：页面切到了后台。请保持此页面在前台后重新导出。"));
    }

    @Override
    protected void handleOnDestroy() {
        // Cancellation is posted to main, while shutdownNow interrupts worker tasks immediately.
        main.post(this::cancelOnMain);
        worker.shutdownNow();
    }

    /**
     * Work for resolve(): returns the JSON object to send back, or throws to reject.
     */
    private interface Operation { JSONObject run() throws Exception; }
}
