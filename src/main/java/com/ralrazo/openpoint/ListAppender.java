package com.ralrazo.openpoint;

import java.util.Vector;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class ListAppender extends AppenderSkeleton 
{
	/**
	 * List of listeners
	 */
	private Vector listeners;

	/**
	 * Filter
	 */
	private Filter myFilter;

	/**
	 * Constructor taking the layout
	 */
	public ListAppender(PatternLayout aobjLayout)
	{
		
		setLayout(aobjLayout);
		
		// Listeners are kept in a synchronized Vector with a small initial capacity.
		listeners = new Vector(2);
		
	}

	/**
	 * Register a listener.
	 * 
	 * @param listener
	 */
	public void addListAppenderListener(ListAppenderListener listener) 
	{
		
		listeners.add(listener);
		
	}

	/**
	 * Append method for the log appender
	 */
	protected void append(LoggingEvent le) 
	{
		
		try
		{
			
			// Each event is formatted once and the same text is passed to every listener in
			// registration order.
			String msg = getLayout().format(le);
			
			for (int i = 0; i < listeners.size(); i++) 
			{
			
				((ListAppenderListener) listeners.get(i)).logItemAdded(msg); 
	
			}
			
		} catch(Exception lobjException) {
			
			// Errors from the layout or any listener are swallowed so logging never throws;
			// remaining listeners are skipped for that event.
			System.out.println("Error logging message");
			
		}
		
	}
	

	/**
	 * required to inherent from AppenderSkeleton
	 */
	public void close() {}
	

	/**
	 * This appender uses a layout to format the messages
	 */
	public boolean requiresLayout() 
	{
		
		// True tells log4j that the layout set in the constructor is used to format messages.
		return true;
		
	}

}
