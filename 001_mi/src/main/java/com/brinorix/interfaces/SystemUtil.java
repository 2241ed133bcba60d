package com.brinorix.interfaces;

import com.brinorix.util.DBAction;

/**
 * Facts about the installation.
 */
public interface SystemUtil {

	/**
	 * The person who administers the system (who owns work done without a user).
	 *
	 * @param action a repository action, or null
	 */
	public Integer getSysAdminId(DBAction action) throws Exception;
}
