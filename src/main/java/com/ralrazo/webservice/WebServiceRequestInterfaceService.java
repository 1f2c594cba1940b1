/*
 * Declares a JAX-RPC service that supplies WebServiceRequestInterface proxies for the endpoint.
 */
package com.ralrazo.webservice;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface WebServiceRequestInterfaceService extends Service
{
	//	Endpoint web services.

	public String getWebServiceRequestAddress();

	public WebServiceRequestInterface getWebServiceRequest() throws ServiceException;

	/**
	 * Variant that targets the given URL instead of the service's own address.
	 */
	public WebServiceRequestInterface getWebServiceRequest(URL portAddress) throws ServiceException;

} //								class WebServiceRequestInterfaceService
