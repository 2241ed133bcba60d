package com.brinorix.interfaces;

/**
 * A connection held for some work (a database or an OLAP server) that is given back by
 * disconnect().
 */
public interface ConnectionAction {

	public void disconnect() throws Exception;
}
