/*
 * Checked exception for file-reading failures, carrying an optional message and an optional
 * underlying cause.
 */
package com.ralrazo.openpoint;

public class OPFileReaderException extends Exception {

    public OPFileReaderException() {
        super();
    }

    public OPFileReaderException(String msg) {
        super(msg);
    }

    public OPFileReaderException(String msg, Throwable t) {
        super(msg, t);
    }
        
}
