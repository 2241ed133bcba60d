package com.brinorix.mi.util;

/**
 * The data of one cell of a trellis chart (a time series collection, a set of points or a table
 * of categories).
 */
public interface SubTrellisData
{
}
