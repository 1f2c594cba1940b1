/*
 * Builds a chart report on the paging report base: the constructor runs the base setup for the
 * request, then marks the HTTP response as HTML.
 */
package com.ralrazo.openpoint;

import java.util.Hashtable;

/**
 * This class will create a chart report for a single XML Element.
 * 
 */

public class HTMLReport_Chart extends HTMLReportWithPaging
{
	private static final String		MS_CLASSNAME					= "HTMLReport_Chart";
	private static final int		MI_NUMLINESPERPAGE				= 20;

	private Hashtable				thisElement;
	private String					sSubTitle						= "";

	public HTMLReport_Chart(AppReqBlock aobjAppReqBlock) throws Exception
	{

		super(aobjAppReqBlock);

		// The content type must be set before any report output is written to the response.
		aobjAppReqBlock.getHttpServletResponse().setContentType("text/html");

	}

	//**********************************************************************************

	public void gsCreateChart(int aiPageNum) throws Exception
	{
	}

	//**********************************************************************************
}
