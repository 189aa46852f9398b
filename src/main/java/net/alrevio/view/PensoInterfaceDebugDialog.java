/*
 * A console dialog for talking to a connected device through a PensoInterfaceService. Output goes
 * into a read-only styled pane: sent commands in gray, received data in blue, errors in red and
 * parse results in magenta. The service is supplied through setPensoInterfaceService. As an
 * Observer, the dialog receives string updates that it prints and feeds to PensoSMSProtocol,
 * listing each record found. In the input field, Enter sends the text followed by CRLF, and Up and
 * Down step through a history of earlier inputs. The sync button asks the service for data, and
 * main opens the dialog on its own with no service.
 */
package net.alrevio.view;

import com.ftdichip.ftd2xx.FTD2xxException;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.alrevio.PensoApp;
import net.alrevio.model.PensoRecordsSummary;
import net.alrevio.protocol.PensoSMSProtocol;
import net.alrevio.service.PensoInterfaceService;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.slf4j.LoggerFactory;

public class PensoInterfaceDebugDialog extends JDialog implements Observer, WindowListener, KeyListener
{
    private PensoInterfaceService service;
    /**
     * These styles are created in initExtraComponents and are null before it runs. Each one only
     * sets a foreground color.
     */
    Style infoStyle;
    Style txStyle;
    Style rxStyle;
    Style errorStyle;
    Style debugStyle;

    /**
     * Holds sent commands, plus any unsent text that historyUp stores. inputHistoryPos indexes the
     * entry currently shown and starts at 0.
     */
    private ArrayList<String> inputHistory = new ArrayList<String>();
    private int inputHistoryPos;
    /**
     * Written after each command as a separate write, so the device receives the text followed by
     * carriage return and line feed.
     */
    private String newline = "\r\n";

    public PensoInterfaceDebugDialog(Frame parent, boolean modal) 
    {
        super(parent, modal);
        initComponents();
        initExtraComponents();
    }

    private void initExtraComponents() 
    {
        addWindowListener(this);
        inputTextField.requestFocusInWindow();
        // Key presses in the input field drive sending with Enter and history navigation with Up
        // and Down.
        inputTextField.addKeyListener(this);

        // The styles are registered on the pane's own document, so appendOutput can pass them
        // straight to insertString.
        StyledDocument doc = outputTextPane.getStyledDocument();
        infoStyle = doc.addStyle("info", null);
        StyleConstants.setForeground(infoStyle, Color.BLACK);
        errorStyle = doc.addStyle("error", null);
        StyleConstants.setForeground(errorStyle, Color.RED);
        rxStyle = doc.addStyle("rx", null);
        StyleConstants.setForeground(rxStyle, Color.BLUE);
        txStyle = doc.addStyle("tx", null);
        StyleConstants.setForeground(txStyle, Color.GRAY);
        debugStyle = doc.addStyle("debug", null);
        StyleConstants.setForeground(debugStyle, Color.MAGENTA);
    }

