package com.a.a;

/**
 * Stand-in (see b_2): called with the index of the chosen button or item, -1 for cancel.
 */
public interface d_2 {
	void a(int position);
}
