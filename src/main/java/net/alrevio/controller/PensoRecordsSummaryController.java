package net.alrevio.controller;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.alrevio.PensoApp;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.view.PensoChartTab;
import net.alrevio.view.PensoRecordsSummaryTab;
import net.alrevio.view.PensoTab;
import net.alrevio.view.PensoView;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handling of "records summaries".<br>
 * Includes:
 * <ul>
 * <li> showing a records summary tab for a location
 * <li> adding a summary chart tab for a location
 * </ul>
 * 
 */
public class PensoRecordsSummaryController {
  private List<PensoRecordsSummaryTab> summaryPanelList = new ArrayList<PensoRecordsSummaryTab>();
  private PensoLocation pensoLocation;

  /**Opens the records summary of a location.**/
  public void openPensoRecordsSummary(PensoLocation pensoLocation){
    // initialize logger for this class
    Logger log = LoggerFactory.getLogger(this.getClass());

    // get reference to the application view
    PensoView pensoView = PensoApp.getApplication().getView();
    // pensoLocation must not be null, because its name is read here before any tab is built.
    log.debug("opening location summary: {}",pensoLocation.getName());

    // view selected records summary
    showPensoRecordsSummary(pensoLocation);
  }

  /**Add a summary chart tab.**/
  public void addPensoRecordsSummaryChart(PensoLocation pl, List<PensoRecordsSummary> prsList){
    PensoView pensoView = PensoApp.getApplication().getView();
    ResourceMap viewRM = Application.getInstance(PensoApp.class).getContext().getResourceMap(PensoView.class);
    PensoTab prsct;

    // A new chart tab is built on every call from the location and the summary list exactly as
    // passed in.
    prsct = new PensoChartTab(pl, prsList);
    pensoView.addTab(prsct);
  }

  /**Show the records summary tab for a location.**/
  public void showPensoRecordsSummary(PensoLocation pensoLocation){
    // initialize logger for this class
    Logger log = LoggerFactory.getLogger(this.getClass());
    // get reference to the resource map holding the application resources (text,...)
    ResourceMap viewRM = Application.getInstance(PensoApp.class).getContext().getResourceMap(PensoView.class);

    PensoView pensoView = PensoApp.getApplication().getView();
    // Each call constructs a fresh summary tab, so showing the same location twice builds two
    // separate tab objects.
    PensoTab pt = new PensoRecordsSummaryTab(pensoLocation);
    pensoView.addTab(pt);
  }
  
  public void importFromFile(File file){
    //TODO: implement importing the records
  }
}
