package com.zenmerix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.zenmerix.app.host.DocumentsStandIn;
import com.zenmerix.app.host.KeystoreStandIn;
import com.zenmerix.app.host.TvProviderStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

/**
 * The start: runs MainActivity under Robolectric and plays the part of the page and of Android.
 * Each JSON line is a plugin call, posted to the bridge as the page does, or a host step. Every
 * reply and event that comes back through the WebView is printed as the page receives it.
 */
final class Harness {

    /** Records every script the app hands to a WebView; Robolectric keeps only the last one. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        static final ConcurrentLinkedQueue<String> scripts = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    // The page's addListener calls, made before its first plugin call.
    private static final String[][] LISTENERS = {
        {"NativePlayer", "favorite"}, {"NativePlayer", "category"}, {"NativePlayer", "list"},
        {"TvHome", "link"}, {"Recorder", "change"},
    };

    final List<String> out = new ArrayList<>();
    private final boolean echo;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    // Activities of the app above MainActivity, the front one last, with the request they answer.
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    // A system screen (folder picker, settings) waiting for its answer, and its request code.
    private int systemRequest = -1;
    private Object bridge;
    private int callbackId;
    private int toasts;

    private Harness(boolean echo) {
        this.echo = echo;
    }

    /** Starts MainActivity as a device does; {@code start} is the optional start line or null. */
    static Harness start(String start, boolean echo) throws Exception {
        JSONObject line = start == null ? new JSONObject() : new JSONObject(start);
        Harness h = new Harness(echo);
        Web.scripts.clear();
        host(h.app, line);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(h.app, MainActivity.class);
        if (line.has("link")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(line.getString("link")))
                .setClass(h.app, MainActivity.class);
        }
        h.main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        WebView web = h.main.get().getBridge().getWebView();
        h.bridge = shadowOf(web).getJavascriptInterface("androidBridge");
        for (String[] l : LISTENERS) {
            h.post(l[0], "addListener", new JSONObject().put("eventName", l[1]));
        }
        h.pump(300, null);
        return h;
    }

    /** Registers the host's stand-ins as the device has them, before the app starts. */
    private static void host(Application app, JSONObject line) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // A TV device: leanback, TV UI mode, and the launcher's TV provider.
        if (line.optBoolean("tv")) {
            pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
            UiModeManager ui = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
            shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
            pm.addOrUpdateProvider(TvProviderStandIn.providerInfo());
        }
        // The device's WebView package; Capacitor refuses to start without a recent one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        KeystoreStandIn.install();
        // The device's documents provider, behind the folder picker.
        pm.addOrUpdateProvider(DocumentsStandIn.providerInfo());
        // The device's video decoders with their instance counts (0: none of that kind).
        JSONObject decoders = line.optJSONObject("decoders");
        ShadowMediaCodecList.reset();
        for (String kind : new String[] {"avc", "hevc"}) {
            int instances = decoders == null ? 4 : decoders.optInt(kind, 0);
            if (instances == 0) continue;
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, "video/" + kind);
            CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(false)
                .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build();
            // The builder fixes the count at 32.
            ReflectionHelpers.setField(caps, "mMaxSupportedInstances", instances);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.dev." + kind + ".decoder").setIsHardwareAccelerated(true)
                .setCapabilities(caps).build());
        }
        MediaCodecUtil.clearDecoderInfoCache();
        // The display's modes as the device lists them, [width, height, hz] each, ids from 1; the
        // first is the mode in use. changeDisplay sets the mode list and the current mode.
        JSONArray modes = line.optJSONArray("modes");
        // Activities then get their own display-bound context, so Activity.getDisplay() works.
        System.setProperty("robolectric.createActivityContexts", String.valueOf(modes != null));
        if (modes != null) {
            Display.Mode[] list = new Display.Mode[modes.length()];
            for (int i = 0; i < list.length; i++) {
                JSONArray m = modes.getJSONArray(i);
                list[i] = ShadowDisplayManager.ModeBuilder.modeBuilder(i + 1).setWidth(m.getInt(0))
                    .setHeight(m.getInt(1)).setRefreshRate((float) m.getDouble(2)).build();
            }
            Consumer<DisplayConfig> use = c -> {
                c.supportedModes = list;
                c.modeId = c.defaultModeId = 1;
            };
            ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "changeDisplay",
                ClassParameter.from(int.class, 0), ClassParameter.from(Consumer.class, use));
            // From API 35 an app sees the modes through appsSupportedModes, which this sets.
            ShadowDisplayManager.setSupportedModes(0, list);
        }
    }

    /** Runs one line and returns what it printed. */
    List<String> line(String json) throws Exception {
        int from = out.size();
        JSONObject line = new JSONObject(json);
        String host = line.optString("host", null);
        if (host == null) {
            JSONObject options = line.optJSONObject("options");
            String id = post(line.getString("plugin"), line.getString("method"),
                options == null ? new JSONObject() : options);
            pump(3000, id);
        } else if (host.equals("wait")) {
            pump(line.getLong("ms"), null);
        } else if (host.equals("key") || host.equals("back")) {
            Activity front = front();
            int code = host.equals("back") ? KeyEvent.KEYCODE_BACK
                : KeyEvent.keyCodeFromString("KEYCODE_" + line.getString("key"));
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            pump(300, null);
        } else if (host.equals("result")) {
            Intent data = line.has("data")
                ? new Intent().setData(Uri.parse(line.getString("data"))) : null;
            // The folder picker answers with a folder the user picked, so it exists.
            if (data != null && DocumentsContract.isTreeUri(data.getData())) {
                DocumentsStandIn.treeUri(DocumentsContract.getTreeDocumentId(data.getData())
                    .replaceFirst("^primary:", ""));
            }
            int request = systemRequest;
            systemRequest = -1;
            if (request >= 0) {
                shadowOf(main.get()).callOnActivityResult(request, line.getInt("code"), data);
            }
            pump(1000, null);
        } else if (host.equals("alarms")) {
            // Alarms are set on the wall clock, which the shadow clock does not move.
            long due = System.currentTimeMillis() + line.getLong("advance");
            ShadowSystemClock.advanceBy(Duration.ofMillis(line.getLong("advance")));
            ShadowAlarmManager alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                if (a.getTriggerAtMs() > due) continue;
                Intent fired = shadowOf(a.operation).getSavedIntent();
                print("started " + name(fired));
                alarms.fireAlarm(a);
            }
            pump(1000, null);
        } else if (host.equals("link")) {
            main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line.getString("uri")))
                .setClass(app, MainActivity.class));
            pump(500, null);
        } else if (host.equals("screen")) {
            screen(front().getWindow().getDecorView());
        } else if (host.equals("boot")) {
            Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
            for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(boot, 0)) {
                print("started " + r.activityInfo.name.replaceFirst(".*\\.", ""));
            }
            app.sendBroadcast(boot);
            pump(500, null);
        } else {
            throw new IllegalArgumentException("unknown host step " + host);
        }
        return new ArrayList<>(out.subList(from, out.size()));
    }

    /** The activity in front: the newest one the app started, else MainActivity. */
    Activity front() {
        return stack.isEmpty() ? main.get() : stack.get(stack.size() - 1).get();
    }

    private String post(String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options);
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.invoke(bridge, msg.toString());
        return id;
    }

    /**
     * Lets the main looper, the plugin thread and background threads run for {@code ms}, the
     * clock moving in step with real time; stops early once the reply to {@code callbackId} came.
     */
    private void pump(long ms, String callbackId) throws Exception {
        long slice = 10;
        for (long t = 0; t < ms; t += slice) {
            Thread.sleep(slice);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice));
            if (drain(callbackId)) return;
        }
    }

    /** Prints what came back, runs what the app started; true once the awaited reply came. */
    private boolean drain(String callbackId) throws Exception {
        boolean replied = false;
        String script;
        while ((script = Web.scripts.poll()) != null) {
            if (script.startsWith(FROM_NATIVE)) {
                String data = script.substring(FROM_NATIVE.length(), script.length() - 1);
                print(data);
                replied |= callbackId != null
                    && callbackId.equals(new JSONObject(data).optString("callbackId"));
            } else {
                print("js " + script);
            }
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            print("toast " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        ShadowApplication shadowApp = shadowOf(app);
        ShadowActivity.IntentForResult started;
        while ((started = shadowApp.getNextStartedActivityForResult()) != null) {
            launch(started.intent, started.requestCode);
        }
        Intent service;
        while ((service = shadowApp.getNextStartedService()) != null) {
            startService(service);
        }
        finishActivities();
        stopServices();
        return replied;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) throws Exception {
        print("started " + name(intent));
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            // A system screen: it stays open until a result line answers it.
            if (requestCode >= 0) systemRequest = requestCode;
            return;
        }
        Class<? extends Activity> cls =
            (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        requestCodes.put(c.get(), requestCode);
        stack.add(c);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        print("started " + name(intent));
        Class<? extends Service> cls =
            (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls, intent).create();
            services.put(cls, c);
        }
        c.withIntent(intent).startCommand(0, 1);
    }

    /** An activity that finished hands its result back to MainActivity, as Android does. */
    private void finishActivities() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity a = c.get();
            if (!a.isFinishing()) continue;
            stack.remove(i);
            c.pause().stop().destroy();
            Integer request = requestCodes.remove(a);
            if (request != null && request >= 0) {
                ShadowActivity s = shadowOf(a);
                shadowOf(main.get())
                    .callOnActivityResult(request, s.getResultCode(), s.getResultIntent());
            }
        }
    }

    private void stopServices() {
        services.values().removeIf(c -> {
            if (!shadowOf(c.get()).isStoppedBySelf()) return false;
            c.destroy();
            return true;
        });
    }

    private void screen(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) print("screen " + text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) screen(g.getChildAt(i));
        }
    }

    private static String name(Intent intent) {
        return intent.getComponent() == null ? intent.getAction()
            : intent.getComponent().getShortClassName().replaceFirst("^\\.", "");
    }

    private void print(String s) {
        out.add(s);
        if (echo) System.out.println(s);
    }

    /** Runs a file of JSON lines; the first may be a start line. */
    static void run(List<String> lines) throws Exception {
        String first = lines.isEmpty() ? null : lines.get(0);
        boolean startLine =
            first != null && "start".equals(new JSONObject(first).optString("host"));
        Harness h = start(startLine ? first : null, true);
        for (String l : lines.subList(startLine ? 1 : 0, lines.size())) {
            if (!l.isBlank()) h.line(l);
        }
    }

    /** The reply (or event) data of the printed line with that callback id. */
    static JSONObject reply(List<String> printed, String callbackId) throws Exception {
        for (String p : printed) {
            if (p.startsWith("{") && callbackId.equals(new JSONObject(p).optString("callbackId"))) {
                return new JSONObject(p);
            }
        }
        return null;
    }

    String lastCallbackId() {
        return String.valueOf(callbackId);
    }

    static JSONArray array(Object... items) {
        JSONArray a = new JSONArray();
        for (Object o : items) a.put(o);
        return a;
    }
}
