/*
 * Contract for a servlet's name, config file path, master key, and AppGlobal instance.
 */
package com.ralrazo.openpoint;

public interface IOpenPoint
{

	public String gfsGetServletName();
	public String gfsGetConfigFilePathAndName();
	public String gfsGetMasterKey();
	
	public AppGlobal gfobjGetAppGlobalInstance();
	
}
