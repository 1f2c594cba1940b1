/*
 * Parses an input stream into a list of rows, reporting failures as OPFileReaderException.
 */
package com.ralrazo.openpoint;

import java.io.InputStream;
import java.util.List;

public interface OPFileReader {

	public List getRows(final InputStream is) throws OPFileReaderException;
	
}
