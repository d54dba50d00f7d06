/*
 * Serves two roles chosen by how an instance is registered: as a MethodCallListener it checks an
 * activateSystemCursor call's kind argument and answers with it, and as a ToolbarItemListener it
 * passes a clicked item to a toolbar's window callback, so target must suit the role.
 */
package unnamed;

import android.view.MenuItem;

import java.util.Map;

/**
 * A listener that hands each event on to its target; kind says which role it plays: 3 answers
 * the "flutter/mousecursor" channel, others forward a toolbar's clicked item or hold a
 * connection-failure handler.
 */
public final class CallbackHolder implements MethodCallListener, ToolbarItemListener {
    public final Object target;
    public final int kind;

    public CallbackHolder(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onMethodCall(MethodCallInfo call, CallResult result) {
        // Any other method name gets notImplemented, which ResultReply sends as an empty reply.
        if (!"activateSystemCursor".equals(call.method)) {
            result.notImplemented();
            return;
        }
        // Null or non-map arguments, or a non-string kind, throw here and end in the same error
        // reply as a missing kind.
        try {
            String cursorKind = (String) ((Map) call.arguments).get("kind");
            if (cursorKind == null) {
                throw new IllegalArgumentException("no cursor kind");
            }
            result.success(cursorKind);
        } catch (RuntimeException e) {
            result.error("error", "Error when setting cursors: " + e.getMessage(), null);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return ((ToolbarActionBarImpl) target).windowCallback.onMenuItemSelected(0, item);
    }
}
