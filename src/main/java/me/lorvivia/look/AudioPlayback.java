/*
 * Plays short sounds on the phone for two sources: cloud instructions passed to cloud() and LAN
 * commands passed to local(), and keeps a status readable by each side. Each accepted command
 * bumps generation under lock, cancels any waiting download and queues begin() on the main thread.
 * begin() stops the earlier sound, then either plays a bundled meow asset or gets WAV bytes on the
 * downloads executor, validates them, writes a cache file and posts play() back. play() takes
 * transient audio focus, prepares a MediaPlayer asynchronously, raises music volume to maximum and
 * arms timeouts; finish() undoes each of these. Fields read across threads are guarded by lock,
 * and the player, timeout, focus and file fields are used from main-thread callbacks.
 */
package me.lorvivia.look;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.json.JSONObject;

final class AudioPlayback {
    private final Context context;
    private final SharedPreferences preferences;
    private final AudioManager audio;
    private final String base, deviceId, token;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LatestMainTask begins = new LatestMainTask(new LatestMainTask.Queue() {
        @Override public void post(Runnable action) { main.post(action); }
        @Override public void remove(Runnable action) { main.removeCallbacks(action); }
    });
    private final LatestTaskExecutor downloads = new LatestTaskExecutor();
    private final Object lock = new Object();
    /**
     * localRevision counts LAN commands, and cloud() drops an instruction whose revision argument
     * differs from it. lastLocalElapsed is -1 until a LAN command arrives in this process.
     * generation marks the newest accepted command, and every asynchronous step checks it through
     * current().
     */
    private long localRevision, lastLocalTime, lastLocalElapsed = -1, generation;
    private volatile boolean closed;
    private boolean focusHeld;
    /**
     * The report fields are what report() and status() return, and LAN ids never write them;
     * lastCloudId deduplicates cloud instructions.
     */
    private String lastCloudId = "", reportId = "", reportStatus = "", reportError = "";
    private String localStatus = "", playingId = "", localError = "", localKind = "", localMeowId = "";
    /**
     * -1 means the music volume has not been raised and there is nothing to restore.
     */
    private int originalVolume = -1;
    private MediaPlayer player;
    private Runnable prepareTimeout, playTimeout;
    private AudioFocusRequest focusRequest;
    private File playingFile;
    private RequestDeadline download;
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        // A negative change is a focus loss. The player is only touched on the main thread, so
        // finish() is posted there, and it reports the interruption through playingId.
        if (change < 0) main.post(() -> { if (player != null) finish("stopped", "播放被其他声音打断"); });
    };
    AudioPlayback(Context context, SharedPreferences preferences, String base, String deviceId, String token) {
        this.context = context; this.preferences = preferences;
        this.base = base; this.deviceId = deviceId; this.token = token;
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int saved = preferences.getInt("audio_restore_volume", -1);
        // The key exists only between raising the volume in the prepared listener and finish().
        // Finding it here means the earlier run ended without finish(), so the saved volume is put
        // back and the key is cleared synchronously.
        if (saved >= 0) { try { audio.setStreamVolume(AudioManager.STREAM_MUSIC, saved, 0); } catch (RuntimeException ignored) {} preferences.edit().remove("audio_restore_volume").commit(); }
        // The cloud id is restored only for the same device and is reported as stopped, so a
        // restart never shows it as pending and cloud() ignores it if it arrives again.
        if (deviceId.equals(preferences.getString("audio_last_device", "")) && !(lastCloudId = preferences.getString("audio_last_cloud_id", "")).isEmpty()) {
            reportId = lastCloudId; reportStatus = "stopped";
        }
        lastLocalTime = preferences.getLong("audio_last_local_time", 0);
        // Removes leftover temp files that begin() created with this prefix.
        File[] files = context.getCacheDir().listFiles();
        if (files != null) for (File file : files) if (file.getName().startsWith("look-audio-")) file.delete();
    }
    JSONObject report() {
        synchronized (lock) {
            JSONObject value = new JSONObject();
            try { value.put("id", reportId).put("status", reportStatus).put("error", reportError); } catch (Exception ignored) {}
            return value;
        }
    }
    JSONObject status() { JSONObject value = report(); try { value.put("supported", true).put("playing", "playing".equals(value.optString("status"))); } catch (Exception ignored) {} return value; }
    long localRevision() { synchronized (lock) { return localRevision; } }
    /**
     * expires_at is in seconds and server is in milliseconds. delay is the time since
     * createdElapsed. Example: expires_at 1000, server 990_000 and delay 2000 give localDeadline
     * 8000, so the deadline is now plus 8 s. The remaining time is capped at 60 s and never goes
     * below 0.
     */
    void cloud(JSONObject instruction, long server, long revision, long createdElapsed) {
        if (instruction == null || !"pending".equals(instruction.optString("status"))) return;
        String id = instruction.optString("id"), kind = instruction.optString("kind");
        // A missing meow_id means "default", and a present but non-string value becomes "".
        String instructionMeowId = !instruction.has("meow_id") ? "default" : instruction.opt("meow_id") instanceof String value ? value : "";
        long expires = instruction.optLong("expires_at", 0);
        if (server <= 0) return;
        long now = SystemClock.elapsedRealtime(), delay = Math.max(0, now - createdElapsed);
        long localDeadline = expires * 1000 - server - delay;
        long deadline = now + Math.min(60_000, Math.max(0, localDeadline));
        if (!id.matches("[a-f0-9]{32}") || (!"voice".equals(kind) && !"meow".equals(kind) && !"stop".equals(kind))) return;
        synchronized (lock) {
            // The id is recorded and persisted before playback, so a repeat delivery is ignored
            // even after a restart.
            if (closed || revision != localRevision || id.equals(lastCloudId)) return;
            lastCloudId = id;
            preferences.edit().putString("audio_last_device", deviceId).putString("audio_last_cloud_id", id).commit();
            // An instruction created before the latest LAN operation is treated as superseded.
            long localAge = lastLocalElapsed >= 0 ? createdElapsed - lastLocalElapsed : System.currentTimeMillis() - lastLocalTime - delay;
            long localKnown = lastLocalTime > 0 && localAge >= -delay && localAge <= 60_000 ? server - localAge : 0;
            // Example: server 1_000_000 and a LAN command 5000 ms earlier give localKnown 995_000,
            // so an instruction created at 994_000 ms is superseded. Without created_at_ms,
            // created_at seconds or expires minus 60 is used.
            if (localDeadline <= 0 || (localKnown > 0 && instruction.optLong("created_at_ms", instruction.optLong("created_at", expires - 60) * 1000) <= localKnown)) {
                reportId = id; reportStatus = "stopped"; reportError = "指令已过期或被局域网操作替代"; return;
            }
            // Bumping generation under lock makes any begin() already queued or downloading give
            // up at its next current() check.
            long value = ++generation;
            cancelDownload();
            reportId = id; reportStatus = ""; reportError = "";
            begins.submit(() -> begin(value, id, kind, instructionMeowId, deadline, null));
        }
    }
    void local(String kind, byte[] wav) throws Exception { local(kind, "default", wav); }
    /**
     * Kind, meow id and WAV bytes are validated before taking the lock, and the messages are
     * thrown to the caller.
     */
    void local(String kind, String meowId, byte[] wav) throws Exception {
        if (!"meow".equals(kind) && !"stop".equals(kind) && !"voice".equals(kind)) throw new Exception("声音指令无效");
        if ("meow".equals(kind) && !MeowCatalog.contains(meowId)) throw new Exception("猫叫类型无效");
        if ("voice".equals(kind)) validateWav(wav);
        String id = "lan-" + UUID.randomUUID();
        synchronized (lock) {
            if (closed) throw new Exception("摄像头已停止");
            // Both clocks are kept: elapsed time for this process and wall time, persisted, for
            // cloud() after a restart.
            lastLocalTime = System.currentTimeMillis(); lastLocalElapsed = SystemClock.elapsedRealtime();
            localRevision++;
            preferences.edit().putLong("audio_last_local_time", lastLocalTime).commit();
            long value = ++generation;
            cancelDownload();
            // A cloud instruction that is still pending or playing is marked stopped here, because
            // begin() with a LAN id never touches the report fields.
            if (reportId.matches("[a-f0-9]{32}") && (reportStatus.isEmpty() || "playing".equals(reportStatus))) { reportStatus = "stopped"; reportError = "被局域网操作替代"; }
            begins.submit(() -> begin(value, id, kind, meowId, 0, wav));
        }
    }
    private boolean current(long value) { synchronized (lock) { return !closed && generation == value; } }
    /**
     * Runs on the main thread through begins, and bails out if a newer command has arrived.
     */
    private void begin(long value, String id, String kind, String meowId, long deadline, byte[] local) {
        if (!current(value)) return;
        // Stops any earlier playback, releasing its player, file, volume and focus, before the new
        // instruction starts. A LAN command keeps the reason that local() gave a cloud instruction.
        finish("stopped", id.startsWith("lan-") ? "被局域网操作替代" : "");
        if (!id.startsWith("lan-")) {
            // A cloud id resets its report to pending, shown as an empty status, until play() or a
            // failure updates it.
            synchronized (lock) { reportId = id; reportStatus = ""; reportError = ""; }
        }
        synchronized (lock) { localKind = kind; localMeowId = "meow".equals(kind) ? meowId : ""; }
        // For stop, finish() above has already silenced playback, so only the result is recorded.
        if ("stop".equals(kind)) { report(id, "stopped", ""); return; }
        synchronized (lock) { localStatus = "loading"; localError = ""; }
        // Meow sounds play from an asset with no download and no file.
        if ("meow".equals(kind)) { play(value, id, kind, meowId, deadline, null); return; }
        downloads.execute(() -> {
            File target = null;
            try {
                // The stale check runs again inside the executor because a newer command can
                // arrive while this task waits.
                if (!current(value)) return;
                byte[] wav;
                if (local != null) wav = local;
                else {
                    LegacyTls.initialize(context);
                    wav = CloudApi.audioFile(base, deviceId, token, id, (request, active) -> {
                        // A request that becomes active for a stale generation is cancelled at
                        // once. Otherwise it is stored so cancelDownload() can abort it, and it is
                        // cleared on completion only if it is still the stored one.
                        synchronized (lock) { if (active && (closed || generation != value)) request.cancel(); else download = active ? request : (download == request ? null : download); }
                    });
                }
                if (!current(value)) return;
                // Downloaded bytes get the same format check as LAN bytes.
                validateWav(wav);
                target = File.createTempFile("look-audio-", ".wav", context.getCacheDir());
                try (FileOutputStream output = new FileOutputStream(target)) { output.write(wav); }
                File ready = target;
                // Ownership of the file passes to play(), or it is deleted here if the command
                // went stale before the main thread ran.
                main.post(() -> { if (current(value)) play(value, id, kind, meowId, deadline, ready); else ready.delete(); });
            } catch (Exception failed) {
                if (target != null) target.delete();
                // finish() releases anything still held, then the failure is recorded for this id.
                main.post(() -> { if (current(value)) { finish("failed", ""); report(id, "failed", message(failed)); } });
            }
        });
    }
    private void play(long value, String id, String kind, String meowId, long deadline, File file) {
        if (!current(value)) { if (file != null) file.delete(); return; }
        // A deadline of 0 means none, which is how local() calls begin().
        if (deadline != 0 && deadline <= SystemClock.elapsedRealtime()) {
            if (file != null) file.delete();
            report(id, "failed", "指令已过期，请重新发送");
            return;
        }
        // From here on, finish() deletes the file and reports the final status through playingId.
        playingFile = file; playingId = id;
        try {
            String asset = "meow".equals(kind) ? MeowCatalog.asset(meowId) : null;
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType("voice".equals(kind) ? AudioAttributes.CONTENT_TYPE_SPEECH : AudioAttributes.CONTENT_TYPE_MUSIC).build();
            int focus;
            // On API 26 and later, focus uses an AudioFocusRequest whose listener runs on the main
            // handler. Older releases use the stream-based call.
            if (Build.VERSION.SDK_INT >= 26) { focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(false).setOnAudioFocusChangeListener(focusListener, main).build(); focus = audio.requestAudioFocus(focusRequest); }
            else focus = audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            // The outer catch runs finish() and reports this message.
            if (focus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw new Exception("手机暂时无法播放，请稍后重试");
            focusHeld = true;
            player = new MediaPlayer(); player.setAudioAttributes(attributes);
            if (file != null) player.setDataSource(file.getAbsolutePath());
            else try (AssetFileDescriptor descriptor = context.getAssets().openFd(asset)) {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
            player.setLooping(false);
            // Captured so that later callbacks and timeouts can tell whether player has since been
            // replaced or cleared.
            MediaPlayer current = player;
            current.setOnPreparedListener(ready -> {
                if (!current(value) || player != ready) return;
                if (prepareTimeout != null) { main.removeCallbacks(prepareTimeout); prepareTimeout = null; }
                try {
                    if (deadline != 0 && deadline <= SystemClock.elapsedRealtime()) throw new Exception("指令已过期，请重新发送");
                    // The maximum is 8.5 s for meow and 20.5 s for voice. It also serves as the
                    // play timeout, so a missing completion callback still ends playback.
                    int maximum = "meow".equals(kind) ? 8500 : 20500;
                    if (ready.getDuration() <= 0 || ready.getDuration() > maximum) throw new Exception("声音长度超过限制");
                    // The original volume is persisted before raising it so the constructor can
                    // restore it if finish() never runs.
                    originalVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                    preferences.edit().putInt("audio_restore_volume", originalVolume).commit();
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    ready.setVolume(1f, 1f); ready.start(); report(id, "playing", "");
                    playTimeout = () -> { if (player == current) finish("completed", ""); };
                    main.postDelayed(playTimeout, maximum);
                } catch (Exception failure) { finish("failed", message(failure)); report(id, "failed", message(failure)); }
            });
            current.setOnCompletionListener(ready -> { if (player == ready) finish("completed", ""); });
            current.setOnErrorListener((ready, what, extra) -> {
                if (player == ready) { finish("failed", "手机未能播放该声音"); report(id, "failed", "手机未能播放该声音"); }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            current.prepareAsync();
            prepareTimeout = () -> {
                // After 10 s, a player that is still current and not yet playing is abandoned as
                // failed.
                if (player == current && !"playing".equals(localStatus)) { finish("failed", "声音准备超时"); report(id, "failed", "声音准备超时"); }
            };
            main.postDelayed(prepareTimeout, 10_000);
        } catch (Exception failure) { finish("failed", message(failure)); report(id, "failed", message(failure)); }
    }
    private void report(String id, String value, String error) {
        // Only a playing id stays for finish(), so a failure keeps its status and message.
        if ("playing".equals(value)) playingId = id;
        // LAN ids update only the local status; cloud ids update both views.
        synchronized (lock) { if (!id.startsWith("lan-")) { reportId = id; reportStatus = value; reportError = error; } localStatus = value; localError = error; }
    }
    /**
     * Gives the LAN side its own status, plus kind, catalog version and, for meow, the chosen id
     * and label.
     */
    JSONObject localStatus() {
        synchronized (lock) {
            JSONObject value = new JSONObject();
            try {
                value.put("supported", true).put("status", localStatus).put("error", localError).put("kind", localKind);
                value.put("meow_catalog_version", MeowCatalog.VERSION);
                if ("meow".equals(localKind)) value.put("meow_id", localMeowId).put("meow_label", MeowCatalog.label(localMeowId));
            } catch (Exception ignored) {}
            return value;
        }
    }

    /**
     * Runs on the main thread and releases each resource only if held, so calling it again does no
     * more work.
     */
    private void finish(String status, String error) {
        if (prepareTimeout != null) { main.removeCallbacks(prepareTimeout); prepareTimeout = null; }
        if (playTimeout != null) { main.removeCallbacks(playTimeout); playTimeout = null; }
        // The field is cleared before release so callbacks comparing against player ignore the old
        // instance.
        MediaPlayer old = player; player = null;
        if (old != null) try { old.release(); } catch (RuntimeException ignored) {}
        if (playingFile != null) { playingFile.delete(); playingFile = null; }
        if (originalVolume >= 0) { try { audio.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0); } catch (RuntimeException ignored) {} originalVolume = -1; preferences.edit().remove("audio_restore_volume").commit(); }
        if (focusHeld) { try { if (Build.VERSION.SDK_INT >= 26 && focusRequest != null) audio.abandonAudioFocusRequest(focusRequest); else audio.abandonAudioFocus(focusListener); } catch (RuntimeException ignored) {} focusHeld = false; focusRequest = null; }
        // report() sets playingId only for "playing", which finish() never reports; it stays clear.
        if (!playingId.isEmpty()) { String value = playingId; playingId = ""; report(value, status, error); playingId = ""; }
    }
    /**
     * Called with lock held; it drops waiting download tasks and cancels the active request.
     */
    private void cancelDownload() { downloads.clearWaiting(); RequestDeadline request = download; download = null; if (request != null) request.cancel(); }
    /**
     * Inside the lock, closed and a new generation make every queued or running step fail
     * current(). The final finish() must run on the main thread, so it is posted when called from
     * elsewhere.
     */
    void close() { synchronized (lock) { closed = true; generation++; cancelDownload(); begins.close(); } downloads.close(); if (Looper.myLooper() == Looper.getMainLooper()) finish("stopped", ""); else main.post(() -> finish("stopped", "")); }
    /**
     * 20 s of 16 kHz mono 16-bit PCM is 640_000 bytes, plus the 44-byte header.
     */
    static final int MAX_WAV_BYTES = 640_044;
    /**
     * Accepts only the plain 44-byte header: RIFF size equal to length minus 8, a 16-byte fmt
     * chunk, PCM format 1, one channel, 16000 Hz, 32000 bytes/s, block align 2, 16 bits, and a
     * data chunk of length minus 44 with an even size. The minimum of 46 bytes means at least one
     * sample.
     */
    static void validateWav(byte[] data) throws Exception {
        if (data == null || data.length < 46 || data.length > MAX_WAV_BYTES || !tag(data, 0, "RIFF") || !tag(data, 8, "WAVE") || !tag(data, 12, "fmt ") || uint(data, 4) != data.length - 8 || uint(data, 16) != 16 || ushort(data, 20) != 1 || ushort(data, 22) != 1 || uint(data, 24) != 16_000 || uint(data, 28) != 32_000 || ushort(data, 32) != 2 || ushort(data, 34) != 16 || !tag(data, 36, "data") || uint(data, 40) != data.length - 44 || (data.length - 44) % 2 != 0) throw new Exception("请选择最长 20 秒的声音，格式须为 16kHz 单声道 PCM WAV");
    }
    /**
     * Compares ASCII tag bytes at the offset.
     */
    private static boolean tag(byte[] data, int offset, String value) { for (int i = 0; i < value.length(); i++) if (data[offset + i] != (byte) value.charAt(i)) return false; return true; }
    /**
     * Reads little-endian values. uint returns a long, so sizes above 2^31 cannot turn negative.
     */
    private static int ushort(byte[] data, int offset) { return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8); }
    private static long uint(byte[] data, int offset) { return (data[offset] & 0xffL) | ((data[offset + 1] & 0xffL) << 8) | ((data[offset + 2] & 0xffL) << 16) | ((data[offset + 3] & 0xffL) << 24); }
    /**
     * A null message falls back to a generic text, and others are cut to 100 characters.
     */
    private static String message(Throwable failure) { String value = failure.getMessage(); return value == null ? "声音播放失败" : value.substring(0, Math.min(value.length(), 100)); }
}
