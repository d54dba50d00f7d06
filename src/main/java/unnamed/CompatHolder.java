/*
 * Serves one of two unrelated roles, chosen by the constructor: content values with a null
 * callback, or a ResultBridge callback with every content field null.
 */
package unnamed;

import android.content.ClipDescription;
import android.net.Uri;

/** Content info below API 25 (kind 21), or the ResultBridge a task's listeners answer through. */
public final class CompatHolder {
    public final Uri uri;
    public final ClipDescription description;
    public final Uri linkUri;
    /**
     * Typed Object, so callers cast it back to ResultBridge; it is null for content instances.
     */
    public final Object callback;

    public CompatHolder(Uri uri, ClipDescription description, Uri linkUri, int kind) {
        this.uri = uri;
        this.description = description;
        this.linkUri = linkUri;
        this.callback = null;
    }

    public CompatHolder(ResultBridge callback) {
        this.uri = null;
        this.description = null;
        this.linkUri = null;
        this.callback = callback;
    }
}
