/*
 * Exercises the handler's method-channel and event-channel roles against an in-memory engine
 * messenger with the standard codec. Calls reach the handler in one of two ways. They are sent as
 * encoded calls on the mouse-cursor channel, so the handler answers through what it registered on
 * the messenger. Or they are passed straight to onMethodCall with a ResultReply that captures the
 * encoded envelope. Every reply is unpacked by value into a success payload or an error message.
 * The connectivity cases swap the Robolectric shadow's active network capabilities between calls,
 * so each answer reflects the capabilities set just before it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * One codec both encodes every call and decodes every reply envelope.
     */
    private static final StandardCodecImpl CODEC = StandardCodecImpl.INSTANCE;

    private static ByteBuffer send(EngineMessenger messenger, String method, Object arguments) {
        // The one-slot array lets the callback write the reply. Starting from an empty buffer
        // keeps a reply that never arrives apart from a null reply, which the deactivate call
        // expects.
        ByteBuffer[] reply = {ByteBuffer.allocate(0)};
        messenger.send("flutter/mousecursor", CODEC.encodeMethodCall(new MethodCallInfo(method, arguments)),
                r -> reply[0] = r);
        return reply[0];
    }

    private static ByteBuffer answer(NativePlatformHandler handler, String method, Object arguments) {
        // Same capture as send, but the call bypasses the messenger and goes straight to
        // onMethodCall.
        ByteBuffer[] reply = {ByteBuffer.allocate(0)};
        handler.onMethodCall(new MethodCallInfo(method, arguments), new ResultReply(CODEC, r -> reply[0] = r));
        return reply[0];
    }

    /** A success envelope's value, or an error envelope's message. */
    private static Object value(ByteBuffer reply) {
        // A first byte of 1 marks an error envelope. Its code must be "error", and the message
        // read next is returned in place of a value. Any other first byte is taken as success,
        // with the value following directly.
        if (reply.get() == 1) {
            assertEquals("error", CODEC.readValue(reply));
        }
        return CODEC.readValue(reply);
    }

    private static void setTransports(ConnectivityManager manager, int type) {
        // A fresh capabilities object holding only the given transport replaces the active
        // network's set, so no earlier transport lingers.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(type);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @Test
    public void mouseCursorCallsAreAnsweredThroughTheMessenger() {
        EngineMessenger messenger = new EngineMessenger();
        NativePlatformHandler handler = new NativePlatformHandler(messenger);

        // Built from the messenger alone, the handler leaves delegate unset, yet calls sent on the
        // channel below are still answered.
        assertNull(handler.delegate);
        assertEquals("click", value(send(messenger, "activateSystemCursor", Collections.singletonMap("kind", "click"))));
        assertEquals("text", value(send(messenger, "activateSystemCursor", Collections.singletonMap("kind", "text"))));
        // A map without "kind" yields an error envelope rather than a value, and its message
        // starts with the fixed prefix.
        String message = (String) value(send(messenger, "activateSystemCursor", Collections.singletonMap("size", 3)));
        assertTrue(message, message.startsWith("Error when setting cursors: "));
        // The deactivate call is answered with a null buffer instead of an envelope.
        assertNull(send(messenger, "deactivateSystemCursor", null));
    }

    @Test
    public void localizationAnswersWithTheAppsStrings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This state carries the database services and no connectivity checker.
        PluginState state = new PluginState(PushDatabase.HOLDER.getInstance(context).services, null);
        NativePlatformHandler handler = new NativePlatformHandler(state, 0);
        String method = "Localization.getStringResource";
        JSONObject arguments = new JSONObject().put("key", "app_name");

        assertEquals("Push Handlers", value(answer(handler, method, arguments)));
        // put mutates the same JSONObject, so "fr" selects the French string, and "de" then
        // replaces it and falls back to the default strings.
        assertEquals("Gestionnaires push", value(answer(handler, method, arguments.put("locale", "fr"))));
        assertEquals("Push Handlers", value(answer(handler, method, arguments.put("locale", "de"))));
        // After the key is removed the object still holds locale "de", and the error message names
        // the missing key.
        arguments.remove("key");
        assertTrue(((String) value(answer(handler, method, arguments))).contains("key"));
        // getLocale gets a null reply, not an envelope.
        assertNull(answer(handler, "Localization.getLocale", arguments));
    }

    @Test
    public void connectivityCheckFollowsTheActiveNetwork() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NativePlatformHandler handler = new NativePlatformHandler(new ConnectivityChecker(manager), 12);

        // Robolectric's default active network reports mobile, and the answer is a list of
        // transport names.
        assertEquals(Arrays.asList("mobile"), value(answer(handler, "check", null)));
        setTransports(manager, NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals(Arrays.asList("wifi"), value(answer(handler, "check", null)));
        // Null capabilities for the active network are reported as the single entry "none".
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), null);
        assertEquals(Arrays.asList("none"), value(answer(handler, "check", null)));
        // An unrecognised method name gets a null reply.
        assertNull(answer(handler, "wifiName", null));
    }

    @Test
    public void connectivityStreamSendsTheStateOnlyWhileListened() {
        EngineMessenger messenger = new EngineMessenger();
        List<Object> events = new ArrayList<>();
        // The handler records every event sent on "connectivity", decoded by value, and ignores
        // the reply.
        messenger.setMessageHandler("connectivity", (message, reply) -> events.add(value(message)), null);
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        PluginState state = new PluginState(null, new ConnectivityChecker(manager));
        NativePlatformHandler handler = new NativePlatformHandler(new StreamHandlerHost(state), 0);

        // onListen sends the current state once straight away, as a single event holding the list
        // ["mobile"].
        handler.onListen(null, new EventSinkImpl(messenger, "connectivity", CODEC));
        assertEquals(Arrays.asList(Arrays.asList("mobile")), events);
        handler.onCancel(null);
        setTransports(manager, NetworkCapabilities.TRANSPORT_WIFI);
        // After onCancel, a refresh that follows a transport change must send nothing, so the
        // count stays at one.
        state.refresh();
        assertEquals(1, events.size());
    }
}
