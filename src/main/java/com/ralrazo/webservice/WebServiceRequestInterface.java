package com.ralrazo.webservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

/*

	WebServiceRequestInterface
	Description: 																											
		This module contains the services exposed by the web service.															
																																
																							
*/																								
																								
public interface WebServiceRequestInterface extends Remote																	
{																								
																								
																					
	/****************************************************************************
																								
	Method:      getOpenPointData																
	Description: This redefined module is called from the web to send a request to the 		
               TPR engine, and receive a response.																
																								
	****************************************************************************/
	public String getOpenPointData(																								
		String asElement,																										
		String asStep,																											
		String asParm1,																											
		String asParm2,																											
		String asParm3,																											
		String asParm4,																											
		String asParm5) throws RemoteException;																					
																								
																								
																						
	/****************************************************************************
																								
	Method:      getOpenPointDataDouble															
	Description: This redefined module is called from the web to send a request to the 		
               TPR engine, and receive a response.																
																								
	****************************************************************************/
	public double getOpenPointDataDouble(																						
		String asElement,																										
		String asStep,																											
		String asParm1,																											
		String asParm2,																											
		String asParm3,																											
		String asParm4,																											
		String asParm5) throws RemoteException;																					
																								
																								
																								
}		////	WebServiceRequestInterface
