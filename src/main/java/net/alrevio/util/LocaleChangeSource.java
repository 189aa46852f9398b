/*
 * Contract for objects that keep LocaleChangeListener registrations and deliver LocaleChangeEvents
 * to them.
 */
package net.alrevio.util;

public interface LocaleChangeSource {
	public void addLocaleChangeListener(LocaleChangeListener listener);
	public void removeLocaleChangeListener(LocaleChangeListener listener);
	
    public void fireLocaleChangeEvent(LocaleChangeEvent evt);    
}
