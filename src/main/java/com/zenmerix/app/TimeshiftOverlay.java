/*
 * Builds the DVR bar shown over the player and redraws it from state the caller pushes in. The
 * constructor lays out one horizontal row (pause toggle, start clock, stretching track, badge,
 * back-to-live button) above a hint line; on leanback UIs the toggle and live button are created
 * but never added. update() is the only way state enters: it writes the track's fraction and live
 * flag, then sets the badge text and colour, the toggle glyph and the live button's visibility.
 * The Track view draws from those fields and, on touch UIs, turns a finger lift into
 * Listener.onSeekFraction.
 */
package com.zenmerix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** DVR controls over the player: a position track, a LIVE/−mm:ss badge (its colour shows the
 *  state), and on touch UIs a pause toggle and a back-to-live button. On touch, lifting a finger
 *  on the track seeks; on TV the track is display-only. */
final class TimeshiftOverlay extends LinearLayout {

    private static final int ACCENT = 0xFF5B8CFF;
    private static final int LIVE = 0xFFEF2F45;

    /**
     * Callbacks fired from the toggle, the live button and the track; the fraction given to
     * onSeekFraction is not clamped, so a lift left of the track's inset gives a negative value
     * and one past its right end gives more than 1.
     */
    interface Listener {
        void onSeekFraction(float fraction);

        void onToggle();

        void onLive();
    }

