package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * Element type of ReportServiceRequest.dashboardFilters. It carries no properties of its own: no
 * caller reads or writes one.
 */
public class DashboardFilter implements Serializable {
}
