/*
 * Shows an update prompt with the installed and available version strings and an optional message,
 * and records which of its three buttons closed it. The two version setters and setMessage fill
 * the labels and message pane. Each button action stores a Response in a shared field and hides
 * the dialog, so once a modal setVisible(true) returns, getResponse() reports the choice. Texts,
 * fonts, colors and the icon come from the application framework's resource map for this class,
 * and the buttons are bound to the @Action methods by name through its action map.
 */
package net.alrevio.view;

import javax.swing.JDialog;

import net.alrevio.PensoApp;

import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;

public class PensoUpdateDialog extends JDialog {

    /**
     * The button actions set UPDATENOW, UPDATELATER or CANCEL.
     */
    public enum Response {
        UPDATENOW, UPDATELATER, CANCEL, NOIDEA
    };
    /**
     * Starts as CANCEL, so closing the dialog through the window frame, which fires no button
     * action, reads as a cancel.
     */
    Response response = Response.CANCEL;

    public PensoUpdateDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // The title is looked up here, before initComponents builds the form from its own
        // separately fetched resource map.
        ResourceMap resourceMap = PensoApp.getInstance().getContext().getResourceMap(getClass());
        setTitle(resourceMap.getString("title"));
        initComponents();
    }

    /**
     * Creates every component, applies resources keyed as "<component name>.<property>", binds the
     * button actions, lays out the form and packs it.
     */
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        installedVersionLabel = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        availableVersionLabel = new javax.swing.JLabel();
        messageScrollPane = new javax.swing.JScrollPane();
        messageTextPane = new javax.swing.JTextPane();
        updateNowButton = new javax.swing.JButton();
        updateLaterButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        // A frame close disposes the dialog without touching the stored response.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form");
        setResizable(false);

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getResourceMap(PensoUpdateDialog.class);
        jLabel1.setBackground(resourceMap.getColor("jLabel1.background")); // NOI18N
        jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
        jLabel1.setIcon(resourceMap.getIcon("jLabel1.icon")); // NOI18N
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        // JLabel is not opaque by default, so without this the background color from the resources
        // would not be painted behind the banner.
        jLabel1.setOpaque(true);

        jLabel2.setFont(resourceMap.getFont("jLabel2.font")); // NOI18N
        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        // This resource text is only a placeholder until setInstalledVersion replaces it.
        installedVersionLabel.setText(resourceMap.getString("installedVersionLabel.text")); // NOI18N
        installedVersionLabel.setName("installedVersionLabel"); // NOI18N

        jLabel4.setFont(resourceMap.getFont("jLabel4.font")); // NOI18N
        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        availableVersionLabel.setText(resourceMap.getString("availableVersionLabel.text")); // NOI18N
        availableVersionLabel.setName("availableVersionLabel"); // NOI18N

        messageScrollPane.setName("messageScrollPane"); // NOI18N

        // The message is read-only and scrolls inside a pane of fixed height.
        messageTextPane.setEditable(false);
        messageTextPane.setName("messageTextPane"); // NOI18N
        messageScrollPane.setViewportView(messageTextPane);

        // The keys must match the @Action method names below; a renamed method would leave its
        // button without an action.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getActionMap(PensoUpdateDialog.class, this);
        updateNowButton.setAction(actionMap.get("updateNowClicked")); // NOI18N
        // Calling setText after setAction replaces the name the action supplied, so this order
        // keeps the resource text on the button.
        updateNowButton.setText(resourceMap.getString("updateNowButton.text")); // NOI18N
        updateNowButton.setName("updateNowButton"); // NOI18N

        updateLaterButton.setAction(actionMap.get("updateLaterClicked")); // NOI18N
        updateLaterButton.setText(resourceMap.getString("updateLaterButton.text")); // NOI18N
        updateLaterButton.setName("updateLaterButton"); // NOI18N

        cancelButton.setAction(actionMap.get("cancelClicked")); // NOI18N
        cancelButton.setText(resourceMap.getString("cancelButton.text")); // NOI18N
        cancelButton.setName("cancelButton"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally the banner spans the full width, the captions and version values form two
        // columns 18 px apart, and the buttons and the message pane each take a row with container
        // gaps.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel4)
                    .addComponent(jLabel2))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(installedVersionLabel)
                    .addComponent(availableVersionLabel))
                .addContainerGap(245, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(updateNowButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(updateLaterButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton, javax.swing.GroupLayout.DEFAULT_SIZE, 98, Short.MAX_VALUE)
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(messageScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                .addContainerGap())
        );
        // Vertically the banner sits on top, then two baseline-aligned caption/value rows, the
        // message pane at a fixed 95 px height, and the button row.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(installedVersionLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(availableVersionLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(messageScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 95, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(updateNowButton)
                    .addComponent(updateLaterButton)
                    .addComponent(cancelButton))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the dialog to the preferred sizes of the laid-out components.
        pack();
    }

    public void setInstalledVersion(String v) {
        this.installedVersionLabel.setText(v);
    }

    public void setAvailableVersion(String v) {
        this.availableVersionLabel.setText(v);
    }

    /**
     * A null or empty message hides both the pane and its viewport, and pack() shrinks the dialog
     * to the remaining rows. Any other message shows them again and repacks. An earlier text stays
     * in the hidden pane.
     */
    public void setMessage(String m) {
        if ((m != null) && (m.length() != 0)) {
            messageScrollPane.setVisible(true);
            messageTextPane.setVisible(true);
            messageTextPane.setText(m);
            pack();
        } else {
            messageScrollPane.setVisible(false);
            messageTextPane.setVisible(false);
            pack();
        }
        // Caret 0 keeps a long message scrolled to its start rather than its end. Offset 0 is
        // valid even for an empty document.
        messageTextPane.setCaretPosition(0);
    }

    /**
     * Hides rather than disposes, so a modal show call returns and the dialog and its response
     * stay usable.
     */
    @Action
    public void updateNowClicked() {
        response = Response.UPDATENOW;
        this.setVisible(false);
    }

    @Action
    public void updateLaterClicked() {
        response = Response.UPDATELATER;
        this.setVisible(false);
    }

    @Action
    public void cancelClicked() {
        response = Response.CANCEL;
        this.setVisible(false);
    }

    /**
     * Returns CANCEL if no button was clicked since construction.
     */
    public Response getResponse() {
        return response;
    }
    // Variables - Do not modify
    private javax.swing.JLabel availableVersionLabel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel installedVersionLabel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JScrollPane messageScrollPane;
    private javax.swing.JTextPane messageTextPane;
    private javax.swing.JButton updateLaterButton;
    private javax.swing.JButton updateNowButton;
    // End of variables declaration
}
