package com.ralrazo.webserver;

import javax.swing.JFrame;

/**
 * Frame that displays the server console log.
 *
 */
public class ServerLogging extends JFrame {
    /** Creates new form ServerLogging */
    public ServerLogging() {
        initComponents();
        // Fixed text, so the window shows content when it is opened on its own.
        jEditorPaneLogging.setText("This is a test");
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jEditorPaneLogging = new javax.swing.JEditorPane();

        setTitle("OpenPoint Console Log");
        setName("frameLogging");
        jEditorPaneLogging.setFont(new java.awt.Font("Courier New", 0, 12));
        jEditorPaneLogging.setForeground(new java.awt.Color(0, 102, 0));
        // The editor fills the centre of the default BorderLayout, so it grows with the window.
        getContentPane().add(jEditorPaneLogging, java.awt.BorderLayout.CENTER);

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a 618x525 window. On a 1024x768 screen it is placed at x=(1024-618)/2=203 and
        // y=(768-525)/2=121.
        setBounds((screenSize.width-618)/2, (screenSize.height-525)/2, 618, 525);
    }
    
    /**
    * @param args the command line arguments
    */
    public static void main (String args[]) {
        // Builds and shows the frame on the event dispatch thread.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new ServerLogging().setVisible(true);
            }
        });
    }

    private javax.swing.JEditorPane jEditorPaneLogging;
    
}
