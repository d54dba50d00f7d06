/*
 * Runs posted messages on the thread that owns the given looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/** The handler of the "MLHandler" thread. */
public final class MlHandler extends Handler {
    public MlHandler(Looper looper) {
        super(looper);
    }
}
