/*
 * Gathers many unrelated Android-side roles into one class: the push distributor database and Web
 * Push keys, system UI, haptics and clipboard for an activity, toolbar menu callbacks,
 * method-channel and event-stream handlers, crypto provider selection, a single-cue list,
 * permission-result dispatch, connection results, protobuf group writing and audio error
 * reporting. Each constructor fixes `kind` and fills `delegate` with the object its role needs.
 * Each method casts `delegate` to the type its role expects, so calling a method on an instance
 * built for another role fails with a ClassCastException. onMethodCall is the only method that
 * branches on `kind`. Database work reads SQLite cursors as lazy sequences and closes them on both
 * the normal and the failing path.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.google.common.base.Preconditions;
import com.google.crypto.tink.internal.EllipticCurvesUtil;
import com.google.crypto.tink.subtle.EllipticCurves;
import com.google.crypto.tink.subtle.Hkdf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.io.CloseableKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativePlatformHandler
        implements WebPushKeyManager, MenuBuilderCallback, MenuPresenterCallback, ConnectionReportCallback,
        TimedCueList, MethodCallListener, FailureListener, EngineStrategy, SuccessListener,
        ActivityResultListener, EventStreamHandler {
    public static volatile NativePlatformHandler sharedInstance;
    /**
     * Lazily created by getMlHandler and guarded by LOCK; once set it is never replaced, so every
     * caller shares the same handler thread.
     */
    public static NativePlatformHandler looperInstance;
    /**
     * Monitor for the lazy creation in getMlHandler, so two threads cannot each start their own
     * handler thread.
     */
    public static final Object LOCK = new Object();
    // selects which of the roles below this instance plays
    public final int kind;
    /**
     * Role-specific target whose runtime type must match the casts in the methods used for this
     * instance's kind; it stays null for kind 21 and for the mouse-cursor constructor.
     */
    public Object delegate;

    /**
     * Wraps a connection client for onEvent; a null client fails here instead of later inside the
     * callback.
     */
    public NativePlatformHandler(GmsBaseClient client) {
        this.kind = 8;
        Objects.requireNonNull(client);
        this.delegate = client;
    }

    /**
     * Links both ways: the output keeps this wrapper in `wrapper`, which writeGroup later hands to
     * the schema so nested fields are written through the same wrapper.
     */
    public NativePlatformHandler(CodedOutput output) {
        this.kind = 11;
        Objects.requireNonNull(output, "output");
        this.delegate = output;
        output.wrapper = this;
    }

    /**
     * Registers a handler on the mouse-cursor method channel and keeps no delegate; the handler
     * holds this instance, which stays reachable through the channel.
     */
    public NativePlatformHandler(PluginMessenger messenger) {
        this.kind = 27;
        CallbackHolder mouseCursorHandler = new CallbackHolder(this, 3);
        MethodChannelImpl channel =
                new MethodChannelImpl(messenger, "flutter/mousecursor", StandardCodecImpl.INSTANCE, null);
        channel.setHandler(mouseCursorHandler);
    }

    /**
     * Keeps a helper bound to the given TextView as the delegate.
     */
    public NativePlatformHandler(TextView view) {
        this.kind = 15;
        this.delegate = new TextViewHelper(view);
    }

    /**
     * Keeps the push services of the shared database holder for the given context, used by the Web
     * Push key methods.
     */
    public NativePlatformHandler(Context context) {
        this.kind = 14;
        PushServices services = PushDatabase.HOLDER.getInstance(context).services;
        this.delegate = services;
    }

    /**
     * Backs the shared ML handler; only getMlHandler calls this with a looper from its own thread.
     */
    public NativePlatformHandler(Looper looper) {
        this.kind = 1;

        MlHandler handler = new MlHandler(looper);
        this.delegate = handler;
    }

    /**
     * Type 21 leaves the delegate null; every other type starts with an empty HashSet.
     */
    public NativePlatformHandler(int type) {
        this.kind = type;

        switch (type) {
            case 21:
                this.delegate = null;
                break;
            default:
                this.delegate = new HashSet();
                break;
        }
    }

    /**
     * Generic role constructor: the caller must pass a delegate whose type matches the methods
     * later called for this kind.
     */
    public NativePlatformHandler(Object delegate, int type) {
        this.kind = type;
        this.delegate = delegate;
    }

    /**
     * From API 25 the content info uses the platform-backed implementation; older versions use a
     * holder with the same three values and code 21.
     */
    public NativePlatformHandler(Uri uri, ClipDescription clipDescription, Uri linkUri) {
        this.kind = 23;

        if (Build.VERSION.SDK_INT >= 25) {
            this.delegate = new ContentInfoApi25(uri, clipDescription, linkUri);
        } else {
            this.delegate = new CompatHolder(uri, clipDescription, linkUri, 21);
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so a checked exception is rethrown without being
     * declared; the RuntimeException return type only lets callers write `throw sneakyThrow(e)`.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable cause) throws T {
        throw (T) cause;
    }

    /**
     * Runs the callable on the shared background executor and returns at once; the returned task
     * completes through the source that the runnable fills.
     */
    public static PendingTask callAsync(Callable callable) {
        TaskSource source = new TaskSource();
        TaskRunnable runnable = new TaskRunnable(19, callable, source, false);
        BackgroundExecutor.INSTANCE.execute(runnable);
        return source.task;
    }

    /**
     * A missing distributor column or a null value yields null; a missing ack column reads as
     * false, and any non-zero ack value as true, e.g. ack 2 gives an acknowledged distributor.
     */
    public static Distributor readDistributor(Cursor cursor) {
        int distributorIndex = cursor.getColumnIndex("distributor");
        int ackIndex = cursor.getColumnIndex("ack");
        String name;
        if (distributorIndex >= 0) {
            name = cursor.getString(distributorIndex);
        } else {
            name = null;
        }
        if (name == null) {
            return null;
        }
        boolean acknowledged = ackIndex >= 0 && cursor.getInt(ackIndex) != 0;
        return new Distributor(name, acknowledged);
    }

    /**
     * The `where` text is spliced into SQL by String.format while `args` bind its placeholders;
     * the recursive part then follows fallback_from links, so if A matches, B falls back from A
     * and C from B, the tokens of A, B and C are all returned.
     */
    public static Set queryTokens(String where, String[] args, SQLiteDatabase db) {
        try {
            Cursor cursor = db.rawQuery("WITH RECURSIVE rec(distributor) AS (SELECT distributor FROM distributors"
                    + String.format(" WHERE %s", where)
                    + " UNION ALL SELECT t.distributor FROM distributors t JOIN rec ON t.fallback_from = rec.distributor)  SELECT rec.distributor, t.connectorToken FROM rec INNER JOIN tokens t ON rec.distributor = t.distributor",
                    args);
            Set tokens;
            try {
                int distributorIndex = cursor.getColumnIndex("distributor");
                int connectorTokenIndex = cursor.getColumnIndex("connectorToken");
                // If the result lacks either column an empty set is returned instead of reading
                // with index -1.
                if (distributorIndex >= 0 && connectorTokenIndex >= 0) {
                    Sequence rows = SequencesKt.generateSequence(new CursorAdvance(cursor, 1));
                    TokenRowReader reader = new TokenRowReader(distributorIndex, connectorTokenIndex, 0);
                    tokens = SequencesKt.toSet(SequencesKt.map(rows, reader));
                } else {
                    tokens = Collections.emptySet();
                }
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    // Closes the cursor while the original error propagates, with any close
                    // failure attached to it.
                    CloseableKt.closeFinally(cursor, e);
                }
            }
            cursor.close();
            return tokens;
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves this method unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Creates the handler thread once under LOCK; later calls get the same instance without
     * starting another thread.
     */
    public static NativePlatformHandler getMlHandler() {
        NativePlatformHandler handler;
        synchronized (LOCK) {
            if (NativePlatformHandler.looperInstance == null) {
                HandlerThread thread = new HandlerThread("MLHandler", 9);
                // The thread must be started before getLooper, which waits until the thread's
                // looper is ready.
                thread.start();
                Looper looper = thread.getLooper();
                NativePlatformHandler.looperInstance = new NativePlatformHandler(looper);
            }
            handler = NativePlatformHandler.looperInstance;
        }
        return handler;
    }

    // digits, '#' and '*'
    public static boolean isDialableChar(int c) {
        // Takes a code point, e.g. '5' (53) and '#' (35) give true while '+' (43) gives false.
        return 48 <= c && c <= 57 || c == 35 || c == 42;
    }

    /**
     * Reads every distributors row, maps each through the mapper bound to this handler and keeps
     * those passing the filter; duplicates collapse because the result is a set.
     */
    public static Set readAllDistributors(NativePlatformHandler handler) {
        SQLiteDatabase db = ((PushDatabase) handler.delegate).getReadableDatabase();
        Cursor cursor = db.query("distributors", null, null, null, null, null, null);
        Set distributors;
        try {
            Sequence rows = SequencesKt.generateSequence(new CursorAdvance(cursor, 0));
            DistributorMapper mapper = new DistributorMapper(handler, 4);
            Sequence mapped = SequencesKt.map(rows, mapper);
            DistributorFilter filter = new DistributorFilter(29);
            distributors = SequencesKt.toSet(SequencesKt.filter(mapped, filter));
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(cursor, e);
            }
        }
        // Success path closes the cursor with no pending error.
        CloseableKt.closeFinally(cursor, null);
        return distributors;
    }

    /**
     * Writes a message in protobuf group form: wire type 3 opens and wire type 4 closes the group,
     * both with the same field number, and the fields in between go through the wrapper set by the
     * CodedOutput constructor.
     */
    public void writeGroup(int fieldNumber, Object value, MessageSchema schema) {
        CodedOutput output = (CodedOutput) this.delegate;

        ProtoMessage message = (ProtoMessage) value;
        output.writeTag(fieldNumber, 3);

        schema.writeTo(message, output.wrapper);

        output.writeTag(fieldNumber, 4);
    }

    @Override
    public long getEventTime(int index) {
        // Only index 0 exists, in line with getEventTimeCount returning 1.
        Preconditions.checkArgument(index == 0);
        // The single event is at time 0.
        return 0L;
    }

    @Override
    public boolean onMenuItemSelected(MenuModel menu, MenuItem item) {
        // Only the toolbar's click adapter is expected as this listener; the item is offered first
        // to the menu host helper, then to the toolbar's own listener, which forwards it to the
        // window callback with feature id 0.
        MenuItemClickListener listener = ((ActionMenuView) this.delegate).mOnMenuItemClickListener;
        if (listener != null) {
            Toolbar toolbar = ((ToolbarClickAdapter) listener).toolbar;
            boolean handled;
            if (toolbar.mMenuHostHelper.onMenuItemSelected(item)) {
                handled = true;
            } else {
                ToolbarItemListener itemListener = toolbar.mOnMenuItemClickListener;
                handled = itemListener != null
                        ? ((ToolbarActionBarImpl) ((CallbackHolder) itemListener).target)
                                .windowCallback.onMenuItemSelected(0, item)
                        : false;
            }
            if (handled) {
                return true;
            }
        }
        // Also reached when no listener is set, letting the menu handle the item itself.
        return false;
    }

    @Override
    public void onMenuVisibilityChanged(MenuModel menu, boolean allMenusAreClosing) {
        ((CompatDelegate) this.delegate).checkCloseActionMenu(menu);
    }

    @Override
    public int getEventTimeCount() {
        // The list holds exactly one event time, matching getEventTime.
        return 1;
    }

    @Override
    public List getCues(long timeUs) {
        // Every time from 0 on returns the delegate's whole cue list; times before 0 return an
        // empty list.
        if (timeUs >= 0L) {
            return (List) this.delegate;
        }
        return Collections.EMPTY_LIST;
    }

    @Override
    public Object getInstance(String algorithm) throws GeneralSecurityException {
        String[] providerNames = {"GmsCore_OpenSSL", "AndroidOpenSSL", "Conscrypt"};
        ArrayList<Provider> providers = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < providerNames.length; i++) {
            Provider provider = Security.getProvider(providerNames[i]);
            if (provider != null) {
                providers.add(provider);
            }
        }
        int size = providers.size();
        Exception firstError = null;
        while (index < size) {
            Provider provider = providers.get(index);
            index++;
            try {
                return ((ProviderEngine) this.delegate).create(algorithm, provider);
            } catch (Exception e) {
                if (firstError == null) {
                    firstError = e;
                }
            }
        }
        throw new GeneralSecurityException("No good Provider found.", firstError);
    }

    @Override
    public void onMethodCall(MethodCallInfo call, CallResult result) {
        switch (this.kind) {
            // Connectivity role: "check" replies with the capability list of the active network;
            // any other method is answered as not implemented.
            case 12:
                if ("check".equals(call.method)) {
                    ConnectivityManager manager = ((ConnectivityChecker) this.delegate).connectivityManager;
                    ArrayList capabilities = ConnectivityChecker.describeCapabilities(
                            manager.getNetworkCapabilities(manager.getActiveNetwork()));
                    result.success(capabilities);
                } else {
                    result.notImplemented();
                }
                return;
            default:
                {
                    // Localization role: while the services are null no reply is sent at all.
                    PluginState state = (PluginState) this.delegate;
                    if (state.services != null) {
                        String method = call.method;
                        if (!method.equals("Localization.getStringResource")) {
                            result.notImplemented();
                        } else {
                            JSONObject arguments = (JSONObject) call.arguments;
                            try {
                                String key = arguments.getString("key");
                                // The locale is optional and passed as null when absent; a missing
                                // "key" raises JSONException, which becomes an error reply.
                                String locale = arguments.has("locale") ? arguments.getString("locale") : null;
                                String value = state.services.getLocalizedString(key, locale);
                                result.success(value);
                            } catch (JSONException e) {
                                result.error("error", e.getMessage(), null);
                            }
                        }
                    }
                    return;
                }
        }
    }

    @Override
    public void onListen(Object arguments, EventSinkHandle events) {
        // Wraps the sink, stores it on the shared state and refreshes so the new listener gets
        // current data at once.
        SinkWrapper sink = new SinkWrapper((EventSinkImpl) events, 1);
        PluginState state = ((StreamHandlerHost) this.delegate).state;

        state.eventSink = sink;
        state.refresh();
    }

    @Override
    public void onCancel(Object arguments) {
        PluginState state = ((StreamHandlerHost) this.delegate).state;

        // Clearing the sink before refreshing stops further events going to the cancelled
        // listener.
        state.eventSink = null;
        state.refresh();
    }

    /**
     * Leaves edge-to-edge mode first, then starts from 5894 for an empty list or 1798 otherwise
     * and clears bits per overlay: ordinal 0 masks with -5 (bit 4 off), ordinal 1 with -515 (bits
     * 2 and 512 off); e.g. both overlays give 1798 → 1794 → 1280.
     */
    public void applySystemUiFlags(ArrayList flags) {
        SystemUiController controller = (SystemUiController) this.delegate;
        if (controller.edgeToEdge) {
            controller.edgeToEdge = false;

            WindowUtils.setDecorFitsSystemWindows(controller.activity.getWindow(), true);
        }

        int flagsValue;
        int i = 0;

        if (flags.isEmpty()) {
            flagsValue = 5894;
        } else {
            flagsValue = 1798;
        }

        while (i < flags.size()) {
            SystemUiOverlay flag = (SystemUiOverlay) flags.get(i);
            switch (flag.ordinal()) {
                case 0:
                    flagsValue &= -5;
                    break;
                case 1:
                    flagsValue &= -515;
                    break;
            }

            i++;
        }

        // The computed flags take effect only through updateOverlays.
        controller.overlayFlags = flagsValue;
        controller.updateOverlays();
    }

    /**
     * Any mode other than 4 leaves edge-to-edge mode; modes 1, 2 and 3 set the flags 1798, 3846
     * and 5894, mode 4 enters edge-to-edge only from API 29, and other values change nothing else.
     */
    public void setSystemUiMode(int mode) {
        SystemUiController controller = (SystemUiController) this.delegate;

        Activity activity = controller.activity;
        if (mode != 4 && controller.edgeToEdge) {
            controller.edgeToEdge = false;

            WindowUtils.setDecorFitsSystemWindows(activity.getWindow(), true);
        }

        if (mode != 1) {
            if (mode == 2) {
                controller.overlayFlags = 3846;
                controller.updateOverlays();
            } else if (mode != 3) {
                if (mode == 4 && Build.VERSION.SDK_INT >= 29) {
                    controller.edgeToEdge = true;

                    // Clears the visibility flags and lets content draw behind the system bars,
                    // then reapplies the last style so bar colours match the new layout.
                    activity.getWindow().getDecorView().setSystemUiVisibility(0);

                    WindowUtils.setDecorFitsSystemWindows(activity.getWindow(), false);

                    SystemUiStyle lastStyle = controller.currentStyle;
                    if (lastStyle != null) {
                        controller.applyStyle(lastStyle);
                    }
                }
            } else {
                controller.overlayFlags = 5894;
                controller.updateOverlays();
            }
        } else {
            controller.overlayFlags = 1798;
            controller.updateOverlays();
        }
    }

    public void performHapticFeedback(int feedbackKind) {
        View decorView = ((SystemUiController) this.delegate).activity.getWindow().getDecorView();
        // Feedback is performed on the activity's decor view; indices 5 to 7 need API 30 and do
        // nothing below it, and an unknown index does nothing.
        switch (HapticTypes.indexOf(feedbackKind)) {
            case 0:
                decorView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                break;
            case 1:
                decorView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                break;
            case 2:
                decorView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                break;
            case 3:
                decorView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                break;
            case 4:
                decorView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                break;
            case 5:
                if (Build.VERSION.SDK_INT >= 30) {
                    decorView.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
                }
                break;
            case 6:
                if (Build.VERSION.SDK_INT >= 30) {
                    decorView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
                }
                break;
            case 7:
                if (Build.VERSION.SDK_INT >= 30) {
                    decorView.performHapticFeedback(HapticFeedbackConstants.REJECT);
                }
                break;
            default:
        }
    }

    @Override
    public void onRequestPermissionsResult(Object results) {
        Map resultMap = (Map) results;
        FragmentHostManager manager = (FragmentHostManager) this.delegate;

        Set keys = resultMap.keySet();
        String[] permissions = (String[]) keys.toArray(new String[0]);
        ArrayList values = new ArrayList(resultMap.values());
        int[] grantResults = new int[values.size()];
        for (int i = 0; i < values.size(); ++i) {
            grantResults[i] = ((Boolean) values.get(i))
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Polling removes the pending entry, so a second result without a new request is logged
        // and dropped.
        LaunchedFragmentInfo request = (LaunchedFragmentInfo) manager.launchedFragments.pollFirst();
        if (request == null) {
            Log.w("FragmentManager", "No permissions were requested for " + this);
            return;
        }
        String who = request.who;
        int requestCode = request.requestCode;
        // The fragment may be gone since the request; then the result is logged and discarded.
        final HostedFragment fragment = manager.fragmentStore.findFragmentByWho(who);
        if (fragment == null) {
            Log.w("FragmentManager", "Permission request result delivered for unknown Fragment " + who);
            return;
        }
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onMenuClosed(MenuModel menu) {
        // Forwards only when a builder callback is set on the menu view; otherwise the close is
        // ignored.
        MenuBuilderCallback callback = ((ActionMenuView) this.delegate).mMenuBuilderCallback;
        if (callback != null) {
            callback.onMenuClosed(menu);
        }
    }

    @Override
    public void onFailed(Exception e) {
        // Failure and success of the wrapped task both report through the same result bridge held
        // in the holder's callback.
        ResultBridge sink = (ResultBridge) ((CompatHolder) this.delegate).callback;
        sink.fail(e);
    }

    @Override
    public void generateWebPushKeys(String instance) throws IOException, GeneralSecurityException {
        PushServices services = (PushServices) this.delegate;
        Log.d("UnifiedPush", "Generating WebPushKeys");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keyPair = generator.generateKeyPair();
        byte[] auth = new byte[16];
        new SecureRandom().nextBytes(auth);
        SecretKey key = StoredWebPushKeys.getSecretKey();

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates one; it must be stored since decryption needs
        // the same IV.
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] privateKeyEnc = cipher.doFinal(keyPair.getPrivate().getEncoded());

        // auth
        String strAuth = Base64.encodeToString(auth, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        // public key
        String strPublicKey = KeyEncoding.encodePublicKey((ECPublicKey) keyPair
                .getPublic());

        String strPrivateKeyEnc = Base64.encodeToString(privateKeyEnc, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        String strIVEnc = Base64.encodeToString(cipher.getIV(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        SQLiteDatabase db = services.database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("instance", instance);
        values.put("auth", strAuth);
        values.put("pubkey", strPublicKey);
        values.put("privkey", strPrivateKeyEnc);
        values.put("iv", strIVEnc);
        // A row conflicting on a unique constraint is replaced, so generating again overwrites
        // keys instead of failing.
        db.insertWithOnConflict("keys", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public boolean hasWebPushKeys(String instance)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException,
            CertificateException {
        // True only when the stored record has a private key and the key store holds the entry
        // under the alias; a missing record, private key or alias gives false.
        PushServices services = (PushServices) this.delegate;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android key store must be loaded before aliases can be queried; it takes no stream.
        keyStore.load(null);

        KeyRecord element = services.findKeys(instance);

        boolean validWebPushKeys = element != null && element.privateKey != null;
        if (validWebPushKeys) {
            if (keyStore.containsAlias("UnifiedPush")) {
                KeyStore.Entry entryKey = keyStore.getEntry("UnifiedPush", null);
                validWebPushKeys = ((KeyStore.SecretKeyEntry) entryKey) != null;
            } else {
                validWebPushKeys = false;
            }
        }
        return validWebPushKeys;
    }

    @Override
    public void removeWebPushKeys(String instance) {
        PushServices services = (PushServices) this.delegate;
        Log.d("UnifiedPush", "Deleting WebPushKeys");
        SQLiteDatabase db = services.database.getWritableDatabase();
        // Removing keys for an instance that has none deletes nothing and raises no error.
        db.delete("keys", "instance = ?", new String[]{instance});
    }

    /**
     * Decrypts a Web Push message encrypted for the stored P-256 key pair and auth secret; returns
     * null when no keys are stored for the instance and throws GeneralSecurityException for any
     * malformed or failing input.
     */
    public byte[] decryptWebPushPayload(String instance, byte[] payload) throws IOException, GeneralSecurityException {
        PushServices services = (PushServices) this.delegate;
        StoredWebPushKeys keys = new StoredWebPushKeys(instance, services).load();
        if (keys == null) {
            return null;
        }
        KeyPair keyPair = keys.keyPair;
        DecryptParams message = new DecryptParams();
        message.authSecret = keys.auth.clone();
        ECPublicKey recipientPub = (ECPublicKey) keyPair.getPublic();
        EllipticCurves.CurveType curve = EllipticCurves.CurveType.NIST_P256;
        EllipticCurves.PointFormatType pointFormat = EllipticCurves.PointFormatType.UNCOMPRESSED;
        message.publicKey = EllipticCurves.pointEncode(curve, pointFormat, recipientPub.getW());
        ECPrivateKey privateKey = (ECPrivateKey) keyPair.getPrivate();

        // parse content
        final byte[] pubKeysAsBytes = message.publicKey;
        // An uncompressed P-256 point is 65 bytes: one format byte and two 32-byte coordinates.
        if (pubKeysAsBytes == null || pubKeysAsBytes.length != 65) {
            throw new IllegalArgumentException("recipient public key must have 65 bytes");
        }
        final byte[] authAsBytes = message.authSecret;
        if (authAsBytes == null) {
            throw new IllegalArgumentException("must set auth secret with Builder.withAuthSecret");
        }
        if (authAsBytes.length != 16) {
            throw new IllegalArgumentException("auth secret must have 16 bytes");
        }

        // total is 86 bytes of headers and tag
        if (payload.length < 103) {
            throw new GeneralSecurityException("ciphertext too short");
        }

        // payloads above 4096 bytes are rejected
        if (payload.length > 4096) {
            throw new GeneralSecurityException("ciphertext too long");
        }

        // parse ciphertext
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        // Header is 16 salt bytes, a 4-byte record size, a 1-byte key length and a 65-byte sender
        // key, 86 bytes in total; the minimum of 103 leaves 16 tag bytes and at least one
        // plaintext byte for the delimiter.
        byte[] salt = new byte[16];
        buffer.get(salt);
        int rs = buffer.getInt();
        // The record must hold the whole ciphertext, e.g. a 200-byte payload leaves 114 bytes, so
        // rs must lie between 114 and 4096.
        if (rs > 4096 || rs < payload.length - 86) {
            throw new GeneralSecurityException("invalid record size: " + rs);
        }
        byte keyLen = buffer.get();
        if (keyLen != 65) {
            throw new GeneralSecurityException("invalid ephemeral public key size: " + keyLen);
        }
        byte[] keyAsBytes = new byte[65]; // should be 65 bytes
        buffer.get(keyAsBytes);
        ECPoint senderPoint = EllipticCurves.pointDecode(curve, pointFormat, keyAsBytes);
        // The remainder includes the 16-byte GCM tag, which the cipher checks and strips.
        byte[] ciphertext = new byte[payload.length - 86]; // 86 headers and tag
        buffer.get(ciphertext);

        // derive shared secret
        EllipticCurvesUtil.checkPointOnCurve(senderPoint, privateKey.getParams().getCurve());
        // The sender's point was checked against the recipient's curve above, so building a key
        // from it with the same parameters yields a valid public key.
        ECParameterSpec params = privateKey.getParams();
        ECPublicKeySpec senderSpec = new ECPublicKeySpec(senderPoint, params);
        PublicKey senderPub =
                ((KeyFactory) CryptoEngines.KEY_FACTORY.strategy.getInstance("EC")).generatePublic(senderSpec);
        // Engines come from the provider-ordered factories rather than the default provider.
        KeyAgreement agreement = (KeyAgreement) CryptoEngines.KEY_AGREEMENT.strategy.getInstance("ECDH");
        agreement.init(privateKey);
        byte[] sharedSecret;
        try {
            agreement.doPhase(senderPub, true);
            sharedSecret = agreement.generateSecret();
            EllipticCurve ellipticCurve = privateKey.getParams().getCurve();
            // The secret is read as an unsigned x-coordinate; it must be below the field modulus
            // and have a matching y on the curve.
            BigInteger sharedX = new BigInteger(1, sharedSecret);
            if (sharedX.signum() == -1 || sharedX.compareTo(EllipticCurvesUtil.getModulus(ellipticCurve)) >= 0) {
                throw new GeneralSecurityException("shared secret is out of range");
            }
            // fails if the shared x-coordinate is not on the curve
            EllipticCurves.getY(sharedX, true, ellipticCurve);
        } catch (IllegalStateException e) {
            // A bad agreement state surfaces as a GeneralSecurityException like the other
            // decryption failures.
            throw new GeneralSecurityException(e);
        }

        // generate IKM
        byte[][] infoParts = {WebPushConstants.KEY_INFO, pubKeysAsBytes, keyAsBytes};
        // Guards the summed length against int overflow before allocating the info buffer.
        int infoLength = 0;
        for (int i = 0; i < infoParts.length; i++) {
            byte[] part = infoParts[i];
            if (infoLength > Integer.MAX_VALUE - part.length) {
                throw new GeneralSecurityException("exceeded size limit");
            }
            infoLength += part.length;
        }
        // Info is the key label, then the recipient public key, then the sender public key,
        // concatenated in that order.
        byte[] info = new byte[infoLength];
        int offset = 0;
        for (int i = 0; i < infoParts.length; i++) {
            byte[] part = infoParts[i];
            System.arraycopy(part, 0, info, offset, part.length);
            offset += part.length;
        }
        // The auth secret acts as HKDF salt over the ECDH secret, giving a 32-byte input key for
        // the next step.
        byte[] ikm = Hkdf.computeHkdf("HMACSHA256", sharedSecret, authAsBytes, info, 32);

        // derive key and nonce.
        byte[] key = Hkdf.computeHkdf("HMACSHA256", ikm, salt, WebPushConstants.CEK_INFO, 16);
        // The header salt with the 32-byte key yields a 16-byte AES key and a 12-byte GCM nonce.
        final byte[] nonce = Hkdf.computeHkdf("HMACSHA256", ikm, salt, WebPushConstants.NONCE_INFO, 12);
        Cipher cipher2 = (Cipher) CryptoEngines.CIPHER.strategy.getInstance("AES/GCM/NoPadding");
        // 8 * 16 bits sets a 128-bit tag, matching the 16 bytes counted in the length checks.
        GCMParameterSpec parameterSpec = new GCMParameterSpec(8 * 16, nonce);
        cipher2.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "AES"), parameterSpec);

        // A wrong key, nonce or altered data fails the tag check here and throws.
        byte[] plaintextPadded = cipher2.doFinal(ciphertext);
        if (plaintextPadded.length == 0) {
            throw new GeneralSecurityException("decryption failed");
        }
        // Trailing zero padding is skipped to the last non-zero byte, which must be 2; e.g.
        // 'h','i',2,0,0 stops at index 2 and returns "hi", while an all-zero plaintext fails.
        int idxPad = plaintextPadded.length - 1;
        while (idxPad > 0 && plaintextPadded[idxPad] == 0) {
            idxPad--;
        }
        if (plaintextPadded[idxPad] != 2) {
            throw new GeneralSecurityException("decryption failed");
        }
        return Arrays.copyOf(plaintextPadded, idxPad);
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        // A negative time has the single event at index 0 still ahead; from 0 on there is no next
        // event, so -1.
        return timeUs < 0 ? 0 : -1;
    }

    @Override
    public boolean onMenuOpened(MenuModel menu) {
        // Notifies the window callback if one is set; the menu is reported open either way.
        Window.Callback callback = ((CompatDelegate) this.delegate).window.getCallback();
        if (callback != null) {
            callback.onMenuOpened(108, menu);
        }
        return true;
    }

    @Override
    public void onEvent(ConnectionResultInfo result) {
        // Status 0 counts as success and requests the remote service with the client's scopes; any
        // other status goes to the failure listener if one is registered.
        boolean isSuccess = result.statusCode == 0;
        GmsBaseClient client = (GmsBaseClient) this.delegate;
        if (isSuccess) {
            client.getRemoteService(null, ((GmsClientImpl) client).scopes);
        } else {
            CallbackHolder failedListener = client.failedListener;
            if (failedListener != null) {
                ((ConnectionFailedHandler) failedListener.target).onConnectionFailed(result);
            }
        }
    }

    /**
     * Runs the update in one transaction; the task records the affected tokens and any failure, so
     * success is reported as the negation of its failure flag, and tokens stay empty if the task
     * never sets them.
     */
    public TokenUpdateResult updateDistributorTokens(String distribution, String connectorToken) {
        PushDatabase database = (PushDatabase) this.delegate;
        SQLiteDatabase db = database.getWritableDatabase();

        ValueRef tokens = new ValueRef();
        tokens.value = Collections.emptySet();

        FlagRef failed = new FlagRef();

        PushDatabase.runInTransaction(database, db,
                new TokenUpdateTask(connectorToken, this, db, distribution, failed, tokens));
        return new TokenUpdateResult(!failed.value, tokens.value);
    }

    /**
     * Reads inside a transaction; the result stays an empty set if the task sets no value.
     */
    public Set queryEndpoints(String connectorToken) {
        PushDatabase database = (PushDatabase) this.delegate;
        SQLiteDatabase db = database.getWritableDatabase();
        ValueRef endpoints = new ValueRef();
        endpoints.value = Collections.emptySet();

        PushDatabase.runInTransaction(database, db, new EndpointQueryTask(connectorToken, db, endpoints, this, 1));
        return (Set) endpoints.value;
    }

    /**
     * Same pattern as updateDistributorTokens, with the task removing the package's tokens inside
     * one transaction.
     */
    public TokenUpdateResult deleteDistributorTokens(String packageName) {
        PushDatabase database = (PushDatabase) this.delegate;
        SQLiteDatabase db = database.getWritableDatabase();

        ValueRef tokens = new ValueRef();
        tokens.value = Collections.emptySet();

        FlagRef failed = new FlagRef();

        PushDatabase.runInTransaction(database, db, new TokenDeleteTask(packageName, failed, db, tokens, this, 0));
        return new TokenUpdateResult(!failed.value, tokens.value);
    }

    public Distributor getLatestDistributor() throws IOException {
        // Newest row by insertion date, limited to one; an empty table gives null.
        Cursor cursor = ((PushDatabase) this.delegate).getReadableDatabase()
                .query("distributors", null, null, null, null, null, "date_insertion DESC", "1");
        Distributor distributor;
        try {
            distributor = !cursor.moveToFirst() ? null : readDistributor(cursor);
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(cursor, e);
            }
        }
        cursor.close();
        return distributor;
    }

    /**
     * Only a null or plain-text format is served, from the first clip item: its text if present,
     * otherwise text read through a content URI; every other case returns null.
     */
    public CharSequence getClipboardData(ClipboardFormat format) {
        Activity activity = ((SystemUiController) this.delegate).activity;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        boolean hasPrimaryClip = clipboard.hasPrimaryClip();
        CharSequence itemText = null;
        try {
            if (!hasPrimaryClip) {
                return null;
            }
            ClipData primaryClip = clipboard.getPrimaryClip();
            if (primaryClip == null || format != null && format != ClipboardFormat.PLAIN_TEXT) {
                return null;
            }
            ClipData.Item item = primaryClip.getItemAt(0);
            CharSequence text = item.getText();
            if (text != null) {
                return text;
            }
            Uri uri = item.getUri();
            if (uri == null) {
                Log.w("PlatformPlugin",
                        "Clipboard item contained no textual content nor a URI to retrieve it from.");
                return null;
            }
            String scheme = uri.getScheme();
            if (!scheme.equals("content")) {
                Log.w("PlatformPlugin",
                        "Clipboard item contains a Uri with scheme '" + scheme + "'that is unhandled.");
                return null;
            }
            // Opening a typed descriptor first checks the URI is readable as text, so a missing
            // file or missing permission surfaces as the exceptions caught below.
            AssetFileDescriptor descriptor =
                    activity.getContentResolver().openTypedAssetFileDescriptor(uri, "text/*", null);
            itemText = item.coerceToText(activity);
            if (descriptor != null) {
                descriptor.close();
            }
            return itemText;
        } catch (SecurityException e) {
            Log.w("PlatformPlugin",
                    "Attempted to get clipboard data that requires additional permission(s).\nSee the exception details for which permission(s) are required, and consider adding them to your Android Manifest as described in:\nhttps://developer.android.com/guide/topics/permissions/overview",
                    e);
            return null;
        } catch (FileNotFoundException e) {
            Log.w("PlatformPlugin", "Clipboard text was unable to be received from content URI.");
            return null;
        } catch (IOException e) {
            Log.w("PlatformPlugin", "Failed to close AssetFileDescriptor while trying to read text from URI.", e);
            // Reached only when closing the descriptor fails after the text was read, so that text
            // is still returned.
            return itemText;
        }
    }

    /**
     * Always logs; the error reaches listeners only when the dispatcher has a handler, and then it
     * is posted to that handler's thread.
     */
    public void reportAudioSinkError(Exception audioSinkError) {
        Log.w("MediaCodecAudioRenderer", "Audio sink error", audioSinkError);
        AudioEventDispatcher eventDispatcher =
                ((AudioRendererImpl) this.delegate).eventDispatcher;
        Handler eventHandler = eventDispatcher.handler;
        if (eventHandler != null) {
            eventHandler.post(new AudioEventTask(eventDispatcher, audioSinkError, 8));
        }
    }

    @Override
    public void onSuccess(Object result) {
        // Completion carries no value, so the reply is always null.
        ReplySink reply = ((ResultBridge) ((CompatHolder) this.delegate).callback).result;

        reply.success(null);
    }
}
