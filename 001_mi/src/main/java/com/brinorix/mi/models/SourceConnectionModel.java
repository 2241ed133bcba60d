/*
 * Declares what a source connection model exposes to the modals that render a connection: its
 * identity, time zone, security, connection method and authentication choices, and credentials. It
 * also covers the connection pool, source filters, usage summary, client sources and
 * organisations, status and tags. The lists of available choices sit beside the getters for the
 * current values.
 */
package com.brinorix.mi.models;

import com.brinorix.mi.models.report.CustomValue;

import java.util.List;
import java.util.Map;

/**
 * Provides the necessary content on HTML for rendering a connection across various modals.
 */
public interface SourceConnectionModel {

    String getSourceType();

    String getName();

    String getDescription();

    String getLocalTimeZone();

    boolean isSecure();

    String getConnectionMethod();

    String getAuthenticationType();

    String getUserName();

    List<CustomValue<String>> getAvailableConnectionMethods();

    List<CustomValue<String>> getAvailableAuthenticationTypes();

    List<Map<String, Object>> getAccessLevelList();

    List<Map<String, Object>> getAvailableTimeZones();

    ConnectionPoolModel getPrimaryConnectionPool();

    List<SourceFilterModel> getSourceFilters();

    ConnectionUsageSummaryModel getUsageSummary();

    boolean isUsernameAndPasswordRequired();

    boolean isUsernameUpdateAllowed();

    boolean isPasswordUpdateRequired();

    String getPassword();

    boolean isRelationalSource();

    List<ClientSourceModel> getClientSources();

    boolean isChildSourceFiltersInherited();

    boolean isClientOrgsManagementAllowed();

    boolean isClientOrgsEnabled();

    String getStatus();

    boolean isUserTagCreationAllowed();

    List<Map<String, Object>> getTags();

    List<Map<String, Object>> getAvailableTags();

}
