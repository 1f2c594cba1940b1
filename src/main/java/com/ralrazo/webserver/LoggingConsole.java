/*
 * Shows log messages in a Swing window as they arrive, keeps the text near a fixed size, and
 * offers menu commands to clear the log or search it. getAppender registers this frame with the
 * "Local Console" ListAppender of AppLogger.logger, and that appender then calls logItemAdded for
 * each message, which appends, trims and scrolls. highlight marks every match of a pattern and
 * moves the caret to one of them, keeping its position in currentPos between calls. The window
 * size is read from per-user Preferences in the constructor and written back by resizeListener on
 * each resize, under the same package node and keys.
 */
package com.ralrazo.webserver;

import com.ralrazo.openpoint.AppLogger;
import com.ralrazo.openpoint.ListAppender;
import com.ralrazo.openpoint.ListAppenderListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;

import org.apache.log4j.Logger;

/**
 * Implements ListAppenderListener so the appender can push each formatted message straight into
 * the text area.
 */
public class LoggingConsole extends JFrame implements ListAppenderListener {
    JTextArea  textArea = new JTextArea();
    private javax.swing.JMenuItem jMenuClearLog;
    private javax.swing.JMenuItem jMenuFind;
    private javax.swing.JMenuBar  jMenuBar;
    private javax.swing.JMenu     jMenuOptions;
    /**
     * Built once in the constructor and only shown or hidden afterwards, so its state survives
     * between searches.
     */
    private FindDialog        guiFindDialog              = null;
    private int               miLastFoundPosition        = 0;
    /**
     * Length the log is cut back to; trimming keeps roughly the newest 100000 characters.
     */
    private static final int  MI_IDEAL_SIZE              = 100000;
    /**
     * Trimming waits until the text is this far over the ideal size, so cutting happens once per
     * 10000 characters of new text rather than on every message.
     */
    private static final int  MI_MAX_EXCESS              = 10000;
    private ServerConsole     mobjServerConsole          = null;

