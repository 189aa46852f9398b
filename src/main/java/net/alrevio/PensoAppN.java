package net.alrevio;

import javax.swing.JLabel;

import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class PensoAppN extends SingleFrameApplication {
    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
        // Shows one empty label in a frame titled MyApp; none of PensoApp's locale, option or
        // controller setup runs.
        JLabel l = new JLabel();
        l.setName("label");
        getMainFrame().setTitle("MyApp");
        show(l);
    }

    public static void main(String[] args) {
        launch(PensoAppN.class, args);
    }
}
