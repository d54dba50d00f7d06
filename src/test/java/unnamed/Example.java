/*
 * Walks through three host steps, printing results rather than asserting them. It generates
 * web-push keys for one instance, records a token for a distributor inserted by hand, and answers
 * a mouse-cursor call sent through an engine messenger. Each step builds its own handler from a
 * different constructor argument.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import java.nio.ByteBuffer;
import java.security.Security;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.keystore.DeviceKeyStoreProvider;

/** The README's example: does the host's part and prints what a few jobs return. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // What a device has: its keystore.
        Security.addProvider(new DeviceKeyStoreProvider());
        Context context = RuntimeEnvironment.getApplication();

        NativePlatformHandler keys = new NativePlatformHandler(context);
        keys.generateWebPushKeys("chat");
        // Keys exist only for the instance generated above, so chat reports true and mail false.
        System.out.println("web-push keys for chat: " + keys.hasWebPushKeys("chat")
                + ", for mail: " + keys.hasWebPushKeys("mail"));

        // The app saves the chosen distributor elsewhere; the example does it by hand.
        PushDatabase database = PushDatabase.HOLDER.getInstance(context);
        ContentValues row = new ContentValues();
        row.put("distributor", "org.example.distributor");
        row.put("ack", 1);
        // date_insertion is set to the current time. It is the column read back elsewhere when
        // choosing the latest distributor.
        row.put("date_insertion", System.currentTimeMillis());
        database.getWritableDatabase().insert("distributors", null, row);
        NativePlatformHandler distributors = new NativePlatformHandler(database, 0);
        // The token is recorded against the distributor row inserted just above.
        TokenUpdateResult result = distributors.updateDistributorTokens("org.example.distributor", "token-1");
        System.out.println("tokens recorded: " + result.success + " " + result.tokens);

        EngineMessenger engine = new EngineMessenger();
        // Constructing the handler registers it on the engine, so it needs no variable.
        new NativePlatformHandler(engine);
        ByteBuffer call = StandardCodecImpl.INSTANCE.encodeMethodCall(
                new MethodCallInfo("activateSystemCursor", Collections.singletonMap("kind", "click")));
        engine.send("flutter/mousecursor", call, reply -> {
            // Rewinding makes the read start at the envelope byte, which is printed before the
            // decoded value.
            reply.rewind();
            System.out.println("mouse cursor answered: envelope " + reply.get() + ", "
                    + StandardCodecImpl.INSTANCE.readValue(reply));
        });
    }
}
