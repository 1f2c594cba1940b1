/*
 * Client side of two SOAP operations that send an element, a step and five string parameters to a
 * remote service and return either a string or a double. The static block builds the two operation
 * descriptions once, and every stub instance shares them. A constructor stores the service and,
 * optionally, the endpoint. Each public method packs its seven arguments into an array and passes
 * it to invokeOperation, which needs an endpoint or throws NoEndPointException. It then builds a
 * fresh Call from createCall, so settings cached on the stub apply to every call.
 */
package com.ralrazo.webservice;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.NoEndPointException;
import org.apache.axis.client.Call;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.soap.SOAPConstants;
import org.apache.axis.utils.JavaUtils;

/*

	WebServiceRequestSoapBindingStub
	Description:
		Axis client stub for WebServiceRequestInterface, handed out by
		WebServiceRequestInterfaceServiceLocator. Each method is one rpc/encoded
		SOAP 1.1 call in namespace urn:OpenPointWS.

*/

public class WebServiceRequestSoapBindingStub extends org.apache.axis.client.Stub implements WebServiceRequestInterface
{

	private static final String MS_NAMESPACE = "urn:OpenPointWS";

	private static final QName XSD_STRING = new QName("http://www.w3.org/2001/XMLSchema", "string");

	private static final QName XSD_DOUBLE = new QName("http://www.w3.org/2001/XMLSchema", "double");

	// Operation descriptions: 0 = getOpenPointData, 1 = getOpenPointDataDouble

	static OperationDesc [] _operations;

	/**
	 * Filled once when the class loads; invokeOperation uses 0 for getOpenPointData and 1 for
	 * getOpenPointDataDouble, so the order here must match those indices.
	 */
	static
	{

		_operations = new OperationDesc[2];
		_operations[0] = createOperation("getOpenPointData", XSD_STRING, String.class);
		_operations[1] = createOperation("getOpenPointDataDouble", XSD_DOUBLE, double.class);

	}

	/**
	 * Both operations take the same seven xsd:string parameters and differ only in the return.
	 */
	private static OperationDesc createOperation(String asName, QName aobjReturnType, Class aobjReturnClass)
	{

		OperationDesc oper = new OperationDesc();

		oper.setName(asName);
		// The values in the Object array passed to Call.invoke are matched to these descriptions
		// in order, so this order must match the argument order in the public methods.
		oper.addParameter(new ParameterDesc(new QName("", "asElement"), ParameterDesc.IN, XSD_STRING, String.class, false, false));
		oper.addParameter(new ParameterDesc(new QName("", "asStep"), ParameterDesc.IN, XSD_STRING, String.class, false, false));
		oper.addParameter(new ParameterDesc(new QName("", "asParm1"), ParameterDesc.IN, XSD_STRING, String.class, false, false));
		oper.addParameter(new ParameterDesc(new QName("", "asParm2"), ParameterDesc.IN, XSD_STRING, String.class, false, false));
		oper.addParameter(new ParameterDesc(new QName("", "asParm3"), ParameterDesc.IN, XSD_STRING, String.class, false, false));
		oper.addParameter(new ParameterDesc(new QName("", "asParm4"), ParameterDesc.IN, XSD_STRING, String.class, false, false));
		oper.addParameter(new ParameterDesc(new QName("", "asParm5"), ParameterDesc.IN, XSD_STRING, String.class, false, false));
		oper.setReturnType(aobjReturnType);
		oper.setReturnClass(aobjReturnClass);
		// The result element is named after the operation, for example getOpenPointDataReturn.
		oper.setReturnQName(new QName("", asName + "Return"));
		oper.setStyle(Style.RPC);
		oper.setUse(Use.ENCODED);

		return oper;

	} //							createOperation

	public WebServiceRequestSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault
	{

		// Runs the service constructor first, so the Service is in place before the endpoint is
		// stored.
		this(service);

		super.cachedEndpoint = endpointURL;

	} //							WebServiceRequestSoapBindingStub

	public WebServiceRequestSoapBindingStub(javax.xml.rpc.Service service) throws AxisFault
	{

		// A null service is replaced by a new Axis Service, so the cast below never sees null; a
		// service of any other class would make that cast throw ClassCastException.
		if (service == null)
		{

			super.service = new org.apache.axis.client.Service();

		} else
		{

			super.service = service;

		}  //	end if-else

		((org.apache.axis.client.Service) super.service).setTypeMappingVersion("1.2");

	} //							WebServiceRequestSoapBindingStub

