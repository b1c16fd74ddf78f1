/*
 * Checks which request URLs VpaidResourceClient answers and with what, going through a Robolectric
 * WebView so that each request reaches the client the WebView holds. setUp builds a fresh WebView
 * and client for every test, with the creative path inside a per-test temporary folder.
 */
package sg.bigo.ads.vpaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpaidResourceClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File creative;
    private WebView webView;

    @Before
    public void setUp() {
        // Only the path is fixed here. The file is not created, so the creative counts as absent
        // until a test writes it.
        creative = new File(folder.getRoot(), "creative.js");
        webView = new WebView(RuntimeEnvironment.getApplication());
        webView.setWebViewClient(new VpaidResourceClient(creative.getPath()) {});
    }

    /** Asks the client that is set on the WebView, as the WebView does for each request. */
    private WebResourceResponse request(String url) {
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
    }

    /**
     * Reads the whole response stream as UTF-8 and closes it. It is static and package-visible so
     * the wrapper script test can read the served script the same way.
     */
    static String body(WebResourceResponse response) throws IOException {
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void answersWrapperScriptWhateverTheCaseAndQuery() throws IOException {
        // An upper-case scheme, host and path plus a query string still count as a request for the
        // wrapper script.
        WebResourceResponse response = request("HTTPS://Ads.Example.com/Static/VPAID.JS?v=2");
        assertEquals("text/javascript", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        assertTrue(body(response).contains("var VPAIDWrapper"));
    }

    @Test
    public void answersIframePage() throws IOException {
        WebResourceResponse response = request("http://ads.example.com/vpaid_iframe.html");
        assertEquals("text/html", response.getMimeType());
        String page = body(response);
        assertTrue(page.contains("<script src=\"vpaid_creative.js\""));
        assertTrue(page.contains("id=\"slot\""));
    }

    @Test
    public void answersCreativeFromFileReadAnewOrNullWhenAbsent() throws IOException {
        String url = "https://ads.example.com/vpaid_creative.js";
        // Rewriting the file between two requests for the same URL shows that the client reads it
        // on each request rather than keeping the first content.
        Files.write(creative.toPath(), "first();".getBytes(StandardCharsets.UTF_8));
        assertEquals("first();", body(request(url)));

        Files.write(creative.toPath(), "second();".getBytes(StandardCharsets.UTF_8));
        assertEquals("second();", body(request(url)));

        assertTrue(creative.delete());
        assertNull(request(url));
    }

    @Test
    public void leavesOtherRequestsToTheBaseClass() {
        // A null answer lets the WebView load the request itself. The first case shows that a file
        // URL named vpaid.js is not answered.
        assertNull(request("file:///android_asset/vpaid.js"));
        assertNull(request("https://ads.example.com/other.js"));
        assertNull(request("https://ads.example.com"));
    }
}
