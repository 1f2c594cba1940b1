package com.ralrazo.webservice;

import java.rmi.RemoteException;

/*
 WebServiceRequest.java
 Description: This module contains the services implemented by the web service.
 */

public class WebServiceRequest implements WebServiceRequestInterface
{
	//	Web server URL

	public static final String MS_SERVER = "http://app-server.example:8113/tpr/tpr";

	//	Web server action

	public static final String MS_ACTION = "Export";

	/**
	 * No state is kept per instance; each call resets the shared forwarder URL to MS_SERVER.
	 */
	public WebServiceRequest ()
	{

	} //							WebServiceRequest

	/****************************************************************************

	 Method:      getOpenPointData
	 Description: This is the action that will be performed by the calling application.

	 ****************************************************************************/

	public String getOpenPointData (
			String asElement,
			String asStep,
			String asParm1,
			String asParm2,
			String asParm3,
			String asParm4,
			String asParm5) throws RemoteException
	{

		try
		{

			//	Send a request to the web server to perform the indicated action.

			new ServiceRequestForwarder(MS_SERVER);

			// Any runtime failure, such as a null parameter, is turned into "ERROR" instead of
			// reaching the caller.
			return ServiceRequestForwarder.postRequest(MS_ACTION, asElement, asStep, asParm1, asParm2, asParm3, asParm4, asParm5);

		} catch (Exception e)
		{

			return ("ERROR");

		}  //	end try-catch

	} //								getOpenPointData

	/****************************************************************************

	 Method:      getOpenPointDataSet
	 Description: This is the action that will be performed by the calling application.

	 ****************************************************************************/

	public String[] getOpenPointDataSet (
			String asElement,
			String asStep,
			String asParm1,
			String asParm2,
			String asParm3,
			String asParm4,
			String asParm5) throws RemoteException
	{

		try
		{

			//	Send a request to the web server to perform the indicated action.

			new ServiceRequestForwarder(MS_SERVER);

			String sResult = ServiceRequestForwarder.postRequest(MS_ACTION, asElement, asStep, asParm1, asParm2, asParm3, asParm4, asParm5);

			// The result always has exactly one element, holding the first response line.
			String[] loArray = {sResult};

			return loArray;

		} catch (Exception e)
		{

			String[] loArray = {"ERROR"};

			return loArray;

		}  //	end try-catch

	} //								getOpenPointDataSet

	/****************************************************************************

	 Method:      getOpenPointDataDouble
	 Description: This is the action that will be performed by the calling application.

	 ****************************************************************************/

	public double getOpenPointDataDouble (
			String asElement,
			String asStep,
			String asParm1,
			String asParm2,
			String asParm3,
			String asParm4,
			String asParm5) throws RemoteException
	{

		try
		{

			//	Send a request to the web server to perform the indicated action.

			new ServiceRequestForwarder(MS_SERVER);

			String lsDoubleString = ServiceRequestForwarder.postRequest(
					MS_ACTION, asElement, asStep, asParm1, asParm2, asParm3, asParm4, asParm5);

			// A non-numeric reply, including "ERROR" or "", throws here and falls through to 0.0.
			Double ldDoubleValue = new Double(lsDoubleString);

			return ldDoubleValue;

		} catch (Exception e)
		{

			// Zero is returned for any failure, so callers cannot tell it apart from a real value
			// of zero.
			return 0.0;

		}  //	end try-catch

	} //								getOpenPointDataDouble

} //								class WebServiceRequest
