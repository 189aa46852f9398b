/*
 * Opens one records tab in the main view for a location's day summary; a null summary is ignored,
 * and the summary's record list must not be null because its size is logged.
 */
package net.alrevio.controller;

import net.alrevio.PensoApp;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.view.PensoRecordsTab;
import net.alrevio.view.PensoView;

import org.jdesktop.application.Application;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoRecordController {
	
	public PensoRecordController() {
		
	}
	
	public void openPensoRecords(PensoLocation pl, PensoRecordsSummary prs) {
		Logger logger = LoggerFactory.getLogger(getClass());
		
		if (prs != null) {
			logger.info("opening {} PensoRecords for PensoRecordsSummary: {}", prs.getPensoRecords().size(), prs.getDate());
			addPensoRecordsTab(pl, prs);
		}
	}
	
	public void addPensoRecordsTab(PensoLocation pl, PensoRecordsSummary prs) {
		PensoView pensoView = PensoApp.getApplication().getView();
		
		Application.getInstance(PensoApp.class).getContext().getResourceMap(PensoView.class);
		// The tab gets pl and prs as passed; pl is never checked for null here.
		PensoRecordsTab prt = new PensoRecordsTab(pl, prs);
		pensoView.addTab(prt);
	}
}
