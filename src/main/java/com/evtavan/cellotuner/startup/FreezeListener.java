package com.evtavan.cellotuner.startup;

/**
 * What the tuner asks of its host: the trial lock and the microphone permission.
 */
public interface FreezeListener
{
	/**
	 * Shows or hides the pay tip; true while the app is locked.
	 */
	boolean checkFrozen();

	void onTick();

	void requestPermission();
}
