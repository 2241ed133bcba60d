package com.brinorix.mi.data;

/**
 * The data types an advanced analytical function can return, in the order of the native type codes
 * 1 to 7 that functions and converters accept.
 */
public enum AdvancedAnalyticalFunctionType {
	NUMERIC,
	TEXT,
	DATE,
	TIME,
	TIMESTAMP,
	BOOLEAN,
	BINARY
}