    /** "−m:ss" or "−h:mm:ss". */
    static String formatBehind(long behindMs) {
        // Rounds to whole seconds and clamps negatives to zero; 3,725,400 ms becomes 3725 s, so
        // h=1, m=2, s=5 and the result is "−1:02:05".
        long secs = Math.max(0, Math.round(behindMs / 1000.0));
        long h = secs / 3600;
        long m = (secs % 3600) / 60;
        long s = secs % 60;
        // Hours appear only when nonzero, and minutes are unpadded in the short form: 65,600 ms
        // rounds to 66 s and gives "−1:06".
        return h > 0
                ? String.format(Locale.ROOT, "−%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "−%d:%02d", m, s);
    }

    private final Track track;
    private final TextView startClock;
    private final TextView badge;
    private final TextView toggle;
    private final TextView hint;
    private final TextView liveButton;
    /**
     * Kept as a field so update() can recolour the badge without replacing its background.
     */
    private final GradientDrawable badgeBg = new GradientDrawable();

    TimeshiftOverlay(Context context, boolean leanbackUi, Listener listener) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(28), dp(24), dp(28), dp(20));
        // The overlay's own background is a gradient running from its bottom edge up to its top.
        setBackground(new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xE6000000, 0x00000000}));

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);

        // ❚❚/▶ toggle; not focusable, and only added on touch UIs.
        toggle = pill(context, "❚❚", 18);
        toggle.setContentDescription(context.getString(R.string.ts_pause_button));
        toggle.setOnClickListener(v -> listener.onToggle());
        if (!leanbackUi) {
            bar.addView(toggle, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }

        startClock = new TextView(context);
        startClock.setTextColor(0xFFC6CBD6);
        startClock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        startClock.setPadding(dp(12), 0, dp(12), 0);
        bar.addView(startClock);

        track = new Track(context, leanbackUi, listener);
        // Zero width with weight 1 lets the track take whatever horizontal space the other views
        // leave.
        bar.addView(track, new LinearLayout.LayoutParams(0, dp(36), 1));

        badge = new TextView(context);
        badge.setTextColor(0xFFFFFFFF);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dp(84));
        badge.setPadding(dp(10), dp(4), dp(10), dp(4));
        badgeBg.setCornerRadius(dp(6));
        badge.setBackground(badgeBg);
        LinearLayout.LayoutParams badgeLp =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        badgeLp.setMarginStart(dp(12));
        bar.addView(badge, badgeLp);

        // Back-to-live button; hidden while live, and only added on touch UIs.
        liveButton = pill(context, context.getString(R.string.ts_live_button), 15);
        liveButton.setContentDescription(context.getString(R.string.ts_back_to_live));
        liveButton.setPadding(dp(14), dp(8), dp(14), dp(8));
        liveButton.setOnClickListener(v -> listener.onLive());
        LinearLayout.LayoutParams liveLp =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        liveLp.setMarginStart(dp(10));
        if (!leanbackUi) bar.addView(liveButton, liveLp);

        addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        hint = new TextView(context);
        hint.setTextColor(0xFFCDD3DF);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        hint.setPadding(0, dp(8), 0, 0);
        hint.setText(leanbackUi ? R.string.ts_hint_tv : R.string.ts_hint_touch);
        addView(hint);
    }

    /** Refreshes the start label, track position, badge and buttons; behindMs is shown only when not live. */
    void update(String startLabel, float fraction, long behindMs, boolean paused, boolean live) {
        startClock.setText(startLabel);
        // Clamped so the drawn thumb stays on the track: a fraction of 1.3 is drawn as 1.
        track.fraction = Math.max(0f, Math.min(1f, fraction));
        track.live = live;
        track.invalidate();

        // A paused recording 65,600 ms behind live reads "❚❚ −1:06"; when live the behind time is
        // ignored and the live string is shown instead.
        String label = (paused ? "❚❚ " : "") + (live ? getContext().getString(R.string.ts_live) : formatBehind(behindMs));
        badge.setText(label);
        badgeBg.setColor(live ? LIVE : ACCENT);
        toggle.setText(paused ? "▶" : "❚❚");
        // GONE rather than INVISIBLE so the row reflows when live; on TV the button is not in the
        // row and this has no visible effect.
        liveButton.setVisibility(live ? GONE : VISIBLE);
    }

    private TextView pill(Context context, String label, int textSp) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        view.setGravity(Gravity.CENTER);
        // Not focusable, so D-pad focus never lands on these pills.
        view.setFocusable(false);
        view.setClickable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x8C000000);
        bg.setCornerRadius(dp(24));
        view.setBackground(bg);
        return view;
    }

    private int dp(int value) {
        // The converted pixel value is truncated to an int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Inner rather than static so it can use the outer dp(); its fraction and live fields are
     * written only by update(), which then invalidates it.
     */
    private final class Track extends View {

        private final boolean tv;
        private final Listener listener;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        float fraction;
        boolean live;

        Track(Context context, boolean tv, Listener listener) {
            super(context);
            this.tv = tv;
            this.listener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The track is inset dp(8) at each end, the same as the thumb radius, so the thumb
            // stays inside the view at fractions 0 and 1.
            int h = dp(6);
            float cy = getHeight() / 2f;
            float left = dp(8);
            float right = getWidth() - dp(8);
            paint.setColor(0x3DFFFFFF);
            r.set(left, cy - h / 2f, right, cy + h / 2f);
            canvas.drawRoundRect(r, h, h, paint);

            // At density 1 with a 400 px view, left is 8, right is 392, and a fraction of 0.5 puts
            // the thumb at x = 200.
            float x = left + (right - left) * fraction;
            paint.setColor(live ? LIVE : ACCENT);
            r.set(left, cy - h / 2f, x, cy + h / 2f);
            canvas.drawRoundRect(r, h, h, paint);

            paint.setColor(0x59000000);
            // A ring dp(3) wider is drawn first so the white thumb sits on top of it.
            canvas.drawCircle(x, cy, dp(8) + dp(3), paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(x, cy, dp(8), paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (this.tv) return false; // on TV the track is display-only
            // Only the lift seeks; returning true for every event, the down included, keeps the
            // gesture delivered here so the ACTION_UP arrives.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                float left = dp(8);
                float span = getWidth() - dp(8) - left;
                // span is 0 or less before layout, and the check avoids dividing by it; with left
                // 8 and width 400, a lift at x = 104 gives (104−8)/384 = 0.25.
                if (span > 0) listener.onSeekFraction((event.getX() - left) / span);
            }
            return true;
        }
    }
}
