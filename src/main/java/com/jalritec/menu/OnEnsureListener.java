package com.jalritec.menu;

/**
 * Told which button closed a DialogCreator dialog: true for the ensure button, false for cancel.
 */
public interface OnEnsureListener {
	void ensure(boolean isEnsure);
}
