/*
 * Observer that logs every notification it gets; the check for a PensoInterfaceService source with
 * a String argument has an empty body, so logging is its only effect.
 */
package net.alrevio.controller;

import java.util.Observable;
import java.util.Observer;

import net.alrevio.service.PensoInterfaceService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoInterfaceSyncController implements Observer {
	
	public PensoInterfaceSyncController() {
	}
	
	@Override
	public void update(Observable o, Object arg) {
		Logger logger = LoggerFactory.getLogger(getClass());
		logger.debug("Received update from {}: {}", o, arg);
		
		if ((o instanceof PensoInterfaceService) && (arg instanceof String)) {
		}
	}
}
