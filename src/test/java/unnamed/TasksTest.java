/*
 * Covers several single-purpose handler roles: a task listener that turns task outcomes into reply
 * calls, a shared ML handler thread, a nested protobuf group writer, a one-entry cue list, a GMS
 * client connection callback, and an audio sink error reporter. Replies are captured by a dynamic
 * proxy that completes a future with the invoked method's name and arguments. Each outcome
 * therefore reads as text such as "success[null]".
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.internal.ServiceBroker;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /**
     * This one-shot latch lets a callable wait. run releases it only after the task has been
     * started and its listeners attached.
     */
    final CountDownLatch release = new CountDownLatch(1);

    private Object run(Callable callable) throws Exception {
        var got = new CompletableFuture<>();
        // Whichever ReplySink method is called completes the future, and the first call wins.
        var reply = (ReplySink) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ReplySink.class},
                (proxy, method, args) -> got.complete(method.getName() + Arrays.toString(args)));
        var listener = new NativePlatformHandler(new CompatHolder(new ResultBridge(reply)), 0);
        NativePlatformHandler.callAsync(callable).addOnSuccessListener(listener).addOnFailureListener(listener);
        release.countDown();
        // The reply comes from another thread, so this waits up to ten seconds for it.
        return got.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void backgroundTask() throws Exception {
        // The success reply carries null, not the true the callable returns.
        assertEquals("success[null]", run(() -> release.await(10, TimeUnit.SECONDS)));
    }

    @Test
    public void mlHandlerThread() {
        var handler = NativePlatformHandler.getMlHandler();
        // Repeat calls return the same instance.
        assertSame(handler, NativePlatformHandler.getMlHandler());
        assertEquals("MLHandler", ((MlHandler) handler.delegate).getLooper().getThread().getName());
    }

    @Test
    public void writeGroup() {
        var output = new CodedOutput();
        var writer = new NativePlatformHandler(output);
        // Constructing the writer registers it on the output as its wrapper.
        assertSame(writer, output.wrapper);
        // Outer group 1 writes group 20 inside itself, and group 20 has an empty body.
        writer.writeGroup(1, new ProtoMessage() { }, (m, w) -> w.writeGroup(20, m, (n, x) -> { }));
        // varint tags 1<<3|3, 20<<3|3, 20<<3|4, 1<<3|4
        assertArrayEquals(new byte[]{11, (byte) 0xA3, 1, (byte) 0xA4, 1, 12}, output.bytes.toByteArray());
    }

    @Test
    public void singleCueList() {
        var cues = List.of("cue");
        var list = new NativePlatformHandler(cues, 0);
        // Time 0 gets the list itself, and time -1 gets an empty list.
        assertSame(cues, list.getCues(0));
        assertEquals(List.of(), list.getCues(-1));
        assertEquals(1, list.getEventTimeCount());
        assertEquals(0L, list.getEventTime(0));
        assertEquals(0, list.getNextEventTimeIndex(-1));
        // The first event index after -1 is 0. After 0 there is none, so the answer is -1.
        assertEquals(-1, list.getNextEventTimeIndex(0));
    }

    @Test
    public void playServicesConnection() {
        var scopes = Set.of("profile");
        var client = new GmsClientImpl(new ServiceBroker(), "sign-in", scopes);
        var failures = new ArrayList<>();
        client.failedListener = new CallbackHolder((ConnectionFailedHandler) failures::add, 0);
        var handler = new NativePlatformHandler(client);
        // Result code 0 makes the client build its service with the very same scopes set.
        handler.onEvent(new ConnectionResultInfo(0));
        assertSame(scopes, ((ServiceBroker.RemoteService) client.service).scopes);
        var failed = new ConnectionResultInfo(7);
        // Code 7 is instead forwarded to the failed-connection listener.
        handler.onEvent(failed);
        assertEquals(List.of(failed), failures);
    }

    @Test
    public void audioSinkError() {
        var heard = new ArrayList<>();
        var error = new Exception();
        var dispatcher = new AudioEventDispatcher(new Handler(Looper.getMainLooper()), heard::add);
        new NativePlatformHandler(new AudioRendererImpl(dispatcher), 0).reportAudioSinkError(error);
        // The error is logged with its throwable straight away. The listener call is posted to the
        // main looper, so heard stays empty until the looper idles.
        assertSame(error, ShadowLog.getLogsForTag("MediaCodecAudioRenderer").get(0).throwable);
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(error), heard);
    }

    @Test
    public void errorPaths() throws Exception {
        assertEquals("error[error, BackgroundExecutor, null]", run(() -> {
            // The exception's message is the executing thread's name, so the error reply shows the
            // callable ran on BackgroundExecutor.
            throw new Exception(Thread.currentThread().getName());
        }));
        // An empty cue list has no event time at index 1.
        assertThrows(IllegalArgumentException.class, () -> new NativePlatformHandler(List.of(), 0).getEventTime(1));
        // no handler
        new NativePlatformHandler(new AudioRendererImpl(new AudioEventDispatcher(null, null)), 0)
                .reportAudioSinkError(new Exception());
    }
}
