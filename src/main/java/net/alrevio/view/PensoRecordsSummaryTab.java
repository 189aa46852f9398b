/*
 * Shows the day summaries of one location in a table and keeps the table in step with that
 * location by observing it. The constructor sets the tab's id and title from the location, builds
 * the toolbar and table, fills the rows and only then registers as observer. Change notices are
 * moved to the event thread before the table reloads. Toolbar actions map rows from the view's
 * order back to the model. They pass days to the application's controllers or to a writer, and
 * they persist the location after a delete or a notes edit.
 */
package net.alrevio.view;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import net.alrevio.PensoApp;
import net.alrevio.io.PensoCSVWriter;
import net.alrevio.io.PensoCache;
import net.alrevio.io.PensoWriter;
import net.alrevio.model.PensoLocation;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.model.PensoRecordsSummaryTableModel;

import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the day summaries of one location in a table. A day opens its records tab; the toolbar
 * opens the chart, exports, deletes days and edits the location's notes.
 */
public class PensoRecordsSummaryTab extends PensoTab implements Observer {

    private static final long serialVersionUID = 1L;

    private final PensoLocation pensoLocation;
    private final PensoRecordsSummaryTableModel model = new PensoRecordsSummaryTableModel();
    private final JXTable summaryTable = new JXTable();

    public PensoRecordsSummaryTab(PensoLocation pl) {
        // This must be set first, because both initTab and initComponents read the location.
        this.pensoLocation = pl;
        initTab();
        initComponents();
        // The observer is added only after the table is built and filled; from then on every
        // location change reloads it through update.
        pensoLocation.addObserver(this);
    }

    private void initTab() {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        // tab.id and tab.title are format patterns. The id takes the location id, giving one id
        // per location that PensoView.addTab uses to find an already open single tab; the title
        // takes the location name.
        setId(String.format(resourceMap.getString("tab.id"), pensoLocation.getId()));
        setType(PensoTab.Type.PENSORECORDSSUMMARY);
        setTitle(String.format(resourceMap.getString("tab.title"), pensoLocation.getName()));
        setIcon(resourceMap.getIcon("tab.icon"));
        setSingleTab(resourceMap.getBoolean("tab.singleTab"));
        setCloseable(resourceMap.getBoolean("tab.closeable"));
    }

