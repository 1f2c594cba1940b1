/*
 * Runs a small Swing control window for a locally embedded web server. The constructor first
 * parses command-line arguments into fields, then has setEnvironment copy server settings from the
 * XML file into an OpenPointLocal instance, and only then builds the window, because the title and
 * the "Go" URL are read back from that instance. The Start, Restart and Stop buttons and the menu
 * items delegate to OpenPointLocal, BrowserControl or dialogs. When console logging is on, a
 * separate logging window is created, and its visibility is kept in user Preferences across runs;
 * a logfile= argument turns that window off.
 */
package com.ralrazo.webserver;

import com.ralrazo.openpoint.AppGlobal;
import com.ralrazo.openpoint.DesEncrypter;
import com.ralrazo.xml.XMLConfig;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * This is the support GUI for OpenPoint Engine: Local
 * 
 * This frame displays menus, options, and controls that determine how
 * OpenPoint runs.  It does not display any client application or
 * graphics.
 *
 */
public class ServerConsole extends JFrame {
  /**
   * Receives this frame in its constructor and holds every server setting that setEnvironment
   * reads, so it must exist before setEnvironment runs.
   */
  private OpenPointLocal mobjOpenPointLocal;
  /**
   * Stays null when a logfile= argument is given, because the window is only created when
   * logToConsole is true.
   */
  private LoggingConsole mobjLoggingConsole = null;
  /**
   * Set only by an argument starting with start=y; it makes the constructor call startServer once
   * the window is built.
   */
  boolean autoStart = false;
  boolean isLogVisible = false;
  /**
   * Cleared by any logfile= argument, which disables the logging window, its menu checkbox and the
   * Preferences lookup.
   */
  boolean logToConsole = true;
  private String msLogFile = null; 
  
  /**
   * Path from the xml= argument; setEnvironment fails when it is still null.
   */
  private String lsXMLFile = null;
  /**
   * Optional key from the key= argument, passed to OpenPointLocal and used to decrypt the SSL
   * passwords.
   */
  private String lsKey = null;
  
