/*
 * Shows a web page in a WebView with a progress bar and a title bar. The address comes from the
 * "url" extra or, when that is missing, from a deep link that uses the app's private message
 * scheme. onCreate sets the title from "webType", sets up zoom and layout for each type, turns off
 * caching and mixed content, and installs the two client classes. ProgressChromeClient maps load
 * progress onto the bar and copies the page title into the header. SslPageClient shows and hides
 * the bar and cancels any load that hits a certificate error.
 */
package cn.quaravio.silk.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.frame.BaseActivity;

public class CommWebActivity extends BaseActivity {
    private ProgressBar progressBar;
    private WebView webView;
    private TextView titleText;
    private String url = "";
    /**
     * Picks the fixed title: 24587, 24586 and 24600 each set one, and other values leave the
     * header to onReceivedTitle. The value 250 also selects the narrower zoom setup.
     */
    private int webType = 0;

    /**
     * Only the scheme of this URI is compared against incoming intent data; its host part is never
     * checked.
     */
    private static final android.net.Uri privateMessageUri = Uri.parse("cn.quaravio.silk://message_private_url");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_web);
        url = getIntent().getStringExtra("url");
        webType = getIntent().getIntExtra("webType", 0);
        if (webType == 24587) {
            setTitleText(R.string.android_web_legal_notice);
        } else if (webType == 24586) {
            setTitleText(R.string.android_web_about_us);
        } else if (webType == 24600) {
            setTitleText(R.string.how_to_delete);
        }
        setLoadingState(findViewById(R.id.common_back), true);
        bindBackButton();
        titleText = (TextView) findViewById(R.id.durian_title_text);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        webView = (WebView) findViewById(R.id.content_webView);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = webView.getSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        if (webType == 250) {
            settings.setSupportZoom(true);//设置缩放
            settings.setBuiltInZoomControls(false);
            settings.setLoadWithOverviewMode(false);
            settings.setUseWideViewPort(false);
        } else {
            settings.setNeedInitialFocus(false);
            settings.setSupportZoom(true);//设置缩放
            settings.setUseWideViewPort(true);//将图片调整到适合webview的大小
            settings.setLoadWithOverviewMode(true);//自适应屏幕
            settings.setDisplayZoomControls(false);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }
        settings.setJavaScriptEnabled(true);

        settings.setAppCacheEnabled(false);
        settings.setUserAgentString("silk");
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);//禁用缓存
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new SslPageClient());

        // When neither the extra nor a matching deep link gives an address, nothing is loaded and
        // the page stays blank.
        if (url == null || "".equals(url)) {
            Uri uri = getIntent().getData();
            if (uri != null && privateMessageUri.getScheme().equals(uri.getScheme())) {
                url = ApiUrls.PRIVATE_MESSAGE_URL;
                webView.loadUrl(url);
            }
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void handleCommonMessage(Message message) {
    }

    @Override
    protected void onResume() {
        checkMobileNetworkStatus();
        super.onResume();
    }

    class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Maps WebView progress 0 to 100 onto 20 to 100, so the bar never drops below the 20
            // set in onPageStarted. For example, 50 becomes 50 * 80 / 100 + 20 = 60, and integer
            // division turns 1 into 20.
            newProgress = (newProgress * 80 / 100) + 20;
            progressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, final String title) {
            super.onReceivedTitle(view, title);
            // A null title leaves the header text as it was.
            if (title != null) {
                titleText.setText(title);
                titleText.setTextColor(getResources().getColor(R.color.color_333333));
            }
        }
    }

    class SslPageClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling aborts the load on any certificate error, whatever its type.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Starting at 20 matches the floor of the mapping in onProgressChanged, so the bar
            // does not jump back when the first progress update arrives.
            progressBar.setProgress(20);
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    }

}
