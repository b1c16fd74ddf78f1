package sg.bigo.ads.webview;

import android.webkit.WebViewClient;

/**
 * Base WebViewClient of the SDK; requests that a subclass does not answer get WebViewClient's
 * default answers.
 */
public class BaseWebViewClient extends WebViewClient {
}
