/*
 * Shows the notes of one PensoLocation in an editor pane with a share-notes check box, and writes
 * edits back only when OK is pressed. The caller passes the location with setPensoLocation, which
 * fills the text, title and check box and decides what may be edited, then shows the dialog.
 * okClicked copies the check box state and text into the location and sets status to OK, while
 * cancelClicked and closing the window leave the location untouched. Both hide the dialog, so
 * after a modal show returns the caller reads getStatus to learn which way it was left.
 */
package net.alrevio.view;

import java.awt.Frame;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

import net.alrevio.PensoApp;
import net.alrevio.model.PensoLocation;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The dialog is used for showing PensoLocation notes and lets the user edit them.
 * @see PensoLocation
 */
public class PensoLocationNotesDialog extends JDialog {
    /**
     * The status field will be OK if the OK button was clicked and
     * CANCEL when the user has clicked the cancel button or has
     * closed the dialog otherwise.
     */
    public enum Status {
        OK, CANCEL
    }

    /**
     * Starts as CANCEL and is set back to CANCEL on every show, so closing the window without a
     * button counts as cancel.
     */
    private Status status = Status.CANCEL;

    /**
     * May stay null; then OK only changes status and writes nothing.
     */
    private PensoLocation pensoLocation;
    private JButton cancleButton;
    private JEditorPane editorPane;
    private JScrollPane jScrollPane1;
    private JButton okButton;
    private JCheckBox shareNotesCheckBox;

    public PensoLocationNotesDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * With null the fields keep whatever an earlier location left in them. For a guest location
     * the check box is hidden and disabled and the text is read-only. For an archive location the
     * box is hidden but the text can be edited. Any other location gets both. A hidden box still
     * holds the loaded share flag, so OK writes that same value back.
     */
    public void setPensoLocation(PensoLocation pl){
        pensoLocation = pl;
        if(pensoLocation != null){
            setText(pensoLocation.getNotes());
            // The title is built from the "Form.title" resource with the location name as
            // argument.
            setLocationName(pensoLocation.getName());
            if(pensoLocation.isShareNotes()){
                shareNotesCheckBox.setSelected(true);
            }else{
                shareNotesCheckBox.setSelected(false);
            }
            if(pensoLocation.isGuest()){
                shareNotesCheckBox.setVisible(false);
                shareNotesCheckBox.setEnabled(false);
                editorPane.setEditable(false);
            }else if(pensoLocation.isArchive()){
                shareNotesCheckBox.setEnabled(false);
                shareNotesCheckBox.setVisible(false);
                editorPane.setEditable(true);
            }else{
                shareNotesCheckBox.setVisible(true);
                shareNotesCheckBox.setEnabled(true);
                editorPane.setEditable(true);
            }
        }
    }

    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        editorPane = new javax.swing.JEditorPane();
        cancleButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        shareNotesCheckBox = new javax.swing.JCheckBox();

        // Closing by the window frame disposes the dialog without calling okClicked, so status
        // stays CANCEL.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Texts, colours and fonts come from the resource map of this class, keyed by component
        // name, such as "editorPane.font".
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance().getContext().getResourceMap(PensoLocationNotesDialog.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        editorPane.setBackground(resourceMap.getColor("editorPane.background")); // NOI18N
        editorPane.setFont(resourceMap.getFont("editorPane.font")); // NOI18N
        editorPane.setName("editorPane"); // NOI18N
        jScrollPane1.setViewportView(editorPane);

        // The ActionMap builds actions from the @Action methods of this class, so the keys
        // "cancelClicked" and "okClicked" must match those method names.
        ActionMap actionMap = org.jdesktop.application.Application.getInstance().getContext().getActionMap(PensoLocationNotesDialog.class, this);
        cancleButton.setAction(actionMap.get("cancelClicked")); // NOI18N
        // Setting the text after the action replaces any text the action brought.
        cancleButton.setText(resourceMap.getString("cancleButton.text")); // NOI18N
        cancleButton.setName("cancleButton"); // NOI18N

        okButton.setAction(actionMap.get("okClicked")); // NOI18N
        okButton.setText(resourceMap.getString("okButton.text")); // NOI18N
        okButton.setName("okButton"); // NOI18N

        // Only an initial state, since setPensoLocation sets it again for every location.
        shareNotesCheckBox.setSelected(true);
        shareNotesCheckBox.setText(resourceMap.getString("shareNotesCheckBox.text")); // NOI18N
        shareNotesCheckBox.setToolTipText(resourceMap.getString("shareNotesCheckBox.toolTipText")); // NOI18N
        shareNotesCheckBox.setName("shareNotesCheckBox"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // One row holds the check box at the left, a gap that takes all spare width, the OK button
        // fixed at 67 pixels, an 18 pixel gap and Cancel. The scroll pane spans the full width,
        // preferring 458 pixels and growing without limit.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(shareNotesCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 191, Short.MAX_VALUE)
                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(cancleButton)
                .addContainerGap())
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 458, Short.MAX_VALUE)
        );
        // The scroll pane takes all extra height, preferring 334 pixels, and the two buttons sit
        // on a shared baseline below it.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 334, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(cancleButton)
                        .addComponent(okButton))
                    .addComponent(shareNotesCheckBox))
                .addContainerGap())
        );

        // Sizes the dialog to the preferred sizes given above.
        pack();
    }

    @Action
    public void okClicked() {
        status = Status.OK;
        // With no location set the edit is dropped, though status still reports OK.
        if(pensoLocation != null){
            if(shareNotesCheckBox.isSelected()){
                pensoLocation.setShareNotes(true);
            }else{
                pensoLocation.setShareNotes(false);
            }
            pensoLocation.setNotes(getText());
        }
        // Hiding instead of disposing keeps the dialog and its text usable, so the caller can read
        // status and text after a modal show returns.
        setVisible(false);
    }

    @Action
    public void cancelClicked() {
        status = Status.CANCEL;
        setVisible(false);
    }

    @Override
    public void setVisible(boolean visible) {
        // Only showing resets the status; hiding must keep the value that okClicked or
        // cancelClicked just set.
        if(visible){
            status = Status.CANCEL;
        }
        super.setVisible(visible);
    }

    public Status getStatus(){
        return status;
    }

    public String getText(){
        return editorPane.getText();
    }

    public void setText(String text){
        editorPane.setText(text);
    }
    
    public void setLocationName(String name){
        // The resource map formats the name into the "Form.title" text.
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        setTitle(resourceMap.getString("Form.title", name));
    }

}
