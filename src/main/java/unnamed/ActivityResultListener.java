/*
 * Declares one callback that receives a permission request's results as an untyped object.
 */
package unnamed;

public interface ActivityResultListener {
    void onRequestPermissionsResult(Object results);
}
