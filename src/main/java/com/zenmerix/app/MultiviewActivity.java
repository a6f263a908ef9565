package com.zenmerix.app;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The multiview grid: one ExoPlayer a tile, the focused tile marked and the only one with sound.
 * Down from the bottom row opens the pick row (tile layout, categories, channels); a pick fills
 * an empty cell or, with none left, replaces the focused tile's channel. OK plays the focused
 * tile full screen and Back leaves; both hand the tiles to NativePlayerPlugin.onMultiviewClosed.
 */
public class MultiviewActivity extends Activity {

    /** The items as a JSON array; set by NativePlayerPlugin.multiview, since a long list may not
     *  fit into the Intent. */
    public static String pendingItems;

    // The open multiview, to which deliverList hands the lists that setList sends.
    private static volatile MultiviewActivity shown;

    private static final int ACCENT = 0xFF5B8CFF;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private final List<Tile> tiles = new ArrayList<>();
    // Every channel seen so far by key, so a tile still finds its url after the list changed.
    private final Map<String, JSONObject> known = new HashMap<>();
    private MultiviewLayout.Plan plan;
    private int avc, hevc, max, focus;
    private boolean tv;
    private JSONArray categories;
    private String category;
    // The pick row shows listItems of listCategory; awaitedKey is the category asked for, and
    // listKey the key of the list delivered last (null while the list is the caller's).
    private JSONArray listItems;
    private String listCategory, awaitedKey, listKey;

    private FrameLayout root;
    private final List<TextView> emptyCells = new ArrayList<>();
    private TextView hint;
    private LinearLayout pickRow;
    private final List<List<Entry>> lines = new ArrayList<>();
    private int line, entry;

    /** One choice of the pick row; pick is null for a line's title. */
    private static final class Entry {
        final String text;
        final Runnable pick;
        final boolean current;

        Entry(String text, Runnable pick, boolean current) {
            this.text = text;
            this.pick = pick;
            this.current = current;
        }
    }

