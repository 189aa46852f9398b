/*
 * Shows the FTDI device details behind a PensoInterface as read-only text. The constructor builds
 * a scrollable text area, and setPensoInterface fills it with the device type, the port and the
 * device descriptor fields, one line each. A main method can open an empty dialog by itself, using
 * the Nimbus look and feel when it is installed, and ends the program when the dialog is closed.
 */
package net.alrevio.view;

import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.FTD2xxException;

import javax.swing.GroupLayout;

import net.alrevio.hardware.PensoInterface;

/**
 * Displays information about a PensoInterface.
 *
 */
public class PensoInterfaceInfoDialog extends javax.swing.JDialog {

    /** Creates new PensoInterfaceInfoDialog */
    public PensoInterfaceInfoDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("PensoInterface");
        initComponents();
    }

    /**
     * The lines are appended to whatever the text area already holds, so calling this twice lists
     * the device twice. A null PensoInterface, or one whose getDevice returns null, leaves the
     * text unchanged and raises nothing.
     */
    public void setPensoInterface(PensoInterface pi) {
        if (pi != null) {
            Device device = pi.getDevice();
            if (device != null) {
                // The first getter that throws FTD2xxException ends the listing. The error is logged
                // and noted in the text area after the lines appended before it.
                try {
                    textArea.append("DeviceType: " + device.getType() + "\n");
                    textArea.append("DevicePort: " + device.getPort() + "\n");
                    textArea.append("Manufacturer: " + device.getDeviceDescriptor().getManufacturer() + "\n");
                    textArea.append("Manufacturer id: " + device.getDeviceDescriptor().getManufacturerID() + "\n");
                    textArea.append("Product description: " + device.getDeviceDescriptor().getProductDescription() + "\n");
                    textArea.append("Serial number: " + device.getDeviceDescriptor().getSerialNumber() + "\n");
                    textArea.append("Product id: " + device.getDeviceDescriptor().getProductID() + "\n");
                    textArea.append("Vendor id: " + device.getDeviceDescriptor().getVendorID() + "\n");
                } catch (FTD2xxException e) {
                    java.util.logging.Logger.getLogger(PensoInterfaceInfoDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, e);
                    textArea.append("Error reading device information, list incomplete: " + e.getMessage() + "\n");
                }
            }
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        textArea = new javax.swing.JTextArea();

        // Closing disposes the dialog rather than only hiding it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // Twenty columns by five rows is only the text area's preferred size; the scroll pane
        // shows the rest. Editing is off, so the user cannot change the listing.
        textArea.setColumns(20);
        textArea.setEditable(false);
        textArea.setRows(5);
        textArea.setName("textArea"); // NOI18N
        jScrollPane1.setViewportView(textArea);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The scroll pane fills the content pane, starting at 400 by 300 pixels and growing with
        // the dialog up to Short.MAX_VALUE in both directions.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Nimbus is chosen only when it is among the installed look and feels; otherwise the loop
        // ends and the default stays. Each of the four failures below is logged, and the dialog
        // still opens.
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(PensoInterfaceInfoDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(PensoInterfaceInfoDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(PensoInterfaceInfoDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(PensoInterfaceInfoDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                // A fresh, never-shown JFrame serves as the parent. With modal true, setVisible
                // blocks inside this event-thread runnable until the dialog closes.
                PensoInterfaceInfoDialog dialog = new PensoInterfaceInfoDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        // Closing the window from its frame ends the whole JVM, including the
                        // hidden parent frame.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
    // Variables declaration - do not modify
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * It is created by initComponents and filled only by setPensoInterface.
     */
    private javax.swing.JTextArea textArea;
    // End of variables declaration
}
