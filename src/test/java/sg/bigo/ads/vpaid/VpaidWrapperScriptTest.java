package sg.bigo.ads.vpaid;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;

/** Runs the served vpaid.js in Rhino, with a window that records each vpaid:// call. */
@RunWith(RobolectricTestRunner.class)
public class VpaidWrapperScriptTest {

    private Context rhino;
    private Scriptable scope;

    @Before
    public void setUp() throws IOException {
        // Context.enter ties a Rhino context to the current thread. The matching Context.exit in
        // tearDown releases it after each test.
        rhino = Context.enter();
        rhino.setLanguageVersion(Context.VERSION_ES6);
        scope = rhino.initStandardObjects();
        // The script's calls can be seen only as assignments to window.location, so this setter
        // feeds every assertion on calls.
        js("var calls = [];"
                + "var window = {};"
                + "Object.defineProperty(window, 'location', {set: function(url) { calls.push(url); }});"
                + "var console = {log: function() {}};"
                + "var noop = function() {};");
        // The script comes straight from a client built with a null WebView and a creative path no
        // test reads.
        js(VpaidResourceClientTest.body(new VpaidResourceClient("unused") {}
                .shouldInterceptRequest(null, "https://ads.example.com/vpaid.js")));
    }

    @After
    public void tearDown() {
        Context.exit();
    }

    private String js(String source) {
        return Context.toString(rhino.evaluateString(scope, source, "test", 1, null));
    }

    @Test
    public void refusesCreativeWithoutVpaidMethods() {
        // This creative has handshakeVersion but none of the other VPAID methods that the later
        // tests supply.
        js("var wrapper = new VPAIDWrapper({handshakeVersion: noop}, {style: {}}, {}, {});");
        assertEquals("", js("wrapper.handshakeVersion('2.0')"));
        assertEquals("true", js("calls.length === 1 && calls[0].indexOf("
                + "'vpaid://VPAIDCreativeError?command=handshakeVersion&message=') === 0"));
    }

    @Test
    public void drivesCompleteCreativeAndSendsCallsInOrder() {
        // subscribe stores each handler under its event name, bound to the given object, so the
        // test can fire events by hand. initAd keeps env for the check below.
        js("var events = {}, volume = 0, slot = {}, videoSlot = {};"
                + "var creative = {handshakeVersion: noop, startAd: noop, stopAd: noop, resizeAd: noop,"
                + "  pauseAd: noop, expandAd: noop, collapseAd: noop, unsubscribe: noop,"
                + "  initAd: function(w, h, mode, rate, data, env) { this.env = env; },"
                + "  subscribe: function(fn, name, that) { events[name] = function() { fn.call(that); }; },"
                + "  getAdVolume: function() { return volume; },"
                + "  getAdDuration: function() { return 30; }};"
                + "var wrapper = new VPAIDWrapper(creative, {style: {}}, slot, videoSlot);"
                + "wrapper.initAd(320, 240, 'normal', 500, {});");
        assertEquals("true", js("videoSlot.videoSlotCanAutoPlay === true"
                + " && creative.env.slot === slot && creative.env.videoSlot === videoSlot"));

        // With getAdVolume at 0 the wrapper mutes the video slot. At 0.5 it unmutes the slot and
        // copies 0.5 into volume.
        js("events.AdVolumeChange();");
        assertEquals("true 0", js("videoSlot.muted + ' ' + videoSlot.volume"));
        js("volume = 0.5; events.AdVolumeChange();");
        assertEquals("false 0.5", js("videoSlot.muted + ' ' + videoSlot.volume"));
        js("events.AdDurationChange(); events.AdImpression(); events.AdVideoStart();");

        // Five events have fired but only the first call has gone out. Each nativeCallComplete
        // releases exactly one more, so the count goes 2, 3, 4, 5.
        assertEquals("1", js("calls.length"));
        for (int sent = 2; sent <= 5; sent++) {
            js("wrapper.nativeCallComplete();");
            assertEquals(String.valueOf(sent), js("calls.length"));
        }
        // Calls keep the order the events fired in, and the duration of 30 comes from
        // getAdDuration.
        assertEquals("vpaid://onAdVolumeChange?volume=0,vpaid://onAdVolumeChange?volume=0.5,"
                + "vpaid://onAdDurationChange?duration=30,vpaid://onAdImpression,vpaid://onAdVideoStart",
                js("calls.join()"));
    }

    @Test
    public void subscribesThroughOnOrAddEventListenerWhenThereIsNoSubscribe() {
        for (String method : new String[] {"on", "addEventListener"}) {
            // The creative lacks subscribe, so the handler can only arrive through the method
            // under test. calls is reset so each pass checks only its own call.
            js("calls = []; var events = {};"
                    + "var creative = {handshakeVersion: noop, initAd: noop, startAd: noop, stopAd: noop,"
                    + "  resizeAd: noop, pauseAd: noop, expandAd: noop, collapseAd: noop, off: noop};"
                    + "creative." + method + " = function(name, fn) { events[name] = fn; };"
                    + "var wrapper = new VPAIDWrapper(creative, {style: {}}, {}, {});"
                    + "events.AdImpression();");
            assertEquals("vpaid://onAdImpression", js("calls.join()"));
        }
    }
}