    /**
     * Builds the window only; no messages arrive until getAppender has been called to register
     * this frame with the appender.
     */
    public LoggingConsole(String asServletName) throws IOException {
        // Restore previously saved property
        Preferences preferences = Preferences.userNodeForPackage(getClass());
        // Size is restored from per-user preferences written by resizeListener, with a readable
        // default on the first run.
        double width = preferences.getDouble("WINDOW_WIDTH", new Double(640.0));
        double height = preferences.getDouble("WINDOW_HEIGHT", new Double(400.0));
        Dimension d = new Dimension();
        d.setSize(width, height);
        this.setSize(d);

        setIconImage(getIconImage());
        setTitle(getFormTitle(asServletName));
        textArea.setEditable(false);
        textArea.setFont(new Font("Courier New", Font.PLAIN, 12));
        textArea.setForeground(new Color(0, 102, 0));
        // Closing hides the frame instead of disposing it, so the text and the listener
        // registration stay in place and reopening shows the log collected meanwhile.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);

        jMenuBar = new javax.swing.JMenuBar();
        jMenuOptions = new javax.swing.JMenu();
        jMenuBar.setName("Edit"); // NOI18N
        jMenuOptions.setActionCommand("Edit");
        jMenuOptions.setText("Edit");

        jMenuClearLog = new javax.swing.JMenuItem();
        jMenuClearLog.setMnemonic('l');
        jMenuClearLog.setText("Clear Console Log");
        jMenuClearLog.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuClearLogActionPerformed(evt);
            }
        });

        jMenuFind = new javax.swing.JMenuItem();
        jMenuFind.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F, java.awt.event.InputEvent.CTRL_MASK));
        jMenuFind.setText("Find");
        jMenuFind.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuFindActionPerformed(evt);
            }
        });

        jMenuOptions.add(jMenuClearLog);
        jMenuOptions.add(jMenuFind);
        jMenuBar.add(jMenuOptions);

        this.addComponentListener(resizeListener);
        setJMenuBar(jMenuBar);
        guiFindDialog = new FindDialog(this);
        guiFindDialog.setVisible(false);
    }

    /**
     * Looks up the appender named "Local Console" on AppLogger.logger and adds this frame as its
     * listener; if no such appender exists, log4j returns null and the resulting exception is
     * caught, so the console just stays empty and a warning goes to standard output.
     */
    public void getAppender()
    {
        try
        {
            ListAppender lobjListAppender;
            Logger logger = AppLogger.logger;
            Logger rootLogger = Logger.getRootLogger();
            Enumeration lobjEnum = rootLogger.getAllAppenders();
            lobjListAppender = (ListAppender)AppLogger.logger.getAppender("Local Console");
            lobjListAppender.addListAppenderListener(this);
        }
        catch(Exception lobjException)
        {
            System.out.println("Warning: No logging appender found!");
        }
    }

    /**
     * The message is appended as given, so any line break must already be part of msg.
     */
    public void logItemAdded(String msg)
    {
        textArea.append(msg);
        // Adjust the text area size if necessary
        int excess = textArea.getDocument().getLength() - MI_IDEAL_SIZE;
        // Example: at length 110500 the excess is 10500, so the first 10500 characters become the
        // 18-character marker and the length drops to 100018; at 109999 nothing is cut.
        if (excess >= MI_MAX_EXCESS)
            textArea.replaceRange("[Log Truncated]...",0,excess);
        // Moving the caret to the end makes the scroll pane follow the newest text.
        textArea.setCaretPosition(textArea.getDocument().getLength());
    }

    /**
     * The icon is loaded from the classpath, so the image must be packaged with the application.
     */
    public Image getIconImage()
    {
        return new ImageIcon(this.getClass().getResource("/toolbarButtonGraphics/general/History16.gif")).getImage();
    }

    public String getFormTitle(String asServletName)
    {
        return "OpenPoint Server Log: " + asServletName;
    }

    private void jMenuClearLogActionPerformed(java.awt.event.ActionEvent evt) {
        textArea.setText("");
    }

    private void jMenuFindActionPerformed(java.awt.event.ActionEvent evt) {
        guiFindDialog.setVisible(true);
    }

    ////////////////////////////////////
    // For finding text
    ////////////////////////////////////
    private int currentPos = 0;

    /**
     * Marks every non-overlapping match, painting the first one after currentPos light gray and
     * the rest yellow, then moves the caret there and stores it in currentPos so repeated calls
     * step forward. Example: text "abcabcabc", pattern "abc", currentPos 0 gives matches 0, 3 and
     * 6; 0 is not greater than 0, so 3 becomes active and currentPos becomes 3; the next call
     * activates 6; when no match lies after currentPos, firstPos stays 0 and the caret and
     * currentPos go to 0.
     */
    public void highlight(String pattern) {
        // First remove all old highlights
        removeHighlights();

        // An empty pattern would make indexOf match at the same position forever, since pos would
        // never advance.
        if (pattern.equals(""))
            return;

        try {
            Highlighter hilite = textArea.getHighlighter();
            Document doc = textArea.getDocument();
            String text = null;
            if (guiFindDialog.isCaseSensitive())
                text = doc.getText(0, doc.getLength());
            else {
                // Both sides are lowercased so indexOf matches regardless of case; the not-found
                // message then shows the lowercased pattern.
                text = doc.getText(0, doc.getLength()).toLowerCase();
                pattern = pattern.toLowerCase();
            }
            int pos = 0;
            int firstPos = 0;
            boolean isFound = false;
            boolean isPosSet = false;  // indicates whether firstPos has been set for this foundstring
            // Search for pattern
            while ((pos = text.indexOf(pattern, pos)) >= 0) {
                // Create highlighter using private painter and apply around pattern
                if (pos > currentPos && !isPosSet) {
                    hilite.addHighlight(pos, pos+pattern.length(), activeHighlightPainter);
                    firstPos = pos;
                    isPosSet = true;
                }
                else
                    hilite.addHighlight(pos, pos+pattern.length(), myHighlightPainter);
                // Skipping the whole match keeps matches from overlapping: pattern "aa" in "aaa"
                // is found only at 0.
                pos += pattern.length();
                isFound = true;
            }
            if (!isFound) {
                javax.swing.JOptionPane.showMessageDialog(
                        this,
                        "'" + pattern + "'" + " not found in log.",
                        "Not found",
                        javax.swing.JOptionPane.INFORMATION_MESSAGE);
            }
            else {
                textArea.setCaretPosition(firstPos);
                currentPos = firstPos;
            }
        }
        catch (BadLocationException e) {
        }
    }

    public void findNext() {}  // not implemented/finished

    // Removes only our private highlights
    public void removeHighlights() {
        Highlighter hilite = textArea.getHighlighter();
        Highlighter.Highlight[] hilites = hilite.getHighlights();

        for (int i = 0; i < hilites.length; i++) {
            // Only highlights drawn by MyHighlightPainter are removed, so highlights from other
            // painters, such as the selection, stay.
            if (hilites[i].getPainter() instanceof MyHighlightPainter) {
                hilite.removeHighlight(hilites[i]);
            }
        }
    }

    /**
     * Paints every match that is not the active one.
     */
    Highlighter.HighlightPainter myHighlightPainter = new MyHighlightPainter(Color.yellow);
    /**
     * Paints the single active match the caret is moved to.
     */
    Highlighter.HighlightPainter activeHighlightPainter = new MyHighlightPainter(Color.lightGray);

    /**
     * Adds nothing to the default painter; its type only lets removeHighlights tell this frame's
     * highlights apart from others.
     */
    class MyHighlightPainter extends javax.swing.text.DefaultHighlighter.DefaultHighlightPainter {
        public MyHighlightPainter(Color color) {
            super(color);
        }
    }
    ///////////////////////////////////////////
    // end of find related stuff
    //////////////////////////////////////////

    ///////////////////////////////////////////
    // To save windowsize between runs
    ///////////////////////////////////////////
    ComponentListener resizeListener = new ComponentAdapter() {
        // Runs on every resize and writes both sizes each time; getClass here gives the anonymous
        // class, which lies in the same package, so this is the node the constructor reads.
        public void componentResized(ComponentEvent evt) {
            Component c = (Component)evt.getSource();
            Dimension d = c.getSize();
            // store values
            Preferences preferences = Preferences.userNodeForPackage(getClass());
            preferences.putDouble("WINDOW_WIDTH", d.getWidth());
            preferences.putDouble("WINDOW_HEIGHT", d.getHeight());
        }
    };

}
