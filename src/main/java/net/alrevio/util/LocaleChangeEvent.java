/*
 * Carries the new locale from a source object to locale listeners; the locale is set once, in the
 * constructor.
 */
package net.alrevio.util;

import java.util.EventObject;
import java.util.Locale;

/**
 * Tells LocaleChangeListeners which locale the GUI changes to.
 */
public class LocaleChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Locale locale;

	public LocaleChangeEvent(Object source, Locale locale) {
		super(source);
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}
}
