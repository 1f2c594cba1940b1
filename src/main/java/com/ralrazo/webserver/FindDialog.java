package com.ralrazo.webserver;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Small non-modal search box for the LoggingConsole. Each Find (or Enter) hands the text to
 * LoggingConsole.highlight(), which marks every match and steps to the next one; Close clears the
 * marks and hides the box.
 */
public class FindDialog extends JDialog {
    private LoggingConsole mobjLoggingConsole = null;
    private JTextField     jTextFind          = new JTextField(20);
    private JCheckBox      jCheckCaseSensitive = new JCheckBox("Case sensitive");
    private JButton        jButtonFind        = new JButton("Find");
    private JButton        jButtonClose       = new JButton("Close");

    public FindDialog(LoggingConsole aobjLoggingConsole) {
        // The dialog is not modal, so the console stays usable while it is open.
        super(aobjLoggingConsole, "Find", false);
        mobjLoggingConsole = aobjLoggingConsole;

        getContentPane().setLayout(new FlowLayout(FlowLayout.LEFT));
        getContentPane().add(new JLabel("Find:"));
        getContentPane().add(jTextFind);
        getContentPane().add(jCheckCaseSensitive);
        getContentPane().add(jButtonFind);
        getContentPane().add(jButtonClose);

        jButtonFind.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonFindActionPerformed(evt);
            }
        });
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCloseActionPerformed(evt);
            }
        });
        // Closing from the title bar behaves like the Close button.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                // This covers the title-bar path only. The Close button clears the marks in its
                // own handler.
                mobjLoggingConsole.removeHighlights();
            }
        });
        // Enter in the text field runs Find.
        getRootPane().setDefaultButton(jButtonFind);

        // Packed before positioning so the dialog is centred using its final size.
        pack();
        setResizable(false);
        setLocationRelativeTo(aobjLoggingConsole);
    }

    /**
     * Read by LoggingConsole.highlight() on every search.
     */
    public boolean isCaseSensitive() {
        return jCheckCaseSensitive.isSelected();
    }

    private void jButtonFindActionPerformed(ActionEvent evt) {
        // The text is passed as typed, including an empty string.
        mobjLoggingConsole.highlight(jTextFind.getText());
    }

    private void jButtonCloseActionPerformed(ActionEvent evt) {
        mobjLoggingConsole.removeHighlights();
        setVisible(false);
    }
}
