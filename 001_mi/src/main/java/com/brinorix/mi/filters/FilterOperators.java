package com.brinorix.mi.filters;

import com.brinorix.data.RefCodeUtilBean;

import java.util.List;

/**
 * The filter operators offered for one filter: the standard ones and, where the source and field
 * allow them, the advanced ones. Each operator is a reference code whose value2 is the operator
 * code and value3 its display text.
 */
public interface FilterOperators {

	List<RefCodeUtilBean> getStandardOps();

	List<RefCodeUtilBean> getAdvancedOps();
}