  /** Creates new form ServerConsole */
  public ServerConsole(String asArgs[]) {
        
    try {
      // In the code shown, getArguments throws nothing for a normal array, so a missing xml=
      // argument is only reported later, when setEnvironment throws and the outer catch prints
      // usage.
      getArguments(asArgs);
    } catch (Exception le) {
      System.out.println("Required arguments not set. Exiting OpenPoint.");
    }
    // Created before setEnvironment and initComponents, since both read or write its settings.
    this.mobjOpenPointLocal = new OpenPointLocal(this);
    
    try {        
      try {
        // If the look and feel cannot be loaded, the message is printed and the default look and
        // feel stays in place. An UnsupportedLookAndFeelException is ignored without any message.
        UIManager.setLookAndFeel("com.birosoft.liquid.LiquidLookAndFeel");
        UIManager.getLookAndFeelDefaults().put("ClassLoader", getClass().getClassLoader());
      }
      catch (UnsupportedLookAndFeelException e) {}
      catch (Exception lobjException) {
        System.out.println("Unable to load look and feel. Using default look and feel.");
      }

      // The saved visibility is only read when the logging window will exist; otherwise the
      // checkbox must start unchecked.
      if (logToConsole) {
        Preferences preferences = Preferences.userNodeForPackage(this.getClass());
        this.isLogVisible = preferences.getBoolean("LOG_VISIBLE", false);
      } else {
        this.isLogVisible = false;
      }

        // Set up the local environment for the embedded web server
      setEnvironment();
        
      // Must follow setEnvironment: getFormTitle reads the port and servlet name that
      // setEnvironment stores.
      initComponents();
      
      String lsURL = (new StringBuffer()).append(this.mobjOpenPointLocal.getProtocol()).append("://localhost:")
                            .append(this.mobjOpenPointLocal.getPort())
                            .append(this.mobjOpenPointLocal.getContextPath())
                            .append(this.mobjOpenPointLocal.getServletName())
                            .toString();
      
      // Replaces the placeholder "Go" text set in initComponents with the full URL.
      this.jMenuDisplayURL.setText((new StringBuffer()).append("Go: ").append(lsURL).toString());
      
      if (logToConsole) {
        this.mobjLoggingConsole = new LoggingConsole(this.mobjOpenPointLocal.getServletName());
        // listener is an instance field initializer, so it is already assigned here. Its
        // windowClosing keeps the menu checkbox in step when the user closes the log window.
        this.mobjLoggingConsole.addWindowListener(listener);
        this.mobjLoggingConsole.setVisible(this.isLogVisible);
      }
      else {
        // With output going to a log file there is no logging window to show, so the toggle is
        // disabled and cleared.
        jCheckBoxShowLog.setEnabled(false);
        jCheckBoxShowLog.setSelected(false);

      }      

      // If autoStart is true, then start server
      if (autoStart) {
        try {
          // getAppender is called only after a successful start, and only when the logging window
          // exists; a failed start is printed and the window stays open.
          this.mobjOpenPointLocal.startServer();
          if (logToConsole)
            mobjLoggingConsole.getAppender();
        } catch (Exception lobjException) {
          System.out.println("Unable to automatically start server.  Error: " + lobjException.getMessage());
        }
      }

    } catch (Exception lobjException) {
      // Any exception from setup ends here, including the configuration errors thrown by
      // setEnvironment. Each argument is echoed so the user can check spelling and case, and then
      // the process exits with status 0.
      System.out.println("==================================");
      System.out.println("OpenPoint encountered an error while starting.");
      System.out.println("Error:" + lobjException.getMessage());
      for (int i = 0; i <= asArgs.length - 1; i++)
        System.out.println("Argument " + i + " is: " + asArgs[i]);
      System.out.println("==================================");
      System.out.println("");      
      System.out.println("Required OpenPoint arguments may not be set. Arguments are case-sensitive.");
      System.out.println("Usage: javaw -jar OpenPointEngine.jar xml=<xml file> [key=<key>] [start=y|n]");
      System.exit(0);
    }
    
  }
  // ------------------------------------------
  // Get the arguments that were passed to the
  // main public static void (e.g., xml=<xml file>)
  // ------------------------------------------
  private void getArguments(String[] asArgs) throws Exception {
    // Set but never read in the code shown.
    boolean isNewStyle = false;
    
    // Each argument is matched by a case-insensitive prefix, but the value is cut from the
    // original string, so "XML=Conf.xml" yields "Conf.xml". When an option repeats, the later
    // argument wins.
    for (int i = 0; i <= asArgs.length - 1; i++) {
      if (asArgs[i].toLowerCase().startsWith("xml=")) {
        lsXMLFile = asArgs[i].substring("xml=".length());
        isNewStyle = true;
      }
      if (asArgs[i].toLowerCase().startsWith("key=")) {
        lsKey = asArgs[i].substring("key=".length());
      }
      // Prefix match, so "start=yes" also enables auto-start. Anything else, including a missing
      // start= argument, leaves it false.
      if (asArgs[i].toLowerCase().startsWith("start=y"))
        autoStart = true;
        // Despite the indentation, this check is not controlled by the start= test above; it runs
        // for every argument.
        if (asArgs[i].toLowerCase().startsWith("logfile=")) {
          msLogFile = asArgs[i].substring("logfile=".length());
          logToConsole = false;
        }
    }
  }
  // ----------------------------------------------------
  // Set up the local environment.  Extract settings from
  // passed XML file
  // ----------------------------------------------------
  private void setEnvironment() throws Exception {

    // Only assigned when both HTTPS and a key are in use.
    DesEncrypter lobjDesEncrypter = null;
    
    // Reaches the constructor's outer catch, which prints usage and exits.
    if (lsXMLFile == null)
      throw new Exception("Cannot find OpenPoint configuration XML file.");
    
    // Retrieve connection parameters

    XMLConfig lobjXMLConfig = new XMLConfig(lsXMLFile);
    // The file path is handed on as well as parsed here, so OpenPointLocal can read the definition
    // file itself.
    mobjOpenPointLocal.setXMLDefinitionFile(lsXMLFile);
    
    if (lsKey != null)
      mobjOpenPointLocal.setKey(lsKey);
    
    // Each value is looked up by a prefixed XPath-style path under the servlet element. The
    // protocol must be set before the comparison below, which reads it back through getProtocol.
    mobjOpenPointLocal.setPort(lobjXMLConfig.getConfigurationParameter("op:servlet/op:port"));
    
    mobjOpenPointLocal.setServletName(lobjXMLConfig.getConfigurationParameter("op:servlet/op:servlet-name"));

    mobjOpenPointLocal.setContextPath(lobjXMLConfig.getConfigurationParameter("op:servlet/op:context"));
    
    mobjOpenPointLocal.setResourceBase(lobjXMLConfig.getConfigurationParameter("op:servlet/op:resource-base"));
        
    mobjOpenPointLocal.setProtocol(lobjXMLConfig.getConfigurationParameter("op:servlet/op:protocol"));
    
    // If Secure Sockets Layer (SSL) is used, get the appropriate parameters
    if (mobjOpenPointLocal.getProtocol().equalsIgnoreCase("https")) {
      try {
        mobjOpenPointLocal.setKeystore(lobjXMLConfig.getConfigurationParameter("op:servlet/op:keystore"));
      } catch (Exception lobjException) {
        // The original exception message is replaced, so the console shows only this fixed text.
        throw new Exception("Cannot locate keystore");
      }

      // When a key is given, the passwords in the XML file are encrypted with it
      if (lsKey != null)      
        lobjDesEncrypter = new DesEncrypter(lsKey);

      try {
        // With a key, the stored value is treated as DES-encrypted text; without one it is used as
        // plain text. A read or decryption failure becomes the message below.
        String lsKeyPW = lobjXMLConfig.getConfigurationParameter("op:servlet/op:key-password");
        if (lsKey != null)
          mobjOpenPointLocal.setKeyPassword(lobjDesEncrypter.decrypt(lsKeyPW)); 
        else
          mobjOpenPointLocal.setKeyPassword(lsKeyPW);
      }catch (Exception lobjException) {
        throw new Exception("Cannot find (or decrypt) keystore password");
      }
      try {
        // Same rule as the key password: decrypt when a key was given, otherwise take the value as
        // stored.
        String lsPW = lobjXMLConfig.getConfigurationParameter("op:servlet/op:password");
        if (lsKey != null)
          mobjOpenPointLocal.setPassword(lobjDesEncrypter.decrypt(lsPW)); 
        else
          mobjOpenPointLocal.setPassword(lsPW);
      }catch (Exception lobjException) {
        throw new Exception("Cannot find (or decrypt) SSL password");
      }
    }
    
    // Drops the parser reference once all settings have been copied into mobjOpenPointLocal.
    lobjXMLConfig = null;
  }

