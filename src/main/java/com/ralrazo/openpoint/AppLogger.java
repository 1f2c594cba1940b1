/*
 * Sets up one shared log4j logger and picks its single output from the name given to the first
 * constructor that runs. Every field is static, so all instances share one logger and appender.
 * Later calls change the level or the rolling-file limits. close detaches the outputs and clears
 * the initialized flag, so the next constructor sets logging up again.
 */
package com.ralrazo.openpoint;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class AppLogger {

	public static Logger logger = null;
    public static Logger consoleLogger = null;

    public static boolean mbDeepDebug  = false;

    private static Object appender = null;
    static private boolean isFileLog = false;
    static private boolean isInitialized = false;

    /**
     * Only runs init while isInitialized is false, so the file name passed to any later
     * construction is ignored until close is called.
     */
    public AppLogger(String asLogFileName) {
        if (!isInitialized) {
            init(asLogFileName);
        }
        isInitialized = true;
    }

    public AppLogger() {
        if (!isInitialized) {
            init(null);
        }
        isInitialized = true;
    }

    @SuppressWarnings("static-access")
    private static void init(String asLogFileName) {
        
                    System.out.println( "Logging to: " + asLogFileName );
        try {
            logger = Logger.getLogger("com.ralrazo.openpoint");
            consoleLogger = Logger.getLogger("com.ralrazo.webserver");

            String patternBasic = "[%20d{ISO8601}] %-8p - %m %n";

            PatternLayout layout = new PatternLayout(patternBasic);

            // In-memory list for the local console, rolling file for a file name, console otherwise
            try {
                // The constant is compared on the left so a null name falls through to the null
                // check instead of throwing.
                if("Local Console".equals(asLogFileName)){
                    appender = new ListAppender(layout);
                    ((ListAppender) appender).setName("Local Console");
                    logger.addAppender((ListAppender) appender);
                } else if(asLogFileName != null){
                    isFileLog = true;
                    appender = new RollingFileAppender(layout, asLogFileName);
                    // These setters only act when isFileLog is true, so it must be set before they
                    // are called; here the log keeps three backups of up to 1MB each.
                    setMaxBackupIndex(3);
                    setMaxFileSize("1MB");
                    logger.addAppender((RollingFileAppender) appender);
                } else{
                    appender = new ConsoleAppender(layout);
                    logger.addAppender((ConsoleAppender) appender);
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }

            // The level starts at DEBUG whatever the output is; setLevel can narrow it later.
            logger.setLevel(Level.DEBUG);

        } catch ( Exception lobjException ) {
            System.out.println("Unable to initialize logger.  Error: " + lobjException.getMessage());
        }
    }

    public static boolean isInitialized(){
        return isInitialized;
    }


    /**
     * Matching ignores case, and any unrecognized text falls back to INFO. "deep debug" sets
     * mbDeepDebug, and no other branch clears it. A null argument throws NullPointerException.
     */
    public static void setLevel( String asLevel ) {
        if( asLevel.equalsIgnoreCase("deep debug") ) {
            mbDeepDebug = true;
            logger.setLevel(Level.DEBUG);
        } else if( asLevel.equalsIgnoreCase("debug") ) {
            logger.setLevel(Level.DEBUG);
        } else if( asLevel.equalsIgnoreCase("info") ) {
            logger.setLevel(Level.INFO);
        } else if( asLevel.equalsIgnoreCase("warn") ) {
            logger.setLevel(Level.WARN);
        } else if( asLevel.equalsIgnoreCase("error") ) {
            logger.setLevel(Level.ERROR);
        } else if( asLevel.equalsIgnoreCase("fatal") ) {
            logger.setLevel(Level.FATAL);
        } else {
            logger.setLevel(Level.INFO);
        }
    }

    public static void isDeepDebug( boolean abDeepDebug ) {
        mbDeepDebug = abDeepDebug;
    }

    public static boolean isDeepDebug()	{
        return mbDeepDebug;
    }

    /**
     * Ignored unless a file name chose the rolling appender, since only then is the cast valid.
     */
    public static void setMaxBackupIndex(int aiMaxBackups){
        if(isFileLog) {
            ((RollingFileAppender) appender).setMaxBackupIndex(aiMaxBackups);
        }
    }

    public static void setMaxFileSize(String asMaxFileSize){
        if(isFileLog) {
            ((RollingFileAppender) appender).setMaxFileSize(asMaxFileSize);
        }
    }

    /**
     * The logger keeps its level, and the next constructor attaches a fresh appender.
     */
    public static void close(){
        logger.removeAllAppenders();
        isInitialized = false;
    }

}
