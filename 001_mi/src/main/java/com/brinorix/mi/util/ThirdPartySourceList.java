package com.brinorix.mi.util;

import com.brinorix.mi.thirdparty.interfaces.AbstractDataSource;
import com.brinorix.util.BinaryClassLoaderCache;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Makes the third-party data source plug-ins, by class name (from the plug-ins loaded, or the
 * class path).
 */
public class ThirdPartySourceList
{
	private static final Logger logger = Logger.getLogger(ThirdPartySourceList.class);

	private static ThirdPartySourceList instance = null;

	private ThirdPartySourceList()
	{
	}

	public static synchronized ThirdPartySourceList getInstance()
	{
		if (instance == null)
			instance = new ThirdPartySourceList();
		return instance;
	}

	/**
	 * @param className the plug-in's class
	 * @param parameters the parameters to give it, or null to give none yet
	 * @return a new instance of the plug-in, or null when there is no such plug-in
	 */
	public AbstractDataSource getAbstractDataSource(String className, Map<String, Object> parameters)
	{
		if (className == null)
			return null;
		try
		{
			Class<?> c = BinaryClassLoaderCache.getInstance().getClass(null, className);
			if (c == null)
				c = Class.forName(className);
			if (!AbstractDataSource.class.isAssignableFrom(c))
			{
				logger.error(className + " is not a third-party data source");
				return null;
			}
			AbstractDataSource source = (AbstractDataSource) c.newInstance();
			if (parameters != null)
				source.setParameters(parameters);
			return source;
		}
		catch (Exception e)
		{
			logger.error("Cannot create third-party data source " + className + ": " + e);
			return null;
		}
	}
}