    /** Called by setList on the plugin thread. Only a list this multiview asked for is taken. */
    static void deliverList(String key, String json) {
        MultiviewActivity activity = shown;
        if (activity != null) activity.runOnUiThread(() -> activity.onListDelivered(key, json));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        listItems = PlayerActivity.parse(pendingItems);
        remember(listItems);
        JSONArray keys = PlayerActivity.parse(in.getStringExtra("tiles"));
        max = in.getIntExtra("max", 0);
        categories = PlayerActivity.parse(in.getStringExtra("categories"));
        category = in.getStringExtra("category");
        listCategory = category;
        int[] decoders = AvOutput.decoderInstances();
        avc = decoders[0];
        hevc = decoders[1];
        plan = MultiviewLayout.plan(keys.length(), avc, hevc);
        if (plan.tiles == MultiviewLayout.IMPOSSIBLE) {
            say(getString(R.string.mv_impossible));
            Intent data = new Intent().putExtra("action", "back")
                    .putExtra("focus", in.getIntExtra("focus", 0));
            String[] given = new String[keys.length()];
            for (int i = 0; i < given.length; i++) given[i] = keys.optString(i);
            setResult(RESULT_OK, data.putExtra("tiles", given));
            finish();
            return;
        }
        sayPlan(plan);
        UiModeManager mode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Same TV test as MainActivity; it picks the TV or touch hint.
        tv = (mode != null && mode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        buildViews();
        // Tiles past what the plan allows are left out.
        for (int i = 0; i < keys.length() && i < plan.tiles; i++) addTile(keys.optString(i));
        focus = Math.max(0, Math.min(in.getIntExtra("focus", 0), tiles.size() - 1));
        shown = this;
        refresh();
    }

    private void buildViews() {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        for (int i = 0; i < 4; i++) {
            TextView cell = text(16);
            cell.setText(R.string.mv_empty);
            cell.setGravity(Gravity.CENTER);
            cell.setBackgroundColor(0xFF15181F);
            cell.setOnClickListener(v -> openPick());
            emptyCells.add(cell);
            root.addView(cell, new FrameLayout.LayoutParams(0, 0));
        }
        hint = text(13);
        hint.setText(tv ? R.string.mv_hint_tv : R.string.mv_hint_touch);
        hint.setPadding(dp(12), dp(4), dp(12), dp(4));
        int bottom = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        root.addView(hint, new FrameLayout.LayoutParams(WRAP, WRAP, bottom));
        pickRow = new LinearLayout(this);
        pickRow.setOrientation(LinearLayout.VERTICAL);
        pickRow.setBackgroundColor(0xE6101218);
        pickRow.setPadding(dp(16), dp(8), dp(16), dp(8));
        pickRow.setVisibility(View.GONE);
        root.addView(pickRow, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM));
        // The cells follow the screen's size, known only once laid out.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) root.post(this::refresh);
        });
        setContentView(root);
    }

    /** A tile: its own player on its own SyncRenderersFactory, a name and a state line. */
    private final class Tile implements Player.Listener {
        String key;
        final FrameLayout frame = new FrameLayout(MultiviewActivity.this);
        final TextView name = text(14);
        final TextView state = text(16);
        final ExoPlayer player;

        Tile(String key) {
            SurfaceView surface = new SurfaceView(MultiviewActivity.this);
            frame.setBackgroundColor(0xFF000000);
            frame.addView(surface, new FrameLayout.LayoutParams(MATCH, MATCH));
            name.setBackgroundColor(0xB3000000);
            name.setPadding(dp(8), dp(2), dp(8), dp(2));
            frame.addView(name, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM));
            state.setText(R.string.mv_no_picture);
            frame.addView(state, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER));
            // On touch a tap focuses a tile and a tap on the focused tile plays it.
            frame.setOnClickListener(v -> {
                int i = tiles.indexOf(this);
                if (i == focus) close("play", this.key);
                else setFocus(i);
            });
            frame.setOnLongClickListener(v -> {
                setFocus(tiles.indexOf(this));
                openPick();
                return true;
            });
            player = new ExoPlayer.Builder(MultiviewActivity.this,
                    new SyncRenderersFactory(MultiviewActivity.this)).build();
            player.setVideoSurfaceView(surface);
            player.addListener(this);
            // Under the empty cells, hint and pick row, in tile order.
            root.addView(frame, tiles.size(), new FrameLayout.LayoutParams(0, 0));
            play(key);
        }

        void play(String key) {
            this.key = key;
            JSONObject item = known.get(key);
            name.setText(item == null ? key : item.optString("name", key));
            String url = item == null ? "" : item.optString("url");
            // A channel missing from every list seen has nothing to play.
            state.setVisibility(url.isEmpty() ? View.VISIBLE : View.GONE);
            player.setMediaItem(MediaItem.fromUri(url));
            player.prepare();
            player.play();
        }

        @Override
        public void onPlayerError(PlaybackException e) {
            state.setVisibility(View.VISIBLE);
        }
    }

    private void addTile(String key) {
        tiles.add(new Tile(key));
    }

    /** Places the cells by MultiviewLayout.rect and sets the focus mark, sound and height cap. */
    private void refresh() {
        int w = root.getWidth() > 0 ? root.getWidth()
                : getResources().getDisplayMetrics().widthPixels;
        int h = root.getHeight() > 0 ? root.getHeight()
                : getResources().getDisplayMetrics().heightPixels;
        for (int i = 0; i < 4; i++) {
            View cell = i < tiles.size() ? tiles.get(i).frame : emptyCells.get(i);
            boolean empty = i >= tiles.size() && i < plan.tiles;
            emptyCells.get(i).setVisibility(empty ? View.VISIBLE : View.GONE);
            if (i >= plan.tiles) continue;
            int[] r = MultiviewLayout.rect(plan.tiles, i, w, h, dp(8));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(r[2], r[3]);
            lp.leftMargin = r[0];
            lp.topMargin = r[1];
            cell.setLayoutParams(lp);
        }
        for (int i = 0; i < tiles.size(); i++) {
            Tile tile = tiles.get(i);
            GradientDrawable mark = null;
            if (i == focus) {
                mark = new GradientDrawable();
                mark.setStroke(dp(3), ACCENT);
            }
            tile.frame.setForeground(mark);
            // Only the focused tile is heard.
            tile.player.setVolume(i == focus ? 1f : 0f);
            tile.player.setTrackSelectionParameters(tile.player.getTrackSelectionParameters()
                    .buildUpon().setMaxVideoSize(Integer.MAX_VALUE, plan.maxHeight).build());
        }
    }

    private void setFocus(int i) {
        focus = i;
        refresh();
    }

    // Shows what a plan holds back: fewer tiles than asked, or too few HEVC decoders.
    private void sayPlan(MultiviewLayout.Plan p) {
        if (p.limited) say(getString(R.string.mv_limited, p.tiles));
        if (p.hevcShort) say(getString(R.string.mv_no_decoder));
    }

    // Keys are taken before the views see them, so the focus stays ours, not the views'.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A grid that is closing (or never opened) takes no more keys.
        if (isFinishing()) return true;
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) onBackPressed();
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (pickOpen() ? pickKey(code) : gridKey(code))) return true;
        return super.dispatchKeyEvent(event);
    }

    private boolean gridKey(int keyCode) {
        int dir;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP -> dir = MultiviewLayout.UP;
            case KeyEvent.KEYCODE_DPAD_DOWN -> dir = MultiviewLayout.DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT -> dir = MultiviewLayout.LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT -> dir = MultiviewLayout.RIGHT;
            case KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                close("play", tiles.get(focus).key);
                return true;
            }
            default -> {
                return false;
            }
        }
        int next = MultiviewLayout.move(plan.tiles, focus, dir);
        // The grid's empty cells hold no tile: down onto one opens the pick row.
        if (next >= tiles.size()) next = dir == MultiviewLayout.DOWN ? -1 : focus;
        if (next < 0) openPick();
        else setFocus(next);
        return true;
    }

    private boolean pickKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT -> select(line, entry - 1);
            case KeyEvent.KEYCODE_DPAD_RIGHT -> select(line, entry + 1);
            case KeyEvent.KEYCODE_DPAD_DOWN -> select(line + 1, 1);
            case KeyEvent.KEYCODE_DPAD_UP -> {
                // Up from the top line goes back to the tiles.
                if (line == 0) closePick();
                else select(line - 1, 1);
            }
            case KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                // An empty channel list leaves nothing selected on its line.
                List<Entry> current = lines.get(line);
                if (entry < current.size() && current.get(entry).pick != null) {
                    current.get(entry).pick.run();
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (pickOpen()) closePick();
        else close("back", null);
    }

    /** Hands the tiles to NativePlayerPlugin.onMultiviewClosed and leaves. */
    private void close(String action, String id) {
        if (isFinishing()) return;
        String[] keys = new String[tiles.size()];
        for (int i = 0; i < keys.length; i++) keys[i] = tiles.get(i).key;
        Intent data = new Intent().putExtra("action", action).putExtra("tiles", keys)
                .putExtra("focus", focus);
        if (id != null) data.putExtra("id", id);
        if (listKey != null) data.putExtra("list", listKey);
        setResult(RESULT_OK, data);
        finish();
    }

    // ---------- The pick row: tile layout, categories, channels ----------

    private boolean pickOpen() {
        return pickRow != null && pickRow.getVisibility() == View.VISIBLE;
    }

    private void openPick() {
        buildLines();
        // Opens on the channels, at the focused tile's channel when the list has it.
        line = lines.size() - 1;
        entry = 1;
        List<Entry> channels = lines.get(line);
        for (int i = 1; i < channels.size(); i++) if (channels.get(i).current) entry = i;
        hint.setVisibility(View.GONE);
        render();
    }

    private void closePick() {
        pickRow.setVisibility(View.GONE);
        hint.setVisibility(View.VISIBLE);
    }

    // Each line starts with its title (not selectable); the channels line comes last.
    private void buildLines() {
        lines.clear();
        List<Entry> layout = new ArrayList<>();
        layout.add(new Entry(getString(R.string.mv_row), null, false));
        layout.add(new Entry(getString(R.string.mv_layout_2), () -> pickLayout(2),
                plan.tiles == 2));
        layout.add(new Entry(getString(R.string.mv_layout_4), () -> pickLayout(4),
                plan.tiles == 4));
        lines.add(layout);
        if (categories.length() > 0) {
            List<Entry> cats = new ArrayList<>();
            cats.add(new Entry(getString(R.string.categories), null, false));
            for (int i = 0; i < categories.length(); i++) {
                JSONObject cat = categories.optJSONObject(i);
                String key = cat == null ? "" : cat.optString("key");
                String label = cat == null ? key : cat.optString("name", key);
                cats.add(new Entry(label, () -> pickCategory(key), key.equals(listCategory)));
            }
            lines.add(cats);
        }
        List<Entry> channels = new ArrayList<>();
        channels.add(new Entry(getString(R.string.mv_pick), null, false));
        if (awaitedKey != null) channels.add(new Entry(getString(R.string.loading), null, false));
        String focused = tiles.get(focus).key;
        for (int i = 0; awaitedKey == null && i < listItems.length(); i++) {
            JSONObject item = listItems.optJSONObject(i);
            if (item == null) continue;
            channels.add(new Entry(item.optString("name"), () -> pickChannel(item),
                    focused.equals(item.optString("key"))));
        }
        lines.add(channels);
    }

    // Moves to entry e of line l; past the end of a line or of the lines the selection stays.
    private void select(int l, int e) {
        if (l < 0 || l >= lines.size() || e < 1 || e >= lines.get(l).size()) return;
        line = l;
        entry = e;
        render();
    }

    private void render() {
        pickRow.removeAllViews();
        View target = null;
        for (int l = 0; l < lines.size(); l++) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            List<Entry> entries = lines.get(l);
            for (int e = 0; e < entries.size(); e++) {
                Entry item = entries.get(e);
                TextView view = text(item.pick == null ? 14 : 17);
                view.setText((item.current ? "• " : "") + item.text);
                view.setPadding(dp(12), dp(8), dp(12), dp(8));
                if (l == line && e == entry) {
                    view.setBackgroundColor(ACCENT);
                    target = view;
                }
                if (item.pick != null) view.setOnClickListener(v -> item.pick.run());
                row.addView(view);
            }
            HorizontalScrollView scroll = new HorizontalScrollView(this);
            scroll.addView(row);
            pickRow.addView(scroll);
        }
        TextView pickHint = text(13);
        pickHint.setText(R.string.mv_pick_hint);
        pickRow.addView(pickHint);
        pickRow.setVisibility(View.VISIBLE);
        View shownEntry = target;
        if (shownEntry != null) {
            HorizontalScrollView scroll = (HorizontalScrollView) pickRow.getChildAt(line);
            scroll.post(() -> scroll.scrollTo(shownEntry.getLeft(), 0));
        }
    }

    /**
     * A channel fills an empty cell while the plan has room, the caller's max permitting;
     * otherwise it replaces the focused tile's channel.
     */
    private void pickChannel(JSONObject item) {
        String key = item.optString("key");
        if (tiles.size() < plan.tiles) {
            if (MultiviewLayout.overLimit(tiles.size(), 1, max)) {
                say(getString(R.string.mv_premium));
                return;
            }
            addTile(key);
            focus = tiles.size() - 1;
        } else {
            tiles.get(focus).play(key);
        }
        closePick();
        refresh();
    }

    // Two or four cells, as far as the decoders allow; tiles past the new plan are closed.
    private void pickLayout(int count) {
        MultiviewLayout.Plan p = MultiviewLayout.plan(count, avc, hevc);
        sayPlan(p);
        if (p.tiles == plan.tiles) return;
        plan = p;
        while (tiles.size() > plan.tiles) {
            Tile gone = tiles.remove(tiles.size() - 1);
            gone.player.release();
            root.removeView(gone.frame);
        }
        focus = Math.min(focus, tiles.size() - 1);
        refresh();
        buildLines();
        render();
    }

    private void pickCategory(String key) {
        listCategory = key;
        awaitedKey = key;
        NativePlayerPlugin.emitCategory(key);
        NativePlayerPlugin.emitList(key);
        buildLines();
        render();
    }

    private void onListDelivered(String key, String json) {
        if (isFinishing() || !key.equals(awaitedKey)) return;
        awaitedKey = null;
        listKey = key;
        listItems = PlayerActivity.parse(json);
        remember(listItems);
        if (!pickOpen()) return;
        buildLines();
        render();
    }

    private void remember(JSONArray list) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) known.put(item.optString("key"), item);
        }
    }

    // ---------- Lifecycle and small helpers ----------

    @Override
    protected void onStart() {
        super.onStart();
        for (Tile tile : tiles) tile.player.play();
    }

    @Override
    protected void onStop() {
        // Nothing plays while the grid is not visible.
        for (Tile tile : tiles) tile.player.pause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (shown == this) shown = null;
        for (Tile tile : tiles) tile.player.release();
        tiles.clear();
        super.onDestroy();
    }

    private void say(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private TextView text(int sp) {
        return PlayerActivity.text(this, sp);
    }

    private int dp(int value) {
        return PlayerActivity.dp(this, value);
    }
}