    @SuppressWarnings("unchecked")
    private void initComponents() 
    {
        deviceLabel = new JLabel();
        deviceValueLabel = new JLabel();
        outputScrollPane = new JScrollPane();
        outputTextPane = new JTextPane();
        inputTextField = new JTextField();
        clearRxButton = new JButton();
        sendButton = new JButton();
        autoscrollCheckBox = new JCheckBox();
        syncButton = new JButton();
        rxLabel = new JLabel();
        txLabel = new JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ResourceMap resourceMap = Application.getInstance(PensoApp.class).getContext().getResourceMap(PensoInterfaceDebugDialog.class);
        setTitle(resourceMap.getString("Form.title")); 
        setName("Form"); 
        deviceLabel.setText(resourceMap.getString("deviceLabel.text")); 
        deviceLabel.setName("deviceLabel"); 
        deviceValueLabel.setText(resourceMap.getString("deviceValueLabel.text")); 
        deviceValueLabel.setName("deviceValueLabel"); 
        outputScrollPane.setName("outputScrollPane"); 
        // Read-only, and clicks do not pull focus into it, so typing stays in the input field.
        outputTextPane.setEditable(false);
        outputTextPane.setName("outputTextPane"); 
        outputTextPane.setRequestFocusEnabled(false);
        outputScrollPane.setViewportView(outputTextPane);
        inputTextField.setText(resourceMap.getString("inputTextField.text")); 
        inputTextField.setName("inputTextField"); 
        ActionMap actionMap = Application.getInstance(PensoApp.class).getContext().getActionMap(PensoInterfaceDebugDialog.class, this);
        clearRxButton.setAction(actionMap.get("clearRxButtonPressed")); 
        clearRxButton.setText(resourceMap.getString("clearRxButton.text")); 
        clearRxButton.setName("clearRxButton"); 
        sendButton.setAction(actionMap.get("sendButtonClicked")); 
        sendButton.setText(resourceMap.getString("sendButton.text")); 
        sendButton.setName("sendButton"); 
        // Auto-scrolling is on by default. Unchecking it stops autoscroll from moving the view
        // after new output.
        autoscrollCheckBox.setSelected(true);
        autoscrollCheckBox.setText(resourceMap.getString("autoscrollCheckBox.text")); 
        autoscrollCheckBox.setName("autoscrollCheckBox"); 
        syncButton.setAction(actionMap.get("syncButtonClicked")); 
        syncButton.setText(resourceMap.getString("syncButton.text")); 
        syncButton.setName("syncButton"); 
        rxLabel.setBackground(resourceMap.getColor("rxLabel.background")); 
        rxLabel.setForeground(resourceMap.getColor("rxLabel.foreground")); 
        rxLabel.setText(resourceMap.getString("rxLabel.text")); 
        rxLabel.setName("rxLabel"); 
        rxLabel.setOpaque(true);
        txLabel.setBackground(resourceMap.getColor("txLabel.background")); 
        txLabel.setForeground(resourceMap.getColor("txLabel.foreground")); 
        txLabel.setText(resourceMap.getString("txLabel.text")); 
        txLabel.setName("txLabel"); 
        txLabel.setOpaque(true);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(outputScrollPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(deviceLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(deviceValueLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 272, Short.MAX_VALUE)
                        .addComponent(rxLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txLabel))
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(clearRxButton)
                        .addGap(18, 18, 18)
                        .addComponent(syncButton)
                        .addGap(18, 18, 18)
                        .addComponent(autoscrollCheckBox))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(inputTextField, GroupLayout.DEFAULT_SIZE, 315, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(sendButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(deviceLabel)
                    .addComponent(deviceValueLabel)
                    .addComponent(txLabel)
                    .addComponent(rxLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(outputScrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(clearRxButton)
                    .addComponent(syncButton)
                    .addComponent(autoscrollCheckBox))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(inputTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(sendButton))
                .addContainerGap())
        );
        pack();
    }

    /**
     * Opens the dialog on its own. It tries the Nimbus look and feel and logs any failure, keeping
     * the default look and feel in that case. No service is set, so Send only prints the
     * not-connected error. Closing the window ends the JVM.
     */
    public static void main(String args[]) 
    {
        try 
        {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) 
            {
                if ("Nimbus".equals(info.getName())) 
                {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } 
        catch (ClassNotFoundException ex) 
        {
            Logger.getLogger(PensoInterfaceDebugDialog.class.getName()).log(Level.SEVERE, null, ex);
        } 
        catch (InstantiationException ex) 
        {
            Logger.getLogger(PensoInterfaceDebugDialog.class.getName()).log(Level.SEVERE, null, ex);
        } 
        catch (IllegalAccessException ex) 
        {
            Logger.getLogger(PensoInterfaceDebugDialog.class.getName()).log(Level.SEVERE, null, ex);
        } 
        catch (UnsupportedLookAndFeelException ex) 
        {
            Logger.getLogger(PensoInterfaceDebugDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The dialog is built and shown on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() 
        {
            public void run() 
            {
                PensoInterfaceDebugDialog dialog = new PensoInterfaceDebugDialog(new JFrame(), true);
                dialog.addWindowListener(new WindowAdapter() 
                {
                    public void windowClosing(WindowEvent e) 
                    {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    public PensoInterfaceService getPensoInterfaceService()
    {
        return service;
    }

    /**
     * Appends plain text with no attributes at the end of the document and then scrolls if
     * autoscroll is enabled.
     */
    public void appendOutput(String text)
    {
        Document doc = outputTextPane.getDocument();
        try
        {
            doc.insertString(doc.getLength(), text, null);
        } 
        catch (BadLocationException e)
        {
        }
        autoscroll();
    }

    public void appendOutput(String text, Style style)
    {
        Document doc = outputTextPane.getDocument();
        try
        {
            doc.insertString(doc.getLength(), text, style);
        } 
        catch (BadLocationException e)
        {
        }
        autoscroll();
    }

    /**
     * A null service is accepted and leaves the device label unchanged. For a non-null one, the
     * device description is read into the label. An FTD2xxException's message is printed to the
     * output pane instead, while other exceptions leave the label unchanged.
     */
    public void setPensoInterfaceService(PensoInterfaceService service)
    {
        this.service = service;
        if (this.service != null)
        {
            try
            {
                String deviceDesc = this.service.getPensoInterface().getDeviceDescription();
                deviceValueLabel.setText(deviceDesc);
            }
            catch (FTD2xxException e)
            {
                appendOutput(e.getMessage());
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Sending needs a non-null, connected service; otherwise a red error line is printed. Trimmed
     * input that is empty returns without any output. The text is echoed in gray before writing.
     * Only when both writes succeed is it added to history and the field cleared; on failure the
     * text stays in the field for a retry.
     */
    private void sendInput()
    {
        org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

        if (service != null && service.isConnected())
        {
            final String inputText = inputTextField.getText().trim();
            if (inputText == null || inputText.length() == 0)
                return;
            appendOutput(inputText + "\n", txStyle);
            logger.debug("TX text: {}",inputText);
            try
            {
                // String.getBytes uses the platform default charset.
                service.write(inputText.getBytes());
                service.write(newline.getBytes());
                inputHistory.add(inputText);
                // Points at the just-sent entry, so the first Up press compares the current field
                // text against it.
                inputHistoryPos = inputHistory.size() - 1;
                inputTextField.setText(null);
            } 
            catch (FTD2xxException e)
            {
                appendOutput("Error on sending: " + e.getMessage(), errorStyle);
            }
        } 
        else
            appendOutput("Error: No device or not connected!", errorStyle);
    }

    /**
     * If the current trimmed text differs from the history entry at the current position, it is
     * appended and the position moves there first. This keeps unsent text reachable by going down
     * again. With an empty history nothing happens.
     */
    private void historyUp()
    {
        final String origInput = inputTextField.getText().trim();
        if (
            inputHistory.size() > 0 && 
            !inputHistory.get(inputHistoryPos).equals(origInput)
        )
        {
            inputHistory.add(origInput);
            inputHistoryPos = inputHistory.size() - 1;
        }
        // With history ["a","b"], position 1 and an empty field, the block above appends "" and
        // moves to 2. This step then goes back to 1 and shows "b". Up again shows "a", and at
        // position 0 further presses do nothing.
        if (inputHistoryPos > 0)
        {
            inputHistoryPos--;
            String prevInput = inputHistory.get(inputHistoryPos);
            inputTextField.setText(prevInput);
        }
    }

    private void historyDown()
    {
        // Stops at the last entry. In the trace above, Down from "b" goes back to the stored ""
        // and then no further.
        if (inputHistoryPos < inputHistory.size() - 1)
        {
            inputHistoryPos++;
            String nextInput = inputHistory.get(inputHistoryPos);
            inputTextField.setText(nextInput);
        }
    }

    @Override
    public void windowOpened(WindowEvent e)
    {
    }

    @Override
    public void windowClosing(WindowEvent e)
    {
    }

    @Override
    public void windowClosed(WindowEvent e)
    {
    }

    @Override
    public void windowIconified(WindowEvent e)
    {
    }

    @Override
    public void windowDeiconified(WindowEvent e)
    {
    }

    @Override
    public void windowActivated(WindowEvent e)
    {
    }

    @Override
    public void windowDeactivated(WindowEvent e)
    {
    }

    /**
     * Removes every character from the output pane. The styles stay registered on the document for
     * later output.
     */
    @Action
    public void clearRxButtonPressed() 
    {
        Document doc = outputTextPane.getDocument();
        try
        {
            doc.remove(0, doc.getLength());
        } 
        catch (BadLocationException e)
        {
        }
    }

    @Action
    public void sendButtonClicked() 
    {
        sendInput();
        // Returns focus to the input field after a click on Send, so typing can continue.
        inputTextField.requestFocusInWindow();
    }

    @Override
    public void keyTyped(KeyEvent e)
    {
    }

    /**
     * Uses keyPressed rather than keyTyped because the arrow keys produce no typed character.
     * Enter sends directly here.
     */
    @Override
    public void keyPressed(KeyEvent e)
    {
        if (e.getSource() == inputTextField)
        {
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
                sendInput();
            if (e.getKeyCode() == KeyEvent.VK_UP)
                historyUp();
            if (e.getKeyCode() == KeyEvent.VK_DOWN)
                historyDown();
        }
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
    }

    /**
     * Runs only while the checkbox is ticked. The scroll is queued with invokeLater so it runs
     * after the pane has laid out the inserted text. The rectangle spans the last viewport-height
     * of the pane: a 1000-pixel pane in a 200-pixel scroll pane gives y = 800, height 200.
     */
    private void autoscroll()
    {
        if (autoscrollCheckBox.isSelected())
            SwingUtilities.invokeLater(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        outputTextPane.scrollRectToVisible(
                            new Rectangle(0, 
                                          outputTextPane.getHeight() - outputScrollPane.getHeight(), 
                                          outputScrollPane.getWidth(), 
                                          outputScrollPane.getHeight())
                        );
                    }
                }
            );
    }

    /**
     * Reacts only to updates from a PensoInterfaceService. A string argument is treated as
     * received data, and the RX and TX event values are only logged.
     */
    @Override
    public void update(Observable o, Object arg)
    {
        org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

        logger.debug("Received update from {}: {}", o, arg);

        if (o instanceof PensoInterfaceService)
        {
            logger.debug("Update from PensoInterfaceService");

            if (arg instanceof String)
            {
                String data = (String)arg;

                // Empty strings are skipped, so they produce neither output nor a parse.
                if (data.length() > 0)
                {
                    logger.debug("RX length: {}", data.length());
                    appendOutput(data, rxStyle);
                    // A fresh parser is used for each update, so each call parses only the text
                    // received in that update. Every summary found gets one magenta line with its
                    // date.
                    PensoSMSProtocol p = new PensoSMSProtocol();
                    List<PensoRecordsSummary> prsList = p.parse(data);
                    if (prsList.size() > 0)
                    {
                        appendOutput("Found " + prsList.size() + " Penso SMS-Data string!\n", debugStyle);
                        for (PensoRecordsSummary prs: prsList)
                            appendOutput("* Record from " + prs.getDate() + "\n", debugStyle);
                    }
                }
            }

            if (arg == PensoInterfaceService.PensoInterfaceEvent.RX)
                logger.debug("RX event from PensoInterfaceService");
            if (arg == PensoInterfaceService.PensoInterfaceEvent.TX)
                logger.debug("TX event from PensoInterfaceService");
        }
    }

    /**
     * Does nothing when no service is set or it is not connected. Unlike Send, it prints no error
     * in that case.
     */
    @Action
    public void syncButtonClicked() 
    {
        if (service != null && service.isConnected())
            service.requestData();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox autoscrollCheckBox;
    private JButton clearRxButton;
    private JLabel deviceLabel;
    private JLabel deviceValueLabel;
    private JTextField inputTextField;
    private JScrollPane outputScrollPane;
    private JTextPane outputTextPane;
    private JLabel rxLabel;
    private JButton sendButton;
    private JButton syncButton;
    private JLabel txLabel;
    // End of variables declaration//GEN-END:variables

}
