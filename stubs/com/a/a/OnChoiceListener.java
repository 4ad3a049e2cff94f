package com.a.a;

/**
 * Stand-in (see ChoiceDialog): called with the index of the chosen button or item, -1 for cancel.
 */
public interface OnChoiceListener {
	void onChoice(int position);
}