  private void initComponents() {
    this.jButtonStartServer = new JButton();
    this.jButtonRestartServer = new JButton();
    this.jButtonStopServer = new JButton();
    this.jSeparator1 = new JSeparator();
    this.jLabelStatus = new JLabel();
    this.jLabelCurrentStatus = new JLabel();
    this.jMenuBar = new JMenuBar();
    this.jMenuOptions = new JMenu();
    this.jCheckBoxShowLog = new JCheckBoxMenuItem();
    this.jCheckBoxShowLog.setSelected(this.isLogVisible);
    this.jMenuRunBrowser = new JMenu();
    this.jMenuDisplayURL = new JMenuItem();
    this.jMenuHelp = new JMenu();
    this.jMenuItemShowHelpPanel = new JMenuItem();
    this.jMenuItemAbout = new JMenuItem();
    
    getContentPane().setLayout(new GridBagLayout());
    
    // 3 is JFrame.EXIT_ON_CLOSE, so closing the console ends the whole process, server included.
    setDefaultCloseOperation(3);
    // Reads port and servlet name from mobjOpenPointLocal, which is why setEnvironment must run
    // first.
    setTitle(getFormTitle());
    setIconImage(getIconImage());
    setName("frameConsole");    
    setResizable(false);
 
  
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        exitForm(evt);
      }
    });
        
    this.jButtonStartServer.setIcon(new ImageIcon(getClass().getResource("/toolbarButtonGraphics/media/Play16.gif")));
    this.jButtonStartServer.setText("Start");
    this.jButtonStartServer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonStartServerActionPerformed(evt);
      }
    });

    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    // 2 is GridBagConstraints.HORIZONTAL. The three buttons have no gridx or gridy, so they fall
    // into consecutive cells of the first row.
    gridBagConstraints1.fill = 2;
    gridBagConstraints1.insets = new Insets(10, 10, 10, 10);
    getContentPane().add(this.jButtonStartServer, gridBagConstraints1);

    this.jButtonRestartServer.setIcon(new ImageIcon(this.getClass().getResource("/toolbarButtonGraphics/media/StepForward16.gif")));
    this.jButtonRestartServer.setText("Restart");
    // Restart and Stop start disabled. No code in this class enables them, so they stay disabled
    // unless another class changes these public fields.
    this.jButtonRestartServer.setEnabled(false);
    this.jButtonRestartServer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonRestartServerActionPerformed(evt);
      }
    });

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.insets = new Insets(10, 10, 10, 10);
    getContentPane().add(this.jButtonRestartServer, gridBagConstraints1);

    this.jButtonStopServer.setIcon(new ImageIcon(getClass().getResource("/toolbarButtonGraphics/media/Stop16.gif")));
    this.jButtonStopServer.setText("Stop");
    this.jButtonStopServer.setEnabled(false);
    this.jButtonStopServer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButtonStopServerActionPerformed(evt);
      }
    });

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.insets = new Insets(10, 10, 10, 10);
    getContentPane().add(this.jButtonStopServer, gridBagConstraints1);

    this.jSeparator1.setMinimumSize(new Dimension(375, 0));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 1;
    // gridwidth 0 is GridBagConstraints.REMAINDER and fill 1 is BOTH, so the separator spans the
    // whole row below the buttons.
    gridBagConstraints1.gridwidth = 0;
    gridBagConstraints1.fill = 1;
    getContentPane().add(this.jSeparator1, gridBagConstraints1);

    this.jLabelStatus.setFont(new Font("Microsoft Sans Serif", 1, 11));
    this.jLabelStatus.setText("Server Status:");
    this.jLabelStatus.setToolTipText("Current status of OpenPoint web server");
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.ipadx = 15;
    gridBagConstraints1.ipady = 10;
    // 17 is GridBagConstraints.WEST, which left-aligns the label in its cell.
    gridBagConstraints1.anchor = 17;
    gridBagConstraints1.insets = new Insets(0, 9, 0, 0);
    getContentPane().add(this.jLabelStatus, gridBagConstraints1);

    this.jLabelCurrentStatus.setForeground(new Color(0, 153, 153));
    // Initial text shown until setStatusIndicator replaces it.
    this.jLabelCurrentStatus.setText("Starting...");
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 1;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.fill = 2;
    gridBagConstraints1.ipady = 11;
    gridBagConstraints1.anchor = 17;
    getContentPane().add(this.jLabelCurrentStatus, gridBagConstraints1);

    this.jMenuBar.setName("Options");
    this.jMenuOptions.setActionCommand("Options");
    this.jMenuOptions.setLabel("Options");
    
    this.jCheckBoxShowLog.setText("Show Console Log");
    this.jCheckBoxShowLog.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jCheckBoxShowLogActionPerformed(evt);
      }
    });

    this.jMenuOptions.add(this.jCheckBoxShowLog);
    this.jMenuBar.add(this.jMenuOptions);

    this.jMenuRunBrowser.setText("Go...");
    this.jMenuRunBrowser.setToolTipText("Runs application in client browser");
    this.jMenuRunBrowser.setFont(new Font("Tahoma", 1, 11));
    // Temporary text; the constructor overwrites it with "Go: " plus the server URL.
    this.jMenuDisplayURL.setText("Go");
    this.jMenuDisplayURL.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jMenuDisplayURLActionPerformed(evt);
      }
    });

    this.jMenuRunBrowser.add(this.jMenuDisplayURL);
    this.jMenuBar.add(this.jMenuRunBrowser);

    this.jMenuHelp.setText("Help");
    this.jMenuItemShowHelpPanel.setText("How to start the client");
    this.jMenuItemShowHelpPanel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jMenuItemShowHelpPanelActionPerformed(evt);
      }
    });

    this.jMenuHelp.add(this.jMenuItemShowHelpPanel);
    this.jMenuItemAbout.setText("About");
    this.jMenuItemAbout.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jMenuItemAboutActionPerformed(evt);
      }
    });

    this.jMenuHelp.add(this.jMenuItemAbout);
    this.jMenuBar.add(this.jMenuHelp);

    setJMenuBar(this.jMenuBar);

    pack();
  }

  private void jMenuItemAboutActionPerformed(ActionEvent evt) {
    try{
      AppGlobal lobjAppGlobal = new AppGlobal();
      // Any exception, for example from reading the version, is swallowed, so the dialog simply
      // does not appear.
      JOptionPane.showMessageDialog(
          this,
          "OpenPoint " + 
          lobjAppGlobal.getOpenPointVersion() +
          "\nCopyright 2005 Northwind Labs",
          "About OpenPoint",
          JOptionPane.INFORMATION_MESSAGE);
      lobjAppGlobal = null;
    }catch(Exception e){}
  }

  private void jMenuItemShowHelpPanelActionPerformed(ActionEvent evt) {
    try {
      // Rebuilds the same URL as the constructor so the help text matches the Go menu item.
      String lsURL = (new StringBuffer()).append(this.mobjOpenPointLocal.getProtocol()).append("://localhost:")
                            .append(this.mobjOpenPointLocal.getPort())
                            .append(this.mobjOpenPointLocal.getContextPath())
                            .append(this.mobjOpenPointLocal.getServletName())
                            .toString();
      JOptionPane.showMessageDialog(this,
          (new StringBuffer()).append("To run the client application, select 'Go...' from the menu.\n")
            .append("A browser window will open.  Alternatively, open a new web\n")                            
            .append("browser and enter the following URL in the browser's\n")
            .append("address bar:\n")
            .append("_________________________________________________\n\n")
            .append("       ")
            .append(lsURL)
            .append("\n_________________________________________________")
            .toString(),                                                                                   
          "How to run the client", 
          JOptionPane.INFORMATION_MESSAGE);
    } catch (Exception lobjException) {}
  }

  private void jMenuDisplayURLActionPerformed(ActionEvent evt) {
  String lsURL = (new StringBuffer()).append(this.mobjOpenPointLocal.getProtocol()).append("://localhost:")
                            .append(this.mobjOpenPointLocal.getPort())
                            .append(this.mobjOpenPointLocal.getContextPath())
                            .append(this.mobjOpenPointLocal.getServletName())
                            .toString();              
   // Hands the URL to BrowserControl; no exception is caught here.
   BrowserControl.displayURL(lsURL);
  }

  private void jCheckBoxShowLogActionPerformed(ActionEvent evt) {
    // Checking the box only has an effect when the logging window exists. Unchecking hides the
    // window, and the result is saved so the next launch restores it.
    if (jCheckBoxShowLog.isSelected()) {
      if (logToConsole) {
        this.mobjLoggingConsole.setVisible(true);
        this.isLogVisible = true;
      }
    } else {
      this.mobjLoggingConsole.setVisible(false);          
      this.isLogVisible = false;
    }
    Preferences preferences = Preferences.userNodeForPackage(this.getClass());       
    // Written on every toggle, including when nothing changed, so the stored value always matches
    // isLogVisible.
    preferences.putBoolean("LOG_VISIBLE", isLogVisible);
  }

  private void jButtonRestartServerActionPerformed(ActionEvent evt) {
    try {
      // As with Start, getAppender is called only after a successful restart. Failures go to
      // standard output, not to a dialog.
      this.mobjOpenPointLocal.restartServer();
      if (logToConsole)
        mobjLoggingConsole.getAppender();          
    } catch (Exception lobjException) {
      System.out.println("Unable to restart server.  Error: " + lobjException.getMessage());
    }
  }

  private void jButtonStopServerActionPerformed(ActionEvent evt) {
    try {
      // Failures are printed only; the status label is not changed here.
      this.mobjOpenPointLocal.stopServer();
    } catch (Exception lobjException) {
      System.out.println("Unable to stop server.  Error: " + lobjException.getMessage());
    }
  }

  private void jButtonStartServerActionPerformed(ActionEvent evt) {
    try {
      // Same sequence as the auto-start path in the constructor: start first, then attach the
      // appender when console logging is on.
      this.mobjOpenPointLocal.startServer();
      if (logToConsole)
        mobjLoggingConsole.getAppender();
    } catch (Exception lobjException) {
      System.out.println("Unable to start server.  Error: " + lobjException.getMessage());
    }
  }


  /**
   * Overrides Frame.getIconImage to load the icon from the classpath; it returns a new image on
   * each call.
   */
  public Image getIconImage() {
    return new ImageIcon(
        this.getClass().getResource("/toolbarButtonGraphics/development/Server16.gif")
      ).getImage();
  }

  /**
   * For example, port "8080" and servlet name "/op" give "OpenPoint Server 8080: /op".
   */
  public String getFormTitle() {
    return (new StringBuffer())
                      .append("OpenPoint Server ")
                      .append(this.mobjOpenPointLocal.getPort())
                      .append(": ")
                      .append(this.mobjOpenPointLocal.getServletName())
                      .toString();
  }

  private void exitForm(WindowEvent evt) {
    // Ends the process directly, just as EXIT_ON_CLOSE would.
    System.exit(0);
  }

  public static void main(String args[]) {
    // The constructor may call System.exit on setup failure, in which case the frame is never
    // shown.
    new ServerConsole(args).setVisible(true);
  }

  /**
   * Attached only to the logging window. The windowOpened and windowClosed handlers just cast the
   * source and do nothing else.
   */
  WindowListener listener = new WindowAdapter() {
    public void windowOpened(WindowEvent evt) {
      JFrame lobjJFrame = (JFrame) evt.getSource();
    }

    public void windowClosing(WindowEvent evt) {
      JFrame lobjJFrame = (JFrame) evt.getSource();
      // setSelected does not fire the checkbox's ActionListener. Closing the log window therefore
      // changes neither isLogVisible nor the stored preference.
      ServerConsole.this.jCheckBoxShowLog.setSelected(false);
    }

    public void windowClosed(WindowEvent evt) {
      JFrame lobjJFrame = (JFrame) evt.getSource();
    }
  };
  

  /**
   * Public so code holding this frame, such as OpenPointLocal, can reach the controls directly.
   * All of them are created in initComponents.
   */
  public JButton jButtonRestartServer;
  public JButton jButtonStartServer;
  public JButton jButtonStopServer;
  public JCheckBoxMenuItem jCheckBoxShowLog;
  public JLabel jLabelCurrentStatus;
  public JLabel jLabelStatus;
  public JMenuBar jMenuBar;
  public JMenuItem jMenuDisplayURL;
  public JMenu jMenuHelp;
  public JMenuItem jMenuItemAbout;
  public JMenuItem jMenuItemShowHelpPanel;
  public JMenu jMenuOptions;
  public JMenu jMenuRunBrowser;
  public JSeparator jSeparator1;
  
  
  /**
   * Public entry for status updates. OpenPointLocal receives this frame in its constructor and can
   * call it. updateUI reapplies the label's look-and-feel delegate after the text and color
   * change.
   */
  public void setStatusIndicator(String asStatus, java.awt.Color aobjColor) {
    jLabelCurrentStatus.setText(asStatus);
    jLabelCurrentStatus.setForeground(aobjColor);
    jLabelCurrentStatus.updateUI();
  }
  
  /**
   * Returns null unless a logfile= argument was given; a non-null value means console logging is
   * off.
   */
  public String getLogFile() {
	  return msLogFile;
  }  
}
