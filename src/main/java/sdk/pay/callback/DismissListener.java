/*
 * One no-argument callback for a dismiss event.
 */
package sdk.pay.callback;

public interface DismissListener {
    void onDismiss();
}
