package com.brinorix.manager;

import org.apache.log4j.Category;

/**
 * Manager of the relationships between the reference codes of an organisation (table
 * OrgReferenceCodeRltshp). Its callers only create it; the relationships are read through OrgCache.
 */
public class OrgReferenceCodeRltshpManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(OrgReferenceCodeRltshpManager.class.getName());
}
