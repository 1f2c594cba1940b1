/*
 * Turns an XML stream into a table: each row is a map from every element and attribute name seen
 * in the document to a text value, or null where the row has none. getRows parses first; the inner
 * handler appends Start, Attribute and End events in document order to the shared raw list, using
 * the shared text buffer for element text. getRows then collects all names as the schema and walks
 * the events backwards, starting a new row whenever a name that already has a value appears again.
 */
package com.ralrazo.openpoint;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXReader implements OPFileReader
{
	private StringBuffer textBuffer = null;
	
	//	holds all output from xml parser, includes data and tag names
	private ArrayList mlRawXMLData = new ArrayList();
	
	//	holds final parsed data. all nodes are tree leafs and more than 
	//	one must have same schema so it can be in tabular form
	private ArrayList mlParsedTable = new ArrayList();
	
	private static final boolean VALIDATE_XML=false;
    
	
	public List getRows(InputStream aobjInputStream) throws OPFileReaderException 
	{
		mlRawXMLData = new ArrayList();
		mlParsedTable = new ArrayList();
		textBuffer = null;
		// The handler is an inner class, so it writes straight into this instance's raw list and
		// text buffer; both must be reset before parsing, as done above.
		DefaultHandler mObjDefaultHandler = new XMLHandler();;		
        parseXmlFile(aobjInputStream, mObjDefaultHandler, VALIDATE_XML);	
        
        //	collect schema
        Map mmSchema = new HashMap();
        ListIterator it = mlRawXMLData.listIterator();
		while(it.hasNext())
		{
			XMLData thisXMLData =(XMLData)it.next();
			// Container elements such as a wrapper or record element also become columns; they
			// only get a value if they produce an End event.
			if(thisXMLData.getEvent().equals("Start") || thisXMLData.getEvent().equals("Attribute"))			
				mmSchema.put(thisXMLData.getTag(), null);
		}			
		
		//	reverse walk through nodes and parse event names out into rows. 
		//	note rows are stored backwards, will have to read them lifo
		Map thisRow = (HashMap)((HashMap)mmSchema).clone();
		// The same iterator now stands past the last event, so calling previous walks the events
		// from last to first without a second iterator.
		while(it.hasPrevious())
		{
			XMLData thisXMLData =(XMLData)it.previous();
			if(thisXMLData.getEvent().equals("End") || thisXMLData.getEvent().equals("Attribute"))
			{
				String thisCol = thisXMLData.getTag();			

				// A repeated column closes the row being built. For example, with id 1 name a and
				// id 2 name b, the backwards walk fills name=b and id=2, then meets name=a, stores
				// that row and starts a new one with name=a.
				if(((String)thisRow.get(thisCol))!=null)
				{
					// Inserting at index 0 while walking backwards leaves the finished table in
					// document order, so the example gives the row with id 1 and then the row with
					// id 2.
					mlParsedTable.add(0, ((HashMap)thisRow).clone());
					thisRow.clear();
					thisRow=null;
					thisRow = (HashMap)((HashMap)mmSchema).clone();
					thisRow.put(thisCol, thisXMLData.getData());
				}					
				else					
					thisRow.put(thisCol, thisXMLData.getData());	
			}			
		}		
		// The row still open when the walk ends holds the earliest values in the document and is
		// added here, so even an empty document yields one row of all nulls.
		mlParsedTable.add(0, ((HashMap)thisRow).clone());
		
        // mlParsedTable and mlRawXMLData are fields, replaced with new lists at the start of each
        // call, so a second call on the same instance starts from empty data.
        return mlParsedTable;		
	}
	
    public static void main(String args[]) 
    {    
    	SAXReader lObjSAXReader = new SAXReader();    	    	    	
    	List lObjList = null;
		try {
			InputStream lobjInputStrean = new FileInputStream("d:/temp/inventory.xml");
			lObjList = lObjSAXReader.getRows(lobjInputStrean);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OPFileReaderException e) {
			e.printStackTrace();
		}
		ListIterator itDump = lObjList.listIterator();
		while(itDump.hasNext())
		{
			Map currentRow = (Map)itDump.next();
			String lsRow = "ROW: ";
			Iterator i = currentRow.entrySet().iterator();
			while(i.hasNext())
			{
				Map.Entry e = (Map.Entry)i.next();
				lsRow = lsRow + e.getKey() + "=" + e.getValue() + "; ";
			}
			System.out.println(lsRow);
		}
    }
	
	
	/**
	 * Records SAX callbacks as XMLData events in the outer raw list; it keeps no data of its own
	 * beyond the last event built.
	 */
	class XMLHandler extends DefaultHandler 
	{
		boolean b = true;
		private XMLData thisXMLData = null;		
		
		//===========================================================
		// SAX DocumentHandler methods
		//===========================================================       

		public void startElement(String namespaceURI, String sName, // simple name
								 String asQualifiedName, Attributes aobjAttributes)
								 throws SAXException 
		{
			String lsTagName = sName;
			if (lsTagName.equals("")) 
				lsTagName = asQualifiedName;
			thisXMLData = new XMLData("Start", lsTagName, null);
			SAXReader.this.mlRawXMLData.add(thisXMLData);

			if (aobjAttributes != null) 
			{
				for (int i = 0; i < aobjAttributes.getLength(); i++) 
				{
					String lsAttributeName = aobjAttributes.getLocalName(i); // Attr name
					if (lsAttributeName.equals("")) 
						lsAttributeName = aobjAttributes.getQName(i);
					thisXMLData =
						new XMLData("Attribute", lsAttributeName, aobjAttributes.getValue(i));
			
					SAXReader.this.mlRawXMLData.add(thisXMLData);
				}
			}
		}

		public void endElement(String namespaceURI, String sName, String asQualifiedName)
			throws SAXException
		{
			String lsTagName = sName;
			if (lsTagName.equals("")) 
				lsTagName = asQualifiedName;
			
			// An End event is added only if characters arrived since the previous End; whitespace
			// between elements still counts and gives an empty string after trimming.
			String lsText = getText();
			if (lsText != null) 
			{
				thisXMLData = new XMLData("End", lsTagName, lsText);
				SAXReader.this.mlRawXMLData.add(thisXMLData);
			} 			
		}

		/**
		 * SAX may deliver one text node in several calls, so pieces are appended until getText
		 * takes and clears the buffer.
		 */
		public void characters(char buf[], int offset, int len) throws SAXException 
		{
			String s = new String(buf, offset, len);
			if (SAXReader.this.textBuffer == null)
				SAXReader.this.textBuffer = new StringBuffer(s);
			else
				SAXReader.this.textBuffer.append(s);
		}

		private String getText() throws SAXException 
		{        
			if (SAXReader.this.textBuffer == null)
				return null;
			else 
			{
				String lsText = "" + SAXReader.this.textBuffer;
				SAXReader.this.textBuffer = null;
				return lsText.trim();
			}
		}
	}

	/**
	 * An immutable record of one event: its kind, the element or attribute name, and its text or
	 * attribute value.
	 */
	class XMLData
	{
		private String msEvent = null;
		private String msTag = null;
		private String msData = null;
	
		public XMLData(String asEvent, String asTag, String asData)
		{
			msEvent = asEvent;
			msTag = asTag;
			msData = asData;
		}	
		
		public String getEvent()
		{
			return msEvent;
		}	
		
		public String getTag()
		{
			return msTag;
		}		
		
		public String getData()
		{
			return msData;
		}				
		
		public String toString()
		{
			return " |Event: " + msEvent + " |Tag: " + msTag + " |Data: " + msData + "|";
		}
	}
	
	
	//------------------------------------------------------------
	//  Description: Parse the XML upload sheet.
	//------------------------------------------------------------
	private void parseXmlFile(InputStream inputStream, DefaultHandler handler,
			 					final boolean validating) throws OPFileReaderException
	{
		try {
	
			// Create a parser factory
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// VALIDATE_XML is false, so no DTD or schema check runs.
			factory.setValidating(validating);

			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	
			// Create the parser and parse the file
			factory.newSAXParser().parse(inputStream, handler);
	
		} catch (SAXException e) {
			// Any SAXException is wrapped here, including one from setFeature above when the
			// parser does not recognize a feature, so that case is also reported as an unreadable
			// upload file.
			throw new OPFileReaderException(
					"Unable to read XML upload file. Please check the file. ", e);
		} catch (ParserConfigurationException e) {
			throw new OPFileReaderException("ParserConfigurationError Occured: ", e);
		} catch (IOException e) {
			throw new OPFileReaderException("Unable to read XML file. ", e);
		}
	}
	
	

}
