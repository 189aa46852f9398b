/*
 * Lets the user choose which columns of a table model to export, the delimiter, and whether to
 * write column names and quote fields. setModel fills the list with the model's column names and
 * selects them all; until then the list shows the builder's placeholder items. The export and
 * cancel actions record a Status and hide the dialog, which returns control to the code that
 * showed it. That code then reads getStatus and the option getters, which read the components
 * directly. The status starts as CANCEL, so closing the window any other way reports a cancel.
 */
package net.alrevio.view;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import net.alrevio.io.PensoCSVWriter;

import org.jdesktop.application.Action;

/**
 * Export properties dialog.
 *
 */
public class PensoExportCsvDialog extends JDialog {

	/**
	 * OK is set only by the export action; every other way of closing leaves CANCEL.
	 */
	public enum Status {OK, CANCEL};

	//the status on closing the dialog
	private Status status = Status.CANCEL;

	//keep the model for updates
	private AbstractTableModel model;

	/**
	 * initComponents calls setModal(true), so the dialog ends up modal whatever value is passed
	 * for modal.
	 */
	public PensoExportCsvDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		initExtraComponents();
	}

	private void initExtraComponents() {
		//nothing to do
	}

	/**
	 * Sets the table model to be exported.
	 * @param model the model to set
	 */
	public void setModel(AbstractTableModel model) {
		// Refills the field list at once, so the model must be set before the dialog is shown for
		// the real column names to appear.
		this.model = model;
		updateFields();
	}

	/**
	 * @return the model
	 */
	public AbstractTableModel getModel() {
		return model;
	}

	/**
	 * Updates the fieldsList with the current model's contents.
	 */
	private void updateFields() {
		//first remove all elements
		fieldsList.removeAll();
		// With a null model, the list keeps the model it already has, e.g. the five placeholder
		// items from initComponents.
		if (model != null) {
			//show all element of the model in the list
			DefaultListModel listModel = new DefaultListModel();
			// One entry per column, in column order: a model with three columns gives three names
			// at list indices 0 to 2.
			for (int i = 0; i < model.getColumnCount(); i++) {
				String name = model.getColumnName(i);
				listModel.addElement(name);
			}
			fieldsList.setModel(listModel);
			//select all elements
			int end = fieldsList.getModel().getSize();
			// Selects every field by default, so exporting without touching the list includes all
			// columns.
			fieldsList.setSelectionInterval(0, end - 1);
			fieldsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
	}


    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        fieldsTextLabel = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        fieldsList = new javax.swing.JList();
        selectAllButton = new javax.swing.JButton();
        selectNoneButton = new javax.swing.JButton();
        delimiterTextLabel = new javax.swing.JLabel();
        delimiterComboBox = new javax.swing.JComboBox();
        delimiterTextField = new javax.swing.JTextField(2);
        namesTextLabel = new javax.swing.JLabel();
        namesCheckBox = new javax.swing.JCheckBox();
        quotesTextLabel = new javax.swing.JLabel();
        quotesCheckBox = new javax.swing.JCheckBox();
        cancelButton = new javax.swing.JButton();
        exportButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // Titles and texts come from the resource map under keys such as "Form.title"; the
        // delimiter choices below are fixed strings and are not looked up there.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getResourceMap(PensoExportCsvDialog.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setModal(true);
        setName("Form"); // NOI18N
        setResizable(false);
        // A utility window usually gets a smaller title bar and no taskbar entry, depending on the
        // platform.
        setType(java.awt.Window.Type.UTILITY);

        fieldsTextLabel.setText(resourceMap.getString("fieldsTextLabel.text")); // NOI18N
        fieldsTextLabel.setName("fieldsTextLabel"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // Placeholder content only; setModel replaces it with the column names.
        fieldsList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        fieldsList.setName("fieldsList"); // NOI18N
        jScrollPane1.setViewportView(fieldsList);

        // Renaming one of the @Action methods below without changing the name used here leaves its
        // button without an action.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getActionMap(PensoExportCsvDialog.class, this);
        selectAllButton.setAction(actionMap.get("selectAllButtonClicked")); // NOI18N
        selectAllButton.setText(resourceMap.getString("selectAllButton.text")); // NOI18N
        selectAllButton.setName("selectAllButton"); // NOI18N

        selectNoneButton.setAction(actionMap.get("selectNoneButtonClicked")); // NOI18N
        selectNoneButton.setText(resourceMap.getString("selectNoneButton.text")); // NOI18N
        selectNoneButton.setName("selectNoneButton"); // NOI18N

        delimiterTextLabel.setText(resourceMap.getString("delimiterTextLabel.text")); // NOI18N
        delimiterTextLabel.setName("delimiterTextLabel"); // NOI18N

        // The item order must match the array in getDelimiter, which maps the selected index to a
        // delimiter: index 2, "Tab", becomes TAB.
        delimiterComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Comma", "Semicolon", "Tab", "Other" }));
        delimiterComboBox.setName("delimiterComboBox"); // NOI18N

        // The character for the delimiter "Other".
        delimiterTextField.setName("delimiterTextField"); // NOI18N

        namesTextLabel.setText(resourceMap.getString("namesTextLabel.text")); // NOI18N
        namesTextLabel.setName("namesTextLabel"); // NOI18N

        // Column names are written by default; quotes are also on by default below.
        namesCheckBox.setSelected(true);
        namesCheckBox.setText(resourceMap.getString("namesCheckBox.text")); // NOI18N
        namesCheckBox.setName("namesCheckBox"); // NOI18N

        quotesTextLabel.setText(resourceMap.getString("quotesTextLabel.text")); // NOI18N
        quotesTextLabel.setName("quotesTextLabel"); // NOI18N

        quotesCheckBox.setSelected(true);
        quotesCheckBox.setText(resourceMap.getString("quotesCheckBox.text")); // NOI18N
        quotesCheckBox.setName("quotesCheckBox"); // NOI18N

        cancelButton.setAction(actionMap.get("cancelButtonClicked")); // NOI18N
        cancelButton.setText(resourceMap.getString("cancelButton.text")); // NOI18N
        cancelButton.setName("cancelButton"); // NOI18N

        exportButton.setAction(actionMap.get("exportButtonClicked")); // NOI18N
        exportButton.setText(resourceMap.getString("exportButton.text")); // NOI18N
        exportButton.setName("exportButton"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Labels form the left column and controls the right one, 26 pixels apart; the export and
        // cancel buttons sit at the trailing edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(fieldsTextLabel)
                            .addComponent(delimiterTextLabel)
                            .addComponent(namesTextLabel)
                            .addComponent(quotesTextLabel))
                        .addGap(26, 26, 26)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(delimiterComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(delimiterTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(namesCheckBox)
                            .addComponent(quotesCheckBox)
                            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                    .addComponent(selectAllButton)
                                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                    .addComponent(selectNoneButton))))
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(exportButton)
                        .addGap(18, 18, 18)
                        .addComponent(cancelButton)
                        .addContainerGap())))
        );
        // The field list's scroll pane prefers a height of 118 and may grow; the option rows are
        // aligned on text baselines.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(fieldsTextLabel)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 118, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(selectAllButton)
                    .addComponent(selectNoneButton))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(delimiterTextLabel)
                    .addComponent(delimiterComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(delimiterTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(namesTextLabel)
                    .addComponent(namesCheckBox))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(quotesTextLabel)
                    .addComponent(quotesCheckBox))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(exportButton))
                .addContainerGap())
        );

        // pack sets the size from the preferred sizes once, since the dialog cannot be resized
        // afterwards.
        pack();
    }// </editor-fold>//GEN-END:initComponents

	@Action
	public void selectAllButtonClicked() {
		//select all elements
		int end = fieldsList.getModel().getSize();
		// Selects the same full range that updateFields selects after a model is set.
		fieldsList.setSelectionInterval(0, end - 1);
	}

	@Action
	public void selectNoneButtonClicked() {
		//unselect all elements
		fieldsList.clearSelection();
	}

	@Action
	public void exportButtonClicked() {
		//close dialog with ok
		status = Status.OK;
		// The status is set before hiding, so the caller sees OK as soon as the modal show
		// returns; hiding keeps the components readable for the getters.
		setVisible(false);
	}

	@Action
	public void cancelButtonClicked() {
		//close dialog and indicate cancel
		status = Status.CANCEL;
		// Sets CANCEL explicitly, which matters when the same dialog is shown again after an
		// earlier export set OK.
		setVisible(false);
	}


	/**
	 * @return the status
	 */
	public Status getStatus() {
		// Reports CANCEL after a title-bar close, because only exportButtonClicked sets OK.
		return status;
	}

	/**
	 * @return the chosen delimiter, by the order of the delimiter combo box
	 */
	public PensoCSVWriter.Delimiter getDelimiter() {
		PensoCSVWriter.Delimiter[] delimiters = {PensoCSVWriter.Delimiter.COMMA, PensoCSVWriter.Delimiter.SEMICOLON,
				PensoCSVWriter.Delimiter.TAB, PensoCSVWriter.Delimiter.OTHER};
		// Relies on the combo box items staying in the same order as this array.
		return delimiters[delimiterComboBox.getSelectedIndex()];
	}

	/**
	 * @return the first character typed for the delimiter "Other", or ';' when none is typed
	 */
	public char getDelimiterChar() {
		String text = delimiterTextField.getText();
		// Only the first typed character counts and it is not trimmed: "|x" gives '|' and a single
		// space gives a space, while an empty field gives ';'.
		return text.isEmpty() ? ';' : text.charAt(0);
	}

	/**
	 * @return true if the column names are to be written
	 */
	public boolean useNames() {
		// Read straight from the checkbox, so the value is whatever was checked when the dialog
		// was hidden.
		return namesCheckBox.isSelected();
	}

	/**
	 * @return true if every field is to be quoted
	 */
	public boolean useQuotes() {
		return quotesCheckBox.isSelected();
	}

	/**
	 * @return the names of the selected fields (columns)
	 */
	public String[] getNames() {
		// JList returns the selected values in increasing index order, so the names follow column
		// order rather than the order they were clicked; no selection gives an empty array.
		return (String[]) fieldsList.getSelectedValuesList().toArray(new String[0]);
	}

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    /**
     * Each combo box item is a plain String; the delimiter index is mapped in getDelimiter.
     */
    private javax.swing.JComboBox delimiterComboBox;
    private javax.swing.JLabel delimiterTextLabel;
    private javax.swing.JTextField delimiterTextField;
    private javax.swing.JButton exportButton;
    private javax.swing.JList fieldsList;
    private javax.swing.JLabel fieldsTextLabel;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JCheckBox namesCheckBox;
    private javax.swing.JLabel namesTextLabel;
    private javax.swing.JCheckBox quotesCheckBox;
    private javax.swing.JLabel quotesTextLabel;
    private javax.swing.JButton selectAllButton;
    private javax.swing.JButton selectNoneButton;
    // End of variables declaration//GEN-END:variables

}
