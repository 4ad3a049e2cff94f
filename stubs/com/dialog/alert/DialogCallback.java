package com.dialog.alert;

/**
 * Stand-in (see AlertDialog2): called with the index of the chosen button, -1 for cancel.
 */
public interface DialogCallback {
	void onResult(int position);
}
