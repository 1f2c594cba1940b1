package com.ralrazo.webservice;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;

public class WebServiceRequestInterfaceServiceLocator extends org.apache.axis.client.Service implements WebServiceRequestInterfaceService
{

	public WebServiceRequestInterfaceServiceLocator ()
	{

	} //							WebServiceRequestInterfaceServiceLocator

	// Use to get a proxy class for WebServiceRequest

	private String WebServiceRequest_address = "http://app-server.example:8113/tprws/services/WebServiceRequest";

	public String getWebServiceRequestAddress()
	{

		return WebServiceRequest_address;

	} //							getWebServiceRequestAddress

	// The WSDD service name defaults to the port name.
	private String WebServiceRequestWSDDServiceName = "WebServiceRequest";

	public String getWebServiceRequestWSDDServiceName()
	{

		return WebServiceRequestWSDDServiceName;

	} //							getWebServiceRequestWSDDServiceName

	public void setWebServiceRequestWSDDServiceName (String name)
	{

		WebServiceRequestWSDDServiceName = name;

	} //							setWebServiceRequestWSDDServiceName

	/**
	 * A malformed configured address is reported as a ServiceException rather than returning null.
	 */
	public WebServiceRequestInterface getWebServiceRequest() throws ServiceException
	{

		java.net.URL endpoint;

		try
		{
			endpoint = new java.net.URL(WebServiceRequest_address);

		} catch (MalformedURLException e)
		{

			throw new ServiceException(e);

		}
		return getWebServiceRequest(endpoint);

	} //							getWebServiceRequest

	public WebServiceRequestInterface getWebServiceRequest(URL portAddress) throws ServiceException
	{

		try
		{

			// The stub takes this locator as its service so calls go through its Axis
			// configuration.
			WebServiceRequestSoapBindingStub _stub = new WebServiceRequestSoapBindingStub(portAddress, this);

			_stub.setPortName(getWebServiceRequestWSDDServiceName());

			return _stub;

		} catch (AxisFault e)
		{

			// Stub creation failure yields null here, unlike getPort, which throws.
			return null;
		}
	} //							getWebServiceRequest

	/**
	 * Only later stubs see the new address; ones already handed out keep the old one.
	 */
	public void setWebServiceRequestEndpointAddress(String address)
	{

		WebServiceRequest_address = address;

	} //							setWebServiceRequestEndpointAddress

	/**
	 * For the given interface, get the stub implementation.
	 * If this service has no port for the given interface,
	 * then ServiceException is thrown.
	 */
	public java.rmi.Remote getPort(Class serviceEndpointInterface) throws ServiceException
	{

		try
		{
			// Any subtype of the interface is accepted, not just an exact match.
			if (com.ralrazo.webservice.WebServiceRequestInterface.class.isAssignableFrom(serviceEndpointInterface))
			{

				WebServiceRequestSoapBindingStub _stub = new WebServiceRequestSoapBindingStub(new URL(WebServiceRequest_address), this);

				_stub.setPortName(getWebServiceRequestWSDDServiceName());

				return _stub;

			}  //	end if
		} catch (Throwable t)
		{

			// Any failure, including a malformed address, is wrapped as a ServiceException.
			throw new ServiceException(t);

		}  //	end try-catch

		throw new ServiceException("There is no stub implementation for the interface:  " +
				(serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));

	} //							getPort

	/**
	 * For the given interface, get the stub implementation.
	 * If this service has no port for the given interface,
	 * then ServiceException is thrown.
	 */
	public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException
	{

		// With no port name the lookup falls back to matching by interface alone.
		if (portName == null)
		{

			return getPort(serviceEndpointInterface);

		}  //	end if

		String inputPortName = portName.getLocalPart();

		if ("WebServiceRequest".equals(inputPortName))
		{

			return getWebServiceRequest();

		} else
		{

			// For an unknown port name the stub is still built by interface and then renamed to
			// the requested port.
			java.rmi.Remote _stub = getPort(serviceEndpointInterface);

			((org.apache.axis.client.Stub) _stub).setPortName(portName);

			return _stub;

		}  //	end if-else

	} //							getPort

	public javax.xml.namespace.QName getServiceName()
	{

		return new javax.xml.namespace.QName("urn:OpenPointWS", "WebServiceRequestInterfaceService");

	} //							getServiceName

	private java.util.HashSet ports = null;

	public java.util.Iterator getPorts()
	{

		// The set is built lazily on first use and holds one port only.
		if (ports == null)
		{

			ports = new java.util.HashSet();
			ports.add(new javax.xml.namespace.QName("urn:OpenPointWS", "WebServiceRequest"));

		}
		return ports.iterator();

	} //							getPorts

	/**
	 * Set the endpoint address for the specified port name.
	 */
	public void setEndpointAddress(String portName, String address) throws javax.xml.rpc.ServiceException
	{

		if ("WebServiceRequest".equals(portName))
		{

			setWebServiceRequestEndpointAddress(address);

		} else
		{

			// Unknown Port Name
			throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);

		}  //	end if-else

	} //							setEndpointAddress

	/**
	 * Set the endpoint address for the specified port name.
	 */
	public void setEndpointAddress(javax.xml.namespace.QName portName, String address) throws javax.xml.rpc.ServiceException
	{

		// Only the local part is compared, so the namespace of the QName is ignored; a null QName
		// throws.
		setEndpointAddress(portName.getLocalPart(), address);

	} //							setEndpointAddress

} //								class WebServiceRequestInterfaceServiceLocator
