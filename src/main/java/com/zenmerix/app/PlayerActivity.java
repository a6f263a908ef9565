package com.zenmerix.app;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.ts.TsExtractor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

/**
 * Full-screen ExoPlayer for a list of channels ({@code live}) or one video. Channels zap with the
 * channel keys, open a channel list by category, and can be marked as favourites; the options
 * set the audio and subtitle delays on the {@link SyncRenderersFactory}. Back returns the
 * position and the playing index to {@code NativePlayerPlugin.onPlayerClosed}.
 */
public class PlayerActivity extends Activity implements Player.Listener {

    /** The items as a JSON array; set by NativePlayerPlugin.play, since a long list may not fit
     *  into the Intent. */
    public static String pendingItems;

    // The open player, to which deliverList hands the lists that setList sends.
    private static volatile PlayerActivity shown;

    private static final long DELAY_STEP_US = 50_000;
    private static final long LINE_MS = 4000;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private final Handler ui = new Handler(Looper.getMainLooper());
    SyncRenderersFactory factory;
    ExoPlayer player;
    DefaultHttpDataSource.Factory http;
    boolean tv;

    JSONArray items;
    int index;
    boolean live;
    // The channel left last (list and index), for LAST_CHANNEL.
    private JSONArray previousItems;
    private int previous;
    private JSONArray categories;
    private String category;
    private String[] langs;
    private String subMode;
    private String audioLang;
    private String multiviewExtra;
    private String error;
    private boolean multiview;

    // The channel list shows listItems of listCategory; awaitedKey is the category asked for.
    private JSONArray listItems;
    private String listCategory;
    private String awaitedKey;

    TextView channelLine;
    private final Runnable hideLine = () -> channelLine.setVisibility(View.GONE);
    private SurfaceView surface;
    private TextView subtitles;
    private ScrollView panelScroll;
    private LinearLayout panel;
    private Supplier<List<Row>> panelRows;
    private final List<Row> rows = new ArrayList<>();
    private int selected;

    // Auto frame rate: afrMode stays off without the caller's purchase flag. afrFound is the
    // display mode found before the first switch, restored on leaving (-1: no switch made);
    // afrKnown marks that the playing stream's rate, declared or measured, has been applied.
    private int afrMode = AvOutput.AFR_OFF;
    private int afrFound = -1;
    private volatile boolean afrKnown;
    private final AfrLogic.Estimator afrEstimator = new AfrLogic.Estimator();

    // The epgUrl, oledSafe and record extras. The guide stays null until it has loaded (an empty
    // one when it could not be read); recId is the recording this player started.
    private static final long OLED_MS = 4000;
    private String epgUrl;
    private Epg guide;
    private boolean oledSafe;
    private JSONObject recordExtra;
    private String recId;
    private boolean oledIdle;
    private final Runnable oledHide = this::hideOverlays;

    // Timeshift: the ring takes a quarter of the free cache space up to a cap and keeps one hour
    // of the channel; below the minimum the channel plays without it. The caller's timeshift
    // flag is the purchase gate.
    private static final long TS_MAX_BYTES = 2L << 30;
    private static final long TS_MIN_BYTES = 64L << 20;
    private static final long TS_WINDOW_MS = 3_600_000;
    private static final long TS_STEP_MS = 10_000;
    // Only MPEG-TS goes through the ring; subtitles are parsed while extracting, as media3 wants.
    private static final ExtractorsFactory TS_EXTRACTOR =
            () -> new Extractor[] {new TsExtractor(new DefaultSubtitleParserFactory())};
    private TimeshiftRing tsRing;
    // Set once the player has left the screen, so that a channel resumes live.
    private boolean stopped;
    private TimeshiftRecorder tsRecorder;
    private TimeshiftOverlay tsOverlay;
    // The ring time where the playing source starts, so the player's position maps to ring time;
    // tsShifted is set while behind live by the user's choice (paused or stepped back).
    private long tsAnchorMs;
    private boolean tsShifted;
    // How far live play trailed the ring's newest point when it was left; the overlay counts the
    // time behind from what was on screen as live, not from the recorder's edge.
    private long tsLagMs;
    private long tsShowUntil;
    private final Runnable tsTicker = this::tsTick;
    private final TimeshiftOverlay.Listener tsListener = new TimeshiftOverlay.Listener() {
        @Override
        public void onSeekFraction(float fraction) {
            TimeshiftRing ring = tsRing;
            float f = Math.max(0f, Math.min(1f, fraction));
            if (ring != null) tsSeek(ring.tailMs() + (long) (f * (ring.headMs() - ring.tailMs())));
        }

        @Override
        public void onToggle() {
            tsToggle();
        }

        @Override
        public void onLive() {
            tsSeek(Long.MAX_VALUE);
        }
    };

