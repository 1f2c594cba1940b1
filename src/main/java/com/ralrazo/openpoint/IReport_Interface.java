package com.ralrazo.openpoint;

import java.io.StringWriter;
import java.util.Map;

/**
 *
 *	Interface class for the Reports 
 */
public interface IReport_Interface
{
    
    /**
     * Method for setting the parameters of the object
     * @param mmParameters
     */
    public void setParameters(Map mmParameters);
	
	/**
	 * Method used to create a report
	 * @throws Exception
	 */
	public void gsCreateReport(int reportType)
	throws Exception;
	
	/**
	 * Method for returning the String Writer
	 * @return
	 */
	public StringWriter getStringWriter();
	
	/**
	 * Method for getting the footer section
	 * @return
	 */
	public String getFooterSection();
	
	/**
	 * Method for Handling Modified Templates
	 * @param element
	 * @param step
	 * @param action
	 */
	public void setElementStepAction(String element, String step, String action) throws Exception;
	
}
