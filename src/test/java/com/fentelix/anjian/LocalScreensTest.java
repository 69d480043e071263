/*
 * Drives the settings, about and agreement screens, which need no server, and checks the text they
 * show, the screens they start and the results they return. Each test builds its activity through
 * Robolectric on top of the static state that AppTestBase resets before every test. The agreement
 * test feeds the web view's client requests built by request, so page-load failures can be
 * simulated without a network.
 */
package com.fentelix.anjian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;

public class LocalScreensTest extends AppTestBase {
    @Test
    public void settingsScreen() {
        SettingActivity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With no user signed in, the user label shows the not-logged-in string and the logout row
        // stays hidden.
        assertEquals(set.getString(R.string.btn_no_login), ((TextView) set.findViewById(R.id.set_tv_user)).getText().toString());
        assertEquals(View.GONE, set.findViewById(R.id.layout_logout).getVisibility());
        set.findViewById(R.id.layout_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        // Click handlers are called directly with a null view, and the started intent is expected
        // to carry the custom-script URL as its data.
        set.bindScriptCustom(null);
        assertEquals(Util.URL_SCRIPT_CUSTOM, shadowOf(set).getNextStartedActivity().getDataString());
        set.onAbout(null);
        AboutActivity about = opened(set, AboutActivity.class);
        // The about screen shows the version name followed by the version code in parentheses.
        assertEquals("Ver 1.0 (code 1)", ((TextView) about.findViewById(R.id.about_tv_ver)).getText().toString());
        about.onUseAgree(null);
        // quest=1 opens the agreement screen in view-only mode, which agreementResultsAndFallback
        // checks by the hidden cancel button.
        assertEquals(1, shadowOf(about).getNextStartedActivity().getIntExtra("quest", 0));
    }

    @Test
    public void agreementResultsAndFallback() {
        // Without the quest extra the screen asks for consent: it loads the agreement page with a
        // t query parameter and offers both accept and cancel.
        UseAgreementActivity ask = Robolectric.buildActivity(UseAgreementActivity.class).setup().get();
        assertTrue(shadowOf(ask.web).getLastLoadedUrl().startsWith(Util.URL_HOME + "/app_yszc.php?t="));
        assertEquals("同意", ((Button) ask.findViewById(R.id.agreement_btn_ok)).getText().toString());
        // Cancelling returns RESULT_CANCELED and finishes the screen.
        ask.findViewById(R.id.agreement_btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ask).getResultCode());
        assertTrue(ask.isFinishing());

        UseAgreementActivity show = Robolectric.buildActivity(UseAgreementActivity.class,
                new Intent().putExtra("quest", 1)).setup().get();
        assertEquals(View.GONE, show.findViewById(R.id.agreement_btn_cancel).getVisibility());
        // page reports itself as a main-frame request and icon as a sub-resource one, and only
        // main-frame failures should swap the web view for the fallback layout.
        WebResourceRequest page = request(true), icon = request(false);
        WebViewClient client = shadowOf(show.web).getWebViewClient();
        // An HTTP 404 on a sub-resource leaves the web view visible.
        client.onReceivedHttpError(show.web, icon, new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(View.VISIBLE, show.web.getVisibility());
        WebResourceError offline = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "offline";
            }
        };
        client.onReceivedError(show.web, icon, offline);
        assertEquals(View.VISIBLE, show.web.getVisibility());
        // The same host-lookup error on the main frame hides the web view and shows the fallback
        // layout.
        client.onReceivedError(show.web, page, offline);
        assertEquals(View.VISIBLE, show.layout.getVisibility());
        assertEquals(View.GONE, show.web.getVisibility());
        show.findViewById(R.id.agreement_btn_ok).performClick();
        // Accepting still returns RESULT_OK in view-only mode after the fallback has been shown.
        assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
    }

    /**
     * Builds a WebResourceRequest as a dynamic proxy: getUrl returns the agreement page URL, every
     * method returning boolean (such as isForMainFrame) returns mainFrame, and every other method
     * returns null.
     */
    static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(LocalScreensTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(Util.URL_HOME + "/app_yszc.php") : m.getReturnType() == boolean.class ? mainFrame : null);
    }
}
