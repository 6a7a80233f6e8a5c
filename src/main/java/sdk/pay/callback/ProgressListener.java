/*
 * Single callback that receives an integer progress event.
 */
package sdk.pay.callback;

public interface ProgressListener {
    void onProgress(int event);
}
