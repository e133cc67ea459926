/*
 * Callbacks run by PopupDialog after its confirm or cancel button is touched.
 */
package app.aquarium;

public interface DialogListener {
	void onConfirm();
	void onCancel();
}
