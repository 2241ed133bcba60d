package com.brinorix.mi.interfaces.birt;

/**
 * A report design loaded by the report design engine.
 */
public interface BirtReport {

	/**
	 * The name (title) of the design.
	 */
	public String getName();

	/**
	 * The description of the design.
	 */
	public String getDescription();
}
