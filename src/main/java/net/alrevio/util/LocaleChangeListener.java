package net.alrevio.util;

import java.util.EventListener;

/**
 * Interface to notify observers when the locale of the gui changed. 
 */
public interface LocaleChangeListener extends EventListener {
	/**
	 * Called by a LocaleChangeSource when the GUI locale changes.
	 */
	public void onLocaleChange(LocaleChangeEvent event);
}
