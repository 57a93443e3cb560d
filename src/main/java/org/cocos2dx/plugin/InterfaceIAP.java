/*
 * Contract for a pay plug-in: the game configures it, buys products by string table, and queries
 * versions.
 */
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceIAP
{
	public void configDeveloperInfo(Hashtable<String, String> cpInfo);

	public void payForProduct(Hashtable<String, String> cpInfo);

	public void setDebugMode(boolean debug);

	public String getSDKVersion();

	public String getPluginVersion();
}
