package com.brinorix.manager;

import org.apache.log4j.Category;

/**
 * Manager of the system reference codes (table ReferenceCode). Its callers only create it; the
 * system codes themselves are read through RefCodeList.
 */
public class ReferenceCodeManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(ReferenceCodeManager.class.getName());
}