    private void initComponents() {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        ActionMap actionMap = PensoApp.getInstance().getContext().getActionMap(PensoRecordsSummaryTab.class, this);

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        // Each name binds the @Action method named name plus "ButtonClicked" and the resource keys
        // name plus "Button.text" and "Button.toolTipText"; for example, "delete" binds
        // deleteButtonClicked.
        for (String name : new String[] {"chart", "export", "exportAll", "delete", "notes"}) {
            JButton button = new JButton(actionMap.get(name + "ButtonClicked"));
            button.setName(name + "Button"); // NOI18N
            button.setText(resourceMap.getString(name + "Button.text"));
            button.setToolTipText(resourceMap.getString(name + "Button.toolTipText"));
            toolBar.add(button);
        }

        summaryTable.setName("summaryTable"); // NOI18N
        summaryTable.setModel(model);
        summaryTable.setColumnControlVisible(true);
        summaryTable.setHorizontalScrollEnabled(true);
        summaryTable.setHighlighters(HighlighterFactory.createSimpleStriping());
        summaryTable.setFillsViewportHeight(true);
        // getColumnModel is indexed by view column. Right after setModel its order is the model's,
        // so the model's column constants pick the right columns.
        summaryTable.getColumnModel().getColumn(PensoRecordsSummaryTableModel.DATE_COLUMN)
                .setCellRenderer(new PensoDateCellRenderer());
        summaryTable.getColumnModel().getColumn(PensoRecordsSummaryTableModel.WEIGHT_DIFF_COLUMN)
                .setCellRenderer(new PensoWeightDiffTableCellRenderer());
        summaryTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // By the second click the first click has already selected the row, so
                // openSelectedDay finds it.
                if (e.getClickCount() == 2) {
                    openSelectedDay();
                }
            }
        });

        setLayout(new BorderLayout());
        add(toolBar, BorderLayout.NORTH);
        add(new JScrollPane(summaryTable), BorderLayout.CENTER);
        // The rows are loaded once the table and its renderers are in place.
        refresh();
    }

    /**
     * Reloads the table from the location.
     */
    @Override
    public void refresh() {
        model.setPensoRecordsSummary(pensoLocation.getPensoRecordsSummaryList(true));
        // Tells the table that every row may have changed, so the view is rebuilt; packAll then
        // fits the column widths to the new content.
        model.fireTableDataChanged();
        summaryTable.packAll();
    }

    /**
     * The location changed, e.g. by a sync on another thread.
     */
    public void update(Observable o, Object arg) {
        // Observable calls its observers on the notifying thread, so the reload is queued on the
        // event thread, where the Swing model may be changed.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                refresh();
            }
        });
    }

    /**
     * The selected days, or all days of the table.
     */
    private List<PensoRecordsSummary> getDays(boolean onlySelected) {
        List<PensoRecordsSummary> days = new ArrayList<PensoRecordsSummary>();
        // Rows are walked in view order, and convertRowIndexToModel maps each one back through
        // sorting; for example, in a table sorted newest first, view row 0 can be model row 9.
        for (int row = 0; row < summaryTable.getRowCount(); row++) {
            if (!onlySelected || summaryTable.isRowSelected(row)) {
                days.add(model.getRow(summaryTable.convertRowIndexToModel(row)));
            }
        }
        return days;
    }

    private void openSelectedDay() {
        List<PensoRecordsSummary> days = getDays(true);
        // When several rows are selected, only the topmost in view order opens; when none is
        // selected, nothing happens.
        if (!days.isEmpty()) {
            PensoApp.getApplication().getPensoRecordController().openPensoRecords(pensoLocation, days.get(0));
        }
    }

    /**
     * Opens the chart of the days that are enabled and no test data.
     */
    @Action
    public void chartButtonClicked() {
        // Days are read from the location rather than the table, so the selection and sort order
        // play no part; disabled days are dropped, and if none remain, no chart opens.
        List<PensoRecordsSummary> days = new ArrayList<PensoRecordsSummary>();
        for (PensoRecordsSummary prs : pensoLocation.getPensoRecordsSummaryList(false)) {
            if (prs.isEnabled()) {
                days.add(prs);
            }
        }
        if (!days.isEmpty()) {
            PensoApp.getApplication().getPensoRecordsSummaryController().addPensoRecordsSummaryChart(pensoLocation, days);
        }
    }

    @Action
    public void exportButtonClicked() {
        // true exports only the selected rows; false exports every row of the table.
        exportData(true);
    }

    @Action
    public void exportAllButtonClicked() {
        exportData(false);
    }

    /**
     * Writes the days in the chosen format. A writer with a dialog gets its options first.
     */
    private void exportData(boolean onlySelected) {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        Logger logger = LoggerFactory.getLogger(getClass());
        PensoExportFormatSelector selector = new PensoExportFormatSelector();
        // The tab title is offered as the file name.
        selector.setFileName(getTitle());
        selector.chooseFile();
        // If the file choice is cancelled, getFile is null and nothing is written.
        if (selector.getFile() != null) {
            PensoWriter writer = selector.getWriter();
            if (writer != null) {
                // The cast below relies on hasDialog being true only for a PensoCSVWriter.
                if (writer.hasDialog()) {
                    PensoExportCsvDialog dialog = new PensoExportCsvDialog(PensoApp.getApplication().getMainFrame(), true);
                    dialog.setModel(model);
                    dialog.setLocationRelativeTo(this);
                    dialog.setVisible(true);
                    // Any close other than OK cancels the export before a file is written.
                    if (dialog.getStatus() != PensoExportCsvDialog.Status.OK) {
                        return;
                    }
                    PensoCSVWriter csvWriter = (PensoCSVWriter) writer;
                    csvWriter.setDelimiter(dialog.getDelimiter());
                    csvWriter.setDelimiterChar(dialog.getDelimiterChar());
                    csvWriter.useNames(dialog.useNames());
                    csvWriter.useQuotes(dialog.useQuotes());
                    csvWriter.setNames(dialog.getNames());
                }
                // A write failure is logged with its stack trace and shown with its message; the
                // tab remains usable.
                try {
                    writer.write(summaryTable, onlySelected);
                } catch (Exception e) {
                    logger.error("Export error!", e);
                    JOptionPane.showMessageDialog(this, e.getMessage(), resourceMap.getString("export.error.message.title"),
                            JOptionPane.ERROR_MESSAGE);
                }
            } else {
                // When no writer matches the chosen format, this is only logged and the user sees
                // no message.
                logger.error("Could not find suitable PensoWriter for {}", selector.getFormat());
            }
        }
    }

    /**
     * Deletes the selected days after a confirmation and saves the location.
     */
    @Action
    public void deleteButtonClicked() {
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        // Deleting needs a selection; without one, no confirmation is shown.
        List<PensoRecordsSummary> days = getDays(true);
        if (days.isEmpty()) {
            return;
        }
        // delete.confirm.text is a format pattern that takes the number of days; for example,
        // three selected rows fill in 3.
        int answer = JOptionPane.showConfirmDialog(this,
                String.format(resourceMap.getString("delete.confirm.text"), days.size()),
                resourceMap.getString("delete.confirm.title"), JOptionPane.YES_NO_OPTION);
        if (answer == JOptionPane.YES_OPTION) {
            // a deleted day is disabled, so that the next sync does not bring it back
            pensoLocation.remove(days, true);
            // The location is persisted at once, so the deletion survives a restart; save reports
            // any failure.
            save();
        }
    }

    /**
     * Edits the notes of the location and saves them.
     */
    @Action
    public void notesButtonClicked() {
        // setVisible returns only once the modal dialog closes, so getStatus can be read right
        // after it.
        PensoLocationNotesDialog dialog = new PensoLocationNotesDialog(PensoApp.getApplication().getMainFrame(), true);
        dialog.setPensoLocation(pensoLocation);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // The location is saved only when the dialog closes with OK.
        if (dialog.getStatus() == PensoLocationNotesDialog.Status.OK) {
            save();
        }
    }

    private void save() {
        try {
            // A new PensoCache is used for each save. Any exception is logged with the location's
            // name and shown through the main view's persistence dialog.
            new PensoCache().persist(pensoLocation);
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("Cannot save location {}", pensoLocation.getName(), e);
            PensoApp.getApplication().getView().showPersistenceExceptionDialog(e);
        }
    }
}
