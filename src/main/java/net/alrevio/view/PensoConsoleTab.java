/*
 * Provides a console-style tab: a read-only output pane sits above an editable input area in a
 * vertical split, with an empty toolbar on top. Other code reaches both text components through
 * the getters and adds coloured text with appendOutput, which writes at the end of the output
 * document.
 */
package net.alrevio.view;

import java.awt.Color;

import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class PensoConsoleTab extends PensoTab {

    /** Creates new console tab */
    public PensoConsoleTab() {
        initComponents();
        // Runs after initComponents, so its divider position of 400 replaces the 200 set there.
        initExtraComponents();
    }

    public void initExtraComponents() {
        this.jSplitPane1.setDividerLocation(400);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {

        jSplitPane1 = new javax.swing.JSplitPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        outputTextPane = new javax.swing.JTextPane();
        jScrollPane2 = new javax.swing.JScrollPane();
        inputTextArea = new javax.swing.JTextArea();
        jToolBar1 = new javax.swing.JToolBar();

        setName("Form"); // NOI18N

        jSplitPane1.setDividerLocation(200);
        jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setName("jSplitPane1"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // The user cannot edit the output pane, so text reaches it only through its document, as
        // appendOutput does.
        outputTextPane.setEditable(false);
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(net.alrevio.PensoApp.class).getContext().getResourceMap(PensoConsoleTab.class);
        outputTextPane.setFont(resourceMap.getFont("outputTextPane.font")); // NOI18N
        outputTextPane.setFocusCycleRoot(false);
        outputTextPane.setName("outputTextPane"); // NOI18N
        outputTextPane.setRequestFocusEnabled(false);
        jScrollPane1.setViewportView(outputTextPane);

        jSplitPane1.setTopComponent(jScrollPane1);

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        inputTextArea.setColumns(20);
        inputTextArea.setRows(5);
        inputTextArea.setName("inputTextArea"); // NOI18N
        jScrollPane2.setViewportView(inputTextArea);

        // In a vertical split the right component is the lower one, so the input area sits below
        // the output.
        jSplitPane1.setRightComponent(jScrollPane2);

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);
        jToolBar1.setName("jToolBar1"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jToolBar1, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
            .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        // The toolbar is fixed at 25 pixels high on top, and the split pane below it takes the
        // remaining height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 269, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextArea inputTextArea;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JTextPane outputTextPane;
    // End of variables declaration//GEN-END:variables

    public JTextArea getInputTextArea() {
        return inputTextArea;
    }

    public JTextPane getOutputTextPane() {
        return outputTextPane;
    }

    /**
     * Inserts s at the end of the output document in foreground colour c, and ignores null or
     * empty strings. Each call builds its own attribute set, so earlier text keeps its colour.
     */
    public void appendOutput(Color c, String s) {
        if (s != null && s.length() > 0) {
            StyleContext sc = StyleContext.getDefaultStyleContext();
            AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, c);

            Document doc = outputTextPane.getDocument();
            try {
                // getLength() is the current end of the document, so text is always appended; a
                // BadLocationException is dropped without any output.
                doc.insertString(doc.getLength(), s, aset);
            } catch (BadLocationException e) {
            }
        }
    }

    /**
     * Nothing to refresh: output changes only through appendOutput or direct document access.
     */
    @Override
    public void refresh() {
    }
}
