/*
 * Answers both interface methods with fixed values, sending no request and reading none of the
 * parameters.
 */
package com.ralrazo.webservice;

import java.rmi.RemoteException;

public class WebServiceRequestSoapBindingImpl implements WebServiceRequestInterface
{

	public String getOpenPointData (
		String element,
		String step,
		String parm1,
		String parm2,
		String parm3,
		String parm4,
		String parm5) throws RemoteException
	{

		// Callers always receive null here, never a server reply.
		return null;

	} //							getOpenPointData

	public double getOpenPointDataDouble (
		String element,
		String step,
		String parm1,
		String parm2,
		String parm3,
		String parm4,
		String parm5) throws RemoteException
	{

		// Always -3.0, whatever the arguments.
		return -3.0;

	} //						getOpenPointDataDouble

} //							class WebServiceRequestSoapBindingImpl