    /** One line of the on-screen list: a header when it has neither pick nor step. */
    private static final class Row {
        final String text;
        final Runnable pick;
        final IntConsumer step;
        final boolean current;

        Row(String text, Runnable pick, IntConsumer step, boolean current) {
            this.text = text;
            this.pick = pick;
            this.step = step;
            this.current = current;
        }
    }

    /** Called by setList on the plugin thread. Only a list this player asked for is taken. */
    static void deliverList(String key, String json) {
        PlayerActivity activity = shown;
        if (activity != null) activity.runOnUiThread(() -> activity.onListDelivered(key, json));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        items = parse(pendingItems);
        index = Math.max(0, Math.min(in.getIntExtra("index", 0), items.length() - 1));
        live = in.getBooleanExtra("live", true);
        previousItems = items;
        previous = in.getIntExtra("previous", -1);
        categories = parse(in.getStringExtra("categories"));
        category = in.getStringExtra("category");
        String langList = in.getStringExtra("langs");
        langs = langList == null || langList.isEmpty() ? new String[0] : langList.split(",");
        subMode = in.getStringExtra("subMode");
        multiviewExtra = in.getStringExtra("multiview");
        UiModeManager mode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Same TV test as MainActivity; it picks the TV or touch hints.
        tv = (mode != null && mode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        buildViews();
        startExtras(in);

        factory = new SyncRenderersFactory(this, AvOutput.passthroughAuto(AvOutput.prefs(this)));
        http = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
        String ua = in.getStringExtra("userAgent");
        if (ua != null) http.setUserAgent(ua);
        // DefaultDataSource keeps file:// and content:// items (downloads) playable as well.
        player = new ExoPlayer.Builder(this, factory)
                .setMediaSourceFactory(
                        new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http)))
                .build();
        player.setVideoSurfaceView(surface);
        afrInit();
        player.addListener(this);
        player.setTrackSelectionParameters(
                subtitleParams(player.getTrackSelectionParameters(), langs, subMode, null));
        shown = this;
        startStream(live ? 0 : in.getLongExtra("startMs", 0));
        // With oledSafe the overlays shown at the start go too when no input follows.
        noteInput();
    }

    private void buildViews() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        surface = new SurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER));
        subtitles = text(this, 22);
        subtitles.setGravity(Gravity.CENTER);
        subtitles.setShadowLayer(4, 0, 0, 0xFF000000);
        FrameLayout.LayoutParams subLp = new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM);
        subLp.bottomMargin = dp(this, 36);
        root.addView(subtitles, subLp);
        channelLine = text(this, 24);
        channelLine.setBackgroundColor(0xB3000000);
        channelLine.setPadding(dp(this, 20), dp(this, 12), dp(this, 20), dp(this, 12));
        FrameLayout.LayoutParams lineLp = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP);
        lineLp.setMargins(dp(this, 28), dp(this, 24), dp(this, 28), 0);
        root.addView(channelLine, lineLp);
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panelScroll = new ScrollView(this);
        panelScroll.setBackgroundColor(0xE6101218);
        panelScroll.addView(panel);
        panelScroll.setVisibility(View.GONE);
        root.addView(panelScroll,
                new FrameLayout.LayoutParams(dp(this, 380), MATCH, Gravity.START));
        // On touch a tap opens the channel list (or closes an open list), a long press the options.
        root.setOnClickListener(v -> {
            if (panelOpen()) closePanel();
            else if (live) showChannels();
        });
        root.setOnLongClickListener(v -> {
            showOptions();
            return true;
        });
        setContentView(root);
    }

    /** Plays items[index]; the one place a stream starts (startMs > 0 only for a video). */
    void startStream(long startMs) {
        releaseStream();
        error = null;
        afrReset();
        JSONObject item = items.optJSONObject(index);
        MediaItem media = MediaItem.fromUri(item == null ? "" : item.optString("url"));
        if (startMs > 0) player.setMediaItem(media, startMs);
        else player.setMediaItem(media);
        tsStart(item);
        player.prepare();
        player.play();
        showChannelLine();
    }

    /** Stops the playing stream; every zap and the close go through here. */
    void releaseStream() {
        player.stop();
        subtitles.setText("");
        tsStop();
    }

    /** Shows the playing item's name for a few seconds. */
    void showChannelLine() {
        JSONObject item = items.optJSONObject(index);
        channelLine.setText(item == null ? "" : item.optString("name"));
        channelLine.append(extrasLine());
        channelLine.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideLine);
        ui.postDelayed(hideLine, LINE_MS);
    }

    // Switches to item i of list, remembering the channel left for LAST_CHANNEL.
    private void switchTo(JSONArray list, int i) {
        previousItems = items;
        previous = index;
        items = list;
        index = i;
        startStream(0);
    }

    // Channel up (+1) or down (-1), wrapping round at the ends of the list.
    private void zap(int delta) {
        if (items.length() > 1) switchTo(items, Math.floorMod(index + delta, items.length()));
    }

    private void lastChannel() {
        // The previous index may come from the caller, so it is checked against its list.
        if (previous < 0 || previous >= previousItems.length()
                || (previousItems == items && previous == index)) {
            say(R.string.no_previous);
            return;
        }
        switchTo(previousItems, previous);
    }

    private void toggleFavorite() {
        JSONObject item = items.optJSONObject(index);
        if (item == null) return;
        boolean fav = !item.optBoolean("fav");
        try {
            item.put("fav", fav);
        } catch (JSONException ignored) {
            // A boolean value for a non-null key is always accepted.
        }
        NativePlayerPlugin.emitFavorite(index, fav);
        say(fav ? R.string.favorite_added : R.string.favorite_removed);
    }

    // Keys are taken before the views see them, so the list's selection stays ours, not focus.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        noteInput();
        int code = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (panelOpen() ? panelKey(code) : playerKey(code))) return true;
        return super.dispatchKeyEvent(event);
    }

    /** Keys while no list is open; false leaves the key to the system (Back included). */
    boolean playerKey(int keyCode) {
        if (tsKey(keyCode)) return true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                if (live) zap(1);
            }
            case KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                if (live) zap(-1);
            }
            case KeyEvent.KEYCODE_LAST_CHANNEL -> {
                if (live) lastChannel();
            }
            case KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                if (live) showChannels();
            }
            case KeyEvent.KEYCODE_BOOKMARK -> toggleFavorite();
            case KeyEvent.KEYCODE_MENU -> showOptions();
            default -> {
                return false;
            }
        }
        return true;
    }

    private boolean panelKey(int keyCode) {
        // A list of headers only has no selected row.
        Row row = selected < 0 ? header("") : rows.get(selected);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP -> select(selected - 1, -1);
            case KeyEvent.KEYCODE_DPAD_DOWN -> select(selected + 1, 1);
            case KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                int dir = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                if (row.step != null) row.step.accept(dir);
            }
            case KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                if (row.pick != null) row.pick.run();
            }
            case KeyEvent.KEYCODE_MENU -> closePanel();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (panelOpen()) closePanel();
        else close();
    }

    /** Hands the result to NativePlayerPlugin.onPlayerClosed and leaves. */
    private void close() {
        Intent data = new Intent();
        long duration = player.getDuration();
        data.putExtra("positionMs", Math.max(0, player.getCurrentPosition()));
        data.putExtra("durationMs", live || duration == C.TIME_UNSET ? 0 : duration);
        data.putExtra("index", index);
        if (error != null) data.putExtra("error", error);
        if (multiview) data.putExtra("multiview", true);
        setResult(RESULT_OK, data);
        finish();
    }

    // ---------- The channel list and the options, one list view for both ----------

    private void showChannels() {
        listItems = items;
        listCategory = category;
        awaitedKey = null;
        openPanel(this::channelRows);
    }

    private List<Row> channelRows() {
        List<Row> out = new ArrayList<>();
        if (categories.length() > 0) out.add(header(getString(R.string.categories)));
        for (int i = 0; i < categories.length(); i++) {
            JSONObject cat = categories.optJSONObject(i);
            String key = cat == null ? "" : cat.optString("key");
            String name = cat == null ? key : cat.optString("name", key);
            String mark = key.equals(listCategory) ? "• " : "";
            out.add(new Row(mark + name, () -> pickCategory(key), null, false));
        }
        out.add(header(getString(R.string.channels)));
        if (awaitedKey != null) out.add(header(getString(R.string.loading)));
        for (int i = 0; awaitedKey == null && i < listItems.length(); i++) {
            JSONObject item = listItems.optJSONObject(i);
            JSONArray list = listItems;
            int at = i;
            // The playing channel is selected; in another category's list, its first channel.
            boolean current = list == items ? i == index : i == 0;
            out.add(new Row(item == null ? "" : item.optString("name"),
                    () -> pickChannel(list, at), null, current));
        }
        out.add(header(getString(tv ? R.string.category_hint : R.string.category_hint_touch)));
        return out;
    }

    private void pickCategory(String key) {
        listCategory = key;
        awaitedKey = key;
        NativePlayerPlugin.emitCategory(key);
        NativePlayerPlugin.emitList(key);
        refreshPanel();
    }

    private void onListDelivered(String key, String json) {
        if (isFinishing() || !key.equals(awaitedKey)) return;
        awaitedKey = null;
        listItems = parse(json);
        if (panelOpen()) openPanel(this::channelRows);
    }

    private void pickChannel(JSONArray list, int at) {
        closePanel();
        // The picked channel's list becomes the player's list.
        if (list != items) category = listCategory;
        if (list != items || at != index) switchTo(list, at);
    }

    private void showOptions() {
        openPanel(this::optionRows);
    }

    /** The options, built in this one place. */
    private List<Row> optionRows() {
        List<Row> out = new ArrayList<>();
        out.add(header(getString(R.string.options)));
        out.add(new Row(delayLabel(R.string.audio_delay, factory.audioDelayUs), null, d -> {
            factory.audioDelayUs += d * DELAY_STEP_US;
            refreshPanel();
        }, true));
        out.add(new Row(delayLabel(R.string.sub_delay, factory.subtitleDelayUs), null, d -> {
            factory.subtitleDelayUs += d * DELAY_STEP_US;
            refreshPanel();
        }, false));
        JSONObject item = items.optJSONObject(index);
        boolean fav = item != null && item.optBoolean("fav");
        out.add(new Row(getString(R.string.favorite) + (fav ? "  ★" : "  ☆"), () -> {
            toggleFavorite();
            refreshPanel();
        }, null, false));
        if (multiviewExtra != null) {
            out.add(new Row(getString(R.string.mv_screen), () -> {
                multiview = true;
                close();
            }, null, false));
        }
        addRecordRow(out);
        return out;
    }

    private String delayLabel(int res, long delayUs) {
        return "◀  " + getString(res, delayUs / 1000) + "  ▶";
    }

    private static Row header(String text) {
        return new Row(text, null, null, false);
    }

    private boolean panelOpen() {
        return panelScroll.getVisibility() == View.VISIBLE;
    }

    // Opens the list with the rows source gives, selecting its current row.
    private void openPanel(Supplier<List<Row>> source) {
        panelRows = source;
        rows.clear();
        rows.addAll(source.get());
        selected = -1;
        for (int i = 0; i < rows.size() && selected < 0; i++) if (rows.get(i).current) selected = i;
        if (selected < 0) select(0, 1);
        render();
    }

    // Rebuilds the open list from its source, keeping the selection.
    private void refreshPanel() {
        if (!panelOpen()) return;
        rows.clear();
        rows.addAll(panelRows.get());
        if (selected >= rows.size() || !selectable(rows.get(selected))) select(0, 1);
        render();
    }

    private void closePanel() {
        panelScroll.setVisibility(View.GONE);
    }

    private static boolean selectable(Row row) {
        return row.pick != null || row.step != null;
    }

    // Moves to the nearest selectable row from i in direction dir; stays put at the ends.
    private void select(int i, int dir) {
        while (i >= 0 && i < rows.size() && !selectable(rows.get(i))) i += dir;
        if (i < 0 || i >= rows.size()) return;
        selected = i;
        if (panelOpen()) render();
    }

    private void render() {
        panel.removeAllViews();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            TextView view = text(this, selectable(row) ? 18 : 14);
            view.setText(row.text);
            view.setPadding(dp(this, 20), dp(this, 10), dp(this, 20), dp(this, 10));
            if (i == selected) view.setBackgroundColor(0xFF5B8CFF);
            int at = i;
            if (row.pick != null) view.setOnClickListener(v -> {
                selected = at;
                row.pick.run();
            });
            // On touch the left half of a step row steps down, the right half up.
            if (row.step != null) view.setOnTouchListener((v, e) -> {
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    selected = at;
                    row.step.accept(e.getX() < v.getWidth() / 2f ? -1 : 1);
                }
                return true;
            });
            panel.addView(view);
        }
        panelScroll.setVisibility(View.VISIBLE);
        View target = panel.getChildAt(selected);
        if (target != null) panelScroll.post(() -> panelScroll.scrollTo(0, target.getTop()));
    }

    // ---------- The guide, oledSafe and record extras ----------

    /** Reads the extras; a guide is loaded once, on a background thread. */
    private void startExtras(Intent in) {
        epgUrl = in.getStringExtra("epgUrl");
        oledSafe = in.getBooleanExtra("oledSafe", false);
        String record = in.getStringExtra("record");
        try {
            recordExtra = record == null ? null : new JSONObject(record);
        } catch (JSONException e) {
            recordExtra = null;
        }
        if (epgUrl == null) return;
        String ua = in.getStringExtra("userAgent");
        new Thread(() -> {
            Epg loaded;
            try {
                loaded = Epg.load(epgUrl, ua);
            } catch (Exception e) {
                // An unreadable guide counts as an empty one, so the line says there is none.
                loaded = new Epg();
            }
            Epg result = loaded;
            ui.post(() -> {
                guide = result;
                if (!isDestroyed() && channelLine.getVisibility() == View.VISIBLE) {
                    showChannelLine();
                }
            });
        }, "epg").start();
    }

    /** The playing item's programme now, or null without a guide, an epgId or a programme. */
    private Epg.Programme programmeNow() {
        JSONObject item = items.optJSONObject(index);
        return guide == null || item == null ? null
                : guide.now(item.optString("epgId", null), System.currentTimeMillis());
    }

    /** The lines the extras add under the channel name. */
    private String extrasLine() {
        StringBuilder sb = new StringBuilder();
        if (guide != null) {
            Epg.Programme now = programmeNow();
            sb.append('\n').append(now == null
                    ? getString(R.string.no_epg) : getString(R.string.now, now.title));
        }
        JSONObject rec = recording();
        if (rec != null) {
            sb.append('\n')
                    .append(getString(R.string.rec_recording_until, clock(rec.optLong("stopAt"))));
        }
        return sb.toString();
    }

    private String clock(long ms) {
        return DateFormat.getTimeFormat(this).format(new Date(ms));
    }

    /** This player's recording while it is pending or running on the playing channel, or null. */
    private JSONObject recording() {
        JSONObject rec = recId == null ? null : RecordStore.get(this, recId);
        JSONObject item = items.optJSONObject(index);
        String status = rec == null ? "" : rec.optString("status");
        if (item == null || !("scheduled".equals(status) || "recording".equals(status))) {
            return null;
        }
        JSONArray urls = rec.optJSONArray("urls");
        return urls != null && item.optString("url").equals(urls.optString(0)) ? rec : null;
    }

    /** When a recording started now stops: the programme's end, else record's stopAt; 0: none. */
    private long recordEnd() {
        Epg.Programme now = programmeNow();
        if (now != null) return now.stop;
        long stopAt = recordExtra.optLong("stopAt", 0);
        return stopAt > System.currentTimeMillis() ? stopAt : 0;
    }

    /** The options row that records the playing channel or stops it; only with record. */
    private void addRecordRow(List<Row> out) {
        // Only a channel is recorded.
        if (recordExtra == null || !live) return;
        if (recording() != null) {
            out.add(new Row(getString(R.string.rec_stop), () -> {
                RecordService.stop(this, recId);
                recId = null;
                closePanel();
                say(R.string.rec_stopped);
            }, null, false));
            return;
        }
        long end = recordEnd();
        out.add(new Row(end > 0 ? getString(R.string.rec_until, clock(end))
                : getString(R.string.rec_record), this::startRecording, null, false));
    }

    /** Records the playing channel until recordEnd(), making the entry Recorder.schedule makes. */
    private void startRecording() {
        closePanel();
        JSONObject item = items.optJSONObject(index);
        long end = recordEnd();
        if (item == null || end == 0) {
            say(R.string.rec_no_guide);
            return;
        }
        Epg.Programme now = programmeNow();
        long start = System.currentTimeMillis();
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        JSONObject rec = new JSONObject();
        try {
            rec.put("id", id).put("title", now == null ? "" : now.title)
                    .put("channel", item.optString("name"));
            if (item.has("key")) rec.put("channelKey", item.optString("key"));
            rec.put("urls", new JSONArray().put(item.optString("url")))
                    .put("start", start).put("stop", end).put("startAt", start).put("stopAt", end)
                    .put("status", "scheduled").put("createdAt", start).put("bytes", 0);
        } catch (JSONException ignored) {
            // Plain values under non-null keys are always accepted.
        }
        RecordStore.add(this, rec);
        try {
            RecordService.start(this, id);
        } catch (Exception e) {
            // As in Recorder.schedule: a service that cannot start now is woken by an alarm.
            RecordAlarmReceiver.schedule(this, id, start + 1000);
        }
        recId = id;
        showChannelLine();
    }

    /** Input keeps the overlays up; with oledSafe they all go once it stops for OLED_MS. */
    private void noteInput() {
        if (!oledSafe) return;
        oledIdle = false;
        ui.removeCallbacks(oledHide);
        ui.postDelayed(oledHide, OLED_MS);
    }

    /**
     * False while oledSafe keeps the overlays away for want of input and the picture moves; the
     * timeshift bar's refresh asks this. While paused the bar stays: it tells the user so.
     */
    boolean oledAllows() {
        return !oledIdle || !player.getPlayWhenReady();
    }

    private void hideOverlays() {
        oledIdle = true;
        channelLine.setVisibility(View.GONE);
        closePanel();
        ViewGroup root = (ViewGroup) channelLine.getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TimeshiftOverlay && !oledAllows()) v.setVisibility(View.GONE);
        }
    }

    // Touches arrive here; the keys the player takes are noted in dispatchKeyEvent.
    @Override
    public void onUserInteraction() {
        noteInput();
    }

    // ---------- Player events ----------

    @Override
    public void onPlayerError(PlaybackException e) {
        if (tsError(e)) return;
        error = e.getErrorCodeName();
        Toast.makeText(this, getString(R.string.playback_error, error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        afrTracks(tracks);
        String lang = null;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSelected(i)) lang = group.getTrackFormat(i).language;
            }
        }
        // Only "foreign" depends on the audio language, so only its change reapplies the rule.
        if (!"foreign".equals(subMode) || Objects.equals(lang, audioLang)) return;
        audioLang = lang;
        player.setTrackSelectionParameters(
                subtitleParams(player.getTrackSelectionParameters(), langs, subMode, lang));
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        StringBuilder sb = new StringBuilder();
        for (Cue cue : cueGroup.cues) {
            if (cue.text == null) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(cue.text);
        }
        subtitles.setText(sb);
    }

    /**
     * Preferred audio and subtitle languages from langs, and subtitles by subMode: "always" in a
     * preferred language, "foreign" only while the audio (audioLang, null if unknown) is in none
     * of langs, "off" never. Without a subMode the text tracks are left to ExoPlayer.
     */
    static TrackSelectionParameters subtitleParams(TrackSelectionParameters base, String[] langs,
            String subMode, String audioLang) {
        TrackSelectionParameters.Builder b = base.buildUpon()
                .setPreferredAudioLanguages(langs)
                .setPreferredTextLanguages(langs);
        if (subMode == null) return b.build();
        boolean show = "always".equals(subMode)
                || ("foreign".equals(subMode) && !inLangs(audioLang, langs));
        return b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !show).build();
    }

    // Compares primary language subtags, so "tur" matches "tr" and "en-US" matches "en".
    private static boolean inLangs(String lang, String[] langs) {
        if (lang == null) return false;
        String primary = Util.normalizeLanguageCode(lang).split("-")[0];
        for (String l : langs) {
            if (Util.normalizeLanguageCode(l).split("-")[0].equals(primary)) return true;
        }
        return false;
    }

    // ---------- Auto frame rate ----------

    /** Turns AFR on for this player and measures rendered frames for streams declaring no rate. */
    private void afrInit() {
        int stored = AvOutput.afrMode(AvOutput.prefs(this));
        // The afr extra is the caller's purchase flag; the stored setting alone does not unlock.
        if (!getIntent().getBooleanExtra("afr", false)) {
            if (stored != AvOutput.AFR_OFF) say(R.string.afr_premium);
            return;
        }
        afrMode = stored;
        if (afrMode == AvOutput.AFR_OFF) return;
        // Called on the playback thread; the switch itself is made on the main thread.
        player.setVideoFrameMetadataListener((timeUs, releaseNs, format, mediaFormat) -> {
            if (afrKnown) return;
            afrEstimator.add(timeUs);
            float fps = afrEstimator.ready() ? afrEstimator.fps() : 0f;
            if (fps <= 0f) return;
            afrKnown = true;
            ui.post(() -> afrApply(fps));
        });
    }

    /** A new stream is measured afresh. */
    private void afrReset() {
        afrKnown = false;
        afrEstimator.reset();
    }

    /** The video format's declared rate, when it has one, decides the mode. */
    private void afrTracks(Tracks tracks) {
        if (afrMode == AvOutput.AFR_OFF || afrKnown) return;
        float fps = 0f;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                float declared = AfrLogic.snap(group.getTrackFormat(i).frameRate);
                // The selected track's rate wins; with none selected the first declared one,
                // the stream's rate all the same, is taken.
                if (declared > 0f && (fps == 0f || group.isTrackSelected(i))) fps = declared;
            }
        }
        if (fps <= 0f) return;
        afrKnown = true;
        afrApply(fps);
    }

    /** Prefers the display mode AfrLogic picks for fps, if it is not the one in use. */
    private void afrApply(float fps) {
        if (isFinishing() || isDestroyed()) return;
        Display display = AvOutput.display(this);
        List<AfrLogic.Mode> modes = AvOutput.modes(display);
        AfrLogic.Mode current = AvOutput.current(display);
        int id = AfrLogic.pick(modes, current, fps);
        if (id < 0 || id == current.id) return;
        float hz = AvOutput.refreshOf(modes, id);
        if (afrMode == AvOutput.AFR_SEAMLESS) {
            // Alternative refresh rates, the ones a switch to is seamless, exist from API 31.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                say(R.string.afr_seamless_old);
                return;
            }
            boolean seamless = false;
            for (float r : display.getMode().getAlternativeRefreshRates()) {
                seamless |= Math.abs(r - hz) < 0.01f;
            }
            if (!seamless) return;
        }
        if (afrFound < 0) afrFound = current.id;
        AvOutput.preferMode(this, id);
        Toast.makeText(this, getString(R.string.afr_switched, AvOutput.hz(hz)),
                Toast.LENGTH_SHORT).show();
    }

    /** Leaving the player gives the display back the mode it had. */
    private void afrLeave() {
        if (afrFound >= 0) AvOutput.preferMode(this, afrFound);
    }

    // ---------- Timeshift: the channel recorded into a ring on disk, played from there ----------

    /** A live channel with the timeshift flag is recorded and played from the ring instead of
     *  the media item startStream set; without room for the ring it plays directly. */
    private void tsStart(JSONObject item) {
        if (!live || item == null || !getIntent().getBooleanExtra("timeshift", false)) return;
        long capacity = Math.min(getCacheDir().getUsableSpace() / 4, TS_MAX_BYTES);
        if (capacity < TS_MIN_BYTES) {
            say(R.string.ts_no_space);
            return;
        }
        try {
            tsRing = new TimeshiftRing(new File(getCacheDir(), "timeshift.ts"), capacity);
        } catch (IOException e) {
            say(R.string.ts_unavailable);
            return;
        }
        String ua = getIntent().getStringExtra("userAgent");
        // The recorder sets the header as given, so a missing agent becomes the system's one.
        if (ua == null) ua = System.getProperty("http.agent", "");
        tsRecorder = new TimeshiftRecorder(item.optString("url"), ua, tsRing);
        tsRecorder.start();
        if (tsOverlay == null) {
            tsOverlay = new TimeshiftOverlay(this, tv, tsListener);
            ((ViewGroup) surface.getParent()).addView(tsOverlay,
                    new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM));
        }
        tsPlay(0, TimeshiftDataSource.publish(tsRing));
        tsTick();
    }

    /** Zapping and closing stop the recorder and drop the ring. */
    private void tsStop() {
        ui.removeCallbacks(tsTicker);
        if (tsRecorder != null) tsRecorder.stop();
        if (tsRing != null) {
            TimeshiftDataSource.unpublish(tsRing);
            tsRing.close();
        }
        tsRecorder = null;
        tsRing = null;
        tsShifted = false;
        if (tsOverlay != null) tsOverlay.setVisibility(View.GONE);
    }

    // Plays the ring from a URI whose first byte is at ring time anchorMs.
    private void tsPlay(long anchorMs, Uri uri) {
        tsAnchorMs = anchorMs;
        player.setMediaSource(new ProgressiveMediaSource.Factory(
                new TimeshiftDataSource.Factory(http), TS_EXTRACTOR)
                .createMediaSource(MediaItem.fromUri(uri)));
        player.prepare();
    }

    // The ring time on screen: the player's position counts from the start of the ring source.
    private long tsPlayhead() {
        return tsAnchorMs + Math.max(0, player.getCurrentPosition());
    }

    /** Moves to ring time ms; at or past the newest point it returns to live. */
    private void tsSeek(long ms) {
        TimeshiftRing ring = tsRing;
        if (ring == null || !ring.hasIndex()) return;
        tsLeaveLive(ring);
        // A point no further back than live play trailed counts as live.
        tsShifted = ms < ring.headMs() - tsLagMs;
        TimeshiftRing.Entry entry = ring.seekPoint(tsShifted ? ms : ring.headMs());
        tsPlay(entry.ms, TimeshiftDataSource.uriAt(entry.offset));
        if (!tsShifted) player.play();
        tsShowUntil = SystemClock.uptimeMillis() + LINE_MS;
        tsTick();
    }

    private void tsLeaveLive(TimeshiftRing ring) {
        if (!tsShifted) tsLagMs = Math.max(0, ring.headMs() - tsPlayhead());
    }

    private void tsToggle() {
        TimeshiftRing ring = tsRing;
        if (ring == null) {
            // Without the caller's flag pausing a channel is a premium feature.
            boolean allowed = getIntent().getBooleanExtra("timeshift", false);
            say(allowed ? R.string.ts_unavailable : R.string.ts_premium);
            return;
        }
        if (player.getPlayWhenReady()) {
            // The recorder goes on, so the paused picture falls behind live.
            tsLeaveLive(ring);
            tsShifted = true;
            player.pause();
        } else {
            player.play();
            // A long pause may have left the paused point out of the kept window.
            if (ring.hasIndex() && tsPlayhead() < ring.tailMs()) {
                say(R.string.ts_trimmed);
                tsSeek(ring.tailMs());
            }
        }
        tsShowUntil = SystemClock.uptimeMillis() + LINE_MS;
        tsTick();
    }

    /** Pause and play keys, and the seek keys while the ring records; only on channels. */
    private boolean tsKey(int keyCode) {
        if (!live) return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> tsToggle();
            case KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY -> {
                if ((keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) == player.getPlayWhenReady()) {
                    tsToggle();
                }
            }
            // OK pauses only while shifted (the overlay's hint says so); live it opens the list.
            case KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (tsRing == null || !tsShifted) return false;
                tsToggle();
            }
            case KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND,
                    KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                if (tsRing == null) return false;
                boolean back = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND;
                // Live is already the newest point; there is nothing ahead of it.
                if (back || tsShifted) tsSeek(tsPlayhead() + (back ? -TS_STEP_MS : TS_STEP_MS));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A stream the recorder can't take plays directly; a point that fell out of the ring moves
     *  to the oldest one. True when the error was the ring's. */
    private boolean tsError(PlaybackException e) {
        TimeshiftRing ring = tsRing;
        if (ring == null) return false;
        if (ring.failure() != null) {
            tsFallback();
            return true;
        }
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof TimeshiftRing.BehindException) {
                say(R.string.ts_trimmed);
                tsSeek(ring.tailMs());
                return true;
            }
        }
        return false;
    }

    private void tsFallback() {
        JSONObject item = items.optJSONObject(index);
        player.stop();
        tsStop();
        say(R.string.ts_unavailable);
        player.setMediaItem(MediaItem.fromUri(item == null ? "" : item.optString("url")));
        player.prepare();
        player.play();
    }

    /** Twice a second while the ring records: keeps its window, notices a recorder failure and
     *  refreshes the overlay, shown while shifted or paused (always on touch, for its buttons). */
    private void tsTick() {
        TimeshiftRing ring = tsRing;
        ui.removeCallbacks(tsTicker);
        if (ring == null) return;
        if (ring.failure() != null) {
            tsFallback();
            return;
        }
        ring.trimToWindow(TS_WINDOW_MS);
        boolean paused = !player.getPlayWhenReady();
        boolean shown = !tv || tsShifted || paused || SystemClock.uptimeMillis() < tsShowUntil;
        shown &= oledAllows();
        tsOverlay.setVisibility(shown ? View.VISIBLE : View.GONE);
        long head = ring.headMs();
        long tail = ring.tailMs();
        long at = tsPlayhead();
        // The oldest point's wall-clock time, counted back from now by the time the ring spans.
        String start = tail < 0 ? "" : clock(System.currentTimeMillis() - (head - tail));
        float fraction = !tsShifted || head <= tail ? 1f : (float) (at - tail) / (head - tail);
        tsOverlay.update(start, fraction, head - at - tsLagMs, paused, !tsShifted);
        ui.postDelayed(tsTicker, 500);
    }

    // ---------- Lifecycle and small helpers ----------

    @Override
    protected void onStart() {
        super.onStart();
        if (player == null) return;
        // Without timeshift a channel comes back live, not from where it was left.
        if (stopped && live && tsRing == null) player.seekToDefaultPosition();
        player.play();
    }

    @Override
    protected void onStop() {
        // Nothing plays while the player is not visible.
        stopped = true;
        if (player != null) player.pause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        afrLeave();
        if (shown == this) shown = null;
        ui.removeCallbacksAndMessages(null);
        if (player != null) {
            releaseStream();
            player.release();
        }
        super.onDestroy();
    }

    void say(int res) {
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
    }

    static TextView text(Context context, int sp) {
        TextView view = new TextView(context);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return view;
    }

    static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    static JSONArray parse(String json) {
        try {
            return json == null ? new JSONArray() : new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
