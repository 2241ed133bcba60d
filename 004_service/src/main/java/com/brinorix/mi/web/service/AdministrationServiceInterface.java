package com.brinorix.mi.web.service;

/**
 * Port of the administration web service (/services/AdministrationService). remoteAdministrationCall
 * runs the function named by the request; the two addColumnToViews operations add a column to the
 * views of a data source, named by id or by code.
 */
public interface AdministrationServiceInterface extends java.rmi.Remote {
	public AdministrationServiceResponse remoteAdministrationCall(AdministrationServiceRequest request) throws java.rmi.RemoteException;

	public AdministrationServiceResponse addColumnToViews(String username, String password, Integer viewSourceId, String columnName,
			String columnType, String columnDefault) throws java.rmi.RemoteException;

	public AdministrationServiceResponse addColumnToViews(String username, String password, String sourceCode, String columnName,
			String columnType, String columnDefault) throws java.rmi.RemoteException;
}
