/*
 * A dialog that asks for a guest code of exactly seven digits. The constructor builds the widgets
 * and then wires them up: Enter presses OK, every text edit re-checks whether OK is enabled, and a
 * seven-digit code on the system clipboard is pasted in ahead of time. OK and Cancel only record a
 * Result and hide the dialog. The caller then reads getResult and getGuestCode after a modal
 * setVisible(true) returns. setPensoLocation can fill the field from the location's stored pin
 * before the dialog is shown.
 */
package net.alrevio.view;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.alrevio.PensoApp;
import net.alrevio.model.PensoLocation;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class PensoGuestLocationDialog extends JDialog implements DocumentListener
{
    /**
     * Whole-string match of seven ASCII digits. "1234567" passes, while "123456", "12345678" and
     * "123 4567" all fail.
     */
    private final static String GUESTCODE_PATTERN = "^[0-9]{7}$";
    public enum Result 
    { 
        OK,
        CANCEL
    }

    /**
     * Starts as CANCEL, so closing the window from its frame, which calls neither action, reads as
     * a cancel.
     */
    private Result result = Result.CANCEL;
    private PensoLocation pensoLocation = null;
    
    public PensoGuestLocationDialog(Frame parent, boolean modal) 
    {
        super(parent, modal);
        initComponents();
        // Must follow initComponents, because it uses the button and text field created there.
        initExtraComponents();
    }

    private void initExtraComponents() 
    {
        getRootPane().setDefaultButton(okButton);
        enableButtons();

        // From here on, each insert, removal or attribute change in the field re-runs the OK
        // check.
        guestCodeTextField.getDocument().addDocumentListener(this);

        // Runs after the listener is attached, so a code filled in from the clipboard also enables
        // OK through the document events.
        checkClipboard();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() 
    {
        guestCodeLabel = new JLabel();
        guestCodeTextField = new JTextField();
        okButton = new JButton();
        cancelButton = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ResourceMap resourceMap = Application.getInstance(PensoApp.class).getContext().getResourceMap(PensoGuestLocationDialog.class);
        setTitle(resourceMap.getString("Form.title")); 
        setName("Form"); 
        guestCodeLabel.setFont(resourceMap.getFont("guestCodeLabel.font")); 
        guestCodeLabel.setText(resourceMap.getString("guestCodeLabel.text")); 
        guestCodeLabel.setName("guestCodeLabel"); 
        guestCodeTextField.setText(resourceMap.getString("guestCodeTextField.text")); 
        guestCodeTextField.setName("guestCodeTextField"); 
        ActionMap actionMap = Application.getInstance(PensoApp.class).getContext().getActionMap(PensoGuestLocationDialog.class, this);
        okButton.setAction(actionMap.get("okButtonClicked")); 
        okButton.setIcon(resourceMap.getIcon("okButton.icon")); 
        okButton.setText(resourceMap.getString("okButton.text")); 
        okButton.setToolTipText(resourceMap.getString("okButton.toolTipText")); 
        // Stays disabled until enableButtons sees a valid code.
        okButton.setEnabled(false);
        okButton.setName("okButton"); 
        cancelButton.setAction(actionMap.get("cancelButtonClicked")); 
        cancelButton.setIcon(resourceMap.getIcon("cancelButton.icon")); 
        cancelButton.setText(resourceMap.getString("cancelButton.text")); 
        cancelButton.setToolTipText(resourceMap.getString("cancelButton.toolTipText")); 
        cancelButton.setName("cancelButton"); 

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(guestCodeLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(guestCodeTextField, GroupLayout.DEFAULT_SIZE, 175, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(okButton, GroupLayout.DEFAULT_SIZE, 119, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(guestCodeLabel)
                    .addComponent(guestCodeTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton))
                .addContainerGap(13, Short.MAX_VALUE))
        );

        pack();
    }

    public Result getResult()
    {
        return result;
    }

    @Action
    public void okButtonClicked() 
    {
        result = PensoGuestLocationDialog.Result.OK;
        // Hides instead of disposing, so the caller can still read the result and the text once a
        // modal setVisible(true) returns.
        this.setVisible(false);
    }

    @Action
    public void cancelButtonClicked() 
    {
        result = PensoGuestLocationDialog.Result.CANCEL;
        this.setVisible(false);
    }

    public String getGuestCode()
    {
        // Removes every whitespace character, so " 123 4567 " becomes "1234567". Enabling OK uses
        // the raw field text instead.
        return guestCodeTextField.getText().replaceAll("\\s","");
    }
    public PensoLocation getPensoLocation() {
        return pensoLocation;
    }

    public void setPensoLocation(PensoLocation pensoLocation) {
        this.pensoLocation = pensoLocation;

        // A null location leaves the field as it is. A stored pin replaces the text; without one,
        // only the selection start moves to 0.
        if (this.pensoLocation != null)
        {
            if (this.pensoLocation.getGuestPin() != null)
                guestCodeTextField.setText(this.pensoLocation.getGuestPin());
            else
                guestCodeTextField.setSelectionStart(0);
        }
        // Re-checks OK explicitly, because the branches above do not always change the document.
        enableButtons();
    }

    private void checkClipboard()
    {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable t = clipboard.getContents(null);
        try
        {
            // Only plain-string clipboard content is considered. Any other text, or a flavor or IO
            // exception, leaves the field unchanged.
            if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor)) 
            {
                String text = (String) t.getTransferData(DataFlavor.stringFlavor);
                if (text != null && text.matches(GUESTCODE_PATTERN))
                {
                    guestCodeTextField.setText(text);
                    // Selecting the pasted code lets the first keystroke replace it.
                    guestCodeTextField.selectAll();
                }
            }
        } 
        catch (UnsupportedFlavorException ex) 
        {
        } 
        catch (IOException ex) 
        {
        }
    }

    private void enableButtons()
    {
        if (guestCodeTextField.getText() != null)
        {
            String guestCode = guestCodeTextField.getText();
            // Enables OK only on an exact seven-digit match, so adding an eighth digit disables it
            // again.
            if (guestCode.matches(GUESTCODE_PATTERN))
                okButton.setEnabled(true);
            else
                okButton.setEnabled(false);
        }
        else
            okButton.setEnabled(false);
    }

    /**
     * All three document callbacks share the same check, so any kind of edit keeps the OK button
     * in step with the text.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        enableButtons();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        enableButtons();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        enableButtons();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton cancelButton;
    private JLabel guestCodeLabel;
    private JTextField guestCodeTextField;
    private JButton okButton;
    // End of variables declaration//GEN-END:variables

}
