package com.zenmerix.app;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private boolean imeShown;
    // true while super.onCreate() runs; intents arriving then are not routed
    private boolean starting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the Capacitor bridge.
        registerPlugin(NativePlayerPlugin.class);
        registerPlugin(TvHomePlugin.class);
        registerPlugin(DevicePlugin.class);
        registerPlugin(RecorderPlugin.class);
        starting = true;
        super.onCreate(savedInstanceState);
        starting = false;
        // Route the launch intent only on a fresh start, not when state is restored.
        if (savedInstanceState == null) TvHomePlugin.handleIntent(getIntent());
        // This colour shows in the inset margins set around the WebView.
        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#0b0d12"));

        WebView webView = getBridge().getWebView();
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Same TV test as DevicePlugin.getInfo; keep the two in step.
        boolean tv = (uiModeManager != null
                        && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
        if (tv) {
            WebSettings settings = webView.getSettings();
            // marks TV devices in the user agent for the web app
            settings.setUserAgentString(settings.getUserAgentString() + " NipoTV");
            // reload so the page is fetched with the new user agent
            webView.post(webView::reload);
        }
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // off TV the keyboard inset is kept free as bottom margin
            Insets ime = tv ? Insets.NONE : insets.getInsets(WindowInsetsCompat.Type.ime());
            // on TV the page is told when the keyboard closes
            if (tv) {
                boolean open = insets.isVisible(WindowInsetsCompat.Type.ime());
                if (imeShown && !open)
                    webView.evaluateJavascript(
                        "window.dispatchEvent(new Event('nipo-ime-hidden'))", null);
                // Tracking the previous state makes the event fire only on an open-to-closed
                // change.
                imeShown = open;
            }
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // The bottom margin is the larger of the navigation bar and the keyboard, so neither
            // covers the page.
            lp.setMargins(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            v.setLayoutParams(lp);
            // Consumed, because the margins already account for the insets.
            return WindowInsetsCompat.CONSUMED;
        });
        // Forces an inset pass so the margins are applied immediately.
        ViewCompat.requestApplyInsets(webView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // During start-up, onCreate routes the launch intent itself once super.onCreate returns.
        if (starting) return;
        // keep getIntent() in step with the newest intent before routing it
        setIntent(intent);
        TvHomePlugin.handleIntent(intent);
    }

    // Drops the saved plugin call data from the instance state.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Removed after super has written the keys, so those entries are the ones dropped.
        outState.remove("capacitorLastPluginCallOptions");
        outState.remove("capacitorLastPluginCallBundle");
    }
}
