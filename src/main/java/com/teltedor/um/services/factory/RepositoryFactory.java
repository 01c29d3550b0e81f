package com.teltedor.um.services.factory;

import com.teltedor.um.services.RepositoryService;
import com.teltedor.um.services.impl.OpenDJService;

import java.util.Properties;

/**
 * This will be the Helper for Repository services based on the properties defined.
 * 
 * 
 * Manages singleTon
 * 
 *
 */
public class RepositoryFactory {
	
	private static String OPENDJ_CONFIG_FILE = "/opendj.properties";
	private static RepositoryService singleTon = null;

	public static RepositoryService getRepositoryService()
	{
		// A failed load or initialize leaves singleTon null, and that null is returned to the
		// caller.
		if (singleTon == null)
		{
			try {
				initFactory();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return singleTon;
	}
	
	public static void initFactory() throws Exception {
		// Once set, the singleton is never replaced, so repeated initFactory calls are harmless.
		if (singleTon != null)
		{
			return ; // dont affect the current singleton to another one.
		}
		Properties props = new Properties();
		// The properties file is read from the classpath root.
		props.load(RepositoryFactory.class.getResourceAsStream(OPENDJ_CONFIG_FILE));
		singleTon = new OpenDJService();
		singleTon.initialize(props);
	}
	
}