	/**
	 * Copies the settings kept on the stub (endpoint, port, credentials, timeout, properties)
	 * onto a new Call.
	 */
	protected Call createCall() throws RemoteException
	{

		try
		{

			Call _call = super._createCall();

			if (super.maintainSessionSet)
			{
				_call.setMaintainSession(super.maintainSession);
			}
			if (super.cachedUsername != null)
			{
				_call.setUsername(super.cachedUsername);
			}
			if (super.cachedPassword != null)
			{
				_call.setPassword(super.cachedPassword);
			}
			if (super.cachedEndpoint != null)
			{
				_call.setTargetEndpointAddress(super.cachedEndpoint);
			}
			if (super.cachedTimeout != null)
			{
				_call.setTimeout(super.cachedTimeout);
			}
			if (super.cachedPortName != null)
			{
				_call.setPortName(super.cachedPortName);
			}

			// Every cached property is copied, so a property set on the stub applies to each later
			// call.
			Enumeration keys = super.cachedProperties.keys();

			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				_call.setProperty(key, super.cachedProperties.get(key));
			}

			return _call;

		} catch (Throwable t)
		{

			// Any failure, unchecked ones included, is wrapped in an AxisFault, which callers
			// receive as a RemoteException.
			throw new AxisFault("Failure trying to get the Call object", t);

		}  //	end try-catch

	} //							createCall

	/**
	 * Sets up a Call for the given operation and sends the seven parameters. A RemoteException
	 * returned in place of the result is thrown.
	 */
	private Object invokeOperation(int aiOperation, Object[] aobjParms) throws RemoteException
	{

		// Checked before any Call is built, so no request is attempted without an endpoint.
		if (super.cachedEndpoint == null)
		{

			throw new NoEndPointException();

		}  //	end if

		Call _call = createCall();

		_call.setOperation(_operations[aiOperation]);
		_call.setUseSOAPAction(true);
		_call.setSOAPActionURI("");
		_call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);
		_call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);
		// The operation name is qualified with the service namespace, for example
		// {urn:OpenPointWS}getOpenPointData.
		_call.setOperationName(new QName(MS_NAMESPACE, _operations[aiOperation].getName()));

		setRequestHeaders(_call);
		setAttachments(_call);

		// Axis can hand back a RemoteException as the response object instead of throwing it; the
		// check below turns that into a throw before attachments are read.
		Object _resp = _call.invoke(aobjParms);

		if (_resp instanceof RemoteException)
		{

			throw (RemoteException) _resp;

		}  //	end if

		extractAttachments(_call);

		return _resp;

	} //							invokeOperation

	public String getOpenPointData(
		String asElement,
		String asStep,
		String asParm1,
		String asParm2,
		String asParm3,
		String asParm4,
		String asParm5) throws RemoteException
	{

		Object _resp = invokeOperation(0, new Object[] {asElement, asStep, asParm1, asParm2, asParm3, asParm4, asParm5});

		try
		{

			// A response that is not already a String makes this cast throw ClassCastException,
			// and JavaUtils.convert then tries to coerce it to a String.
			return (String) _resp;

		} catch (Exception e)
		{

			return (String) JavaUtils.convert(_resp, String.class);

		}  //	end try-catch

	} //							getOpenPointData

	public double getOpenPointDataDouble(
		String asElement,
		String asStep,
		String asParm1,
		String asParm2,
		String asParm3,
		String asParm4,
		String asParm5) throws RemoteException
	{

		Object _resp = invokeOperation(1, new Object[] {asElement, asStep, asParm1, asParm2, asParm3, asParm4, asParm5});

		try
		{

			// A response that is not a Double falls back to JavaUtils.convert, whose result is
			// cast to Double and unboxed.
			return ((Double) _resp).doubleValue();

		} catch (Exception e)
		{

			return ((Double) JavaUtils.convert(_resp, double.class)).doubleValue();

		}  //	end try-catch

	} //							getOpenPointDataDouble

} //								class WebServiceRequestSoapBindingStub
