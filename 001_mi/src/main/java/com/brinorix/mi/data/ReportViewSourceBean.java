/*
 * Holds one report data source's connection settings (host, credentials, driver, pool sizes,
 * limits, codes and a schedule bit mask) as a serializable entity bean that carries a change
 * state. A bean starts in the insert state. While the state is anything but unchanged, setters
 * store values as given. Once resetEBChangeStat has set it to unchanged, any setter that receives
 * a really different value switches it to update. ConnectionMethodCode drives the type predicates
 * and getConnectionPlatformClassName, which picks a platform implementation class name. duplicate
 * gives a field-by-field copy that keeps the change state and gets its own list over the same
 * parameter beans.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;
import com.brinorix.pool.JDBCMetaData;
import com.brinorix.sources.JDBCSourcePlatformImplementation;
import com.brinorix.sources.JNDISourcePlatformImplementation;
import com.brinorix.sources.OLAPSourcePlatformImplementation;
import com.brinorix.sources.SSRSSourcePlatformImplementation;
import com.brinorix.sources.WebSourcePlatformImplementation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The EBC_ change-state constants are used unqualified and reach this class through EntityBean,
 * its only supertype besides Serializable. Neither parameterList nor connectionMetaData is
 * transient, so serializing the bean also writes whatever they hold.
 */
public class ReportViewSourceBean implements Serializable, EntityBean {

    /**
     * Leaves every field null except InheritChildSourceFilters, which starts false, and leaves the
     * change state at INSERT.
     */
    public ReportViewSourceBean() {
        super();
    }

    /**
     * Assigns each field directly rather than through the setters, so nothing is compared and the
     * change state stays at its initial INSERT. Setters only start flagging UPDATE after
     * resetEBChangeStat is called. A null passed for InheritChildSourceFilters overrides its false
     * default; its getter turns that back into FALSE on first read.
     */
    public ReportViewSourceBean(Integer SourceId, String SourceName, String SourceDescription, String Host, String Port, String DatabasePath, String UserName, String Password,
            String ConnectionMethodCode, String ConnectionDriver, String DatabaseURL, Integer MinConnections, Integer MaxConnections, Integer ConnectionRefreshTime,
            Integer ConnectionTimeOut, String JDBCLogFile, String LoggingLevelCode, String AccessCode, String DatabaseTypeCode, String PlatformTypeCode, Integer ProductionSourceId,
            Boolean SourceLogIndicator, String InternalReferenceId, String AuthenticateTypeCode, String CloseSessionCode, String ConnectionTypeCode, Integer MaxRowCount,
            Integer MaxQueryTime, Integer IpOrg, Integer SchedulesPermitted, String LocalTimezoneCode, Boolean InheritChildSourceFilters) {
        this.SourceId = SourceId;
        this.SourceName = SourceName;
        this.SourceDescription = SourceDescription;
        this.Host = Host;
        this.Port = Port;
        this.DatabasePath = DatabasePath;
        this.UserName = UserName;
        this.Password = Password;
        this.ConnectionMethodCode = ConnectionMethodCode;
        this.ConnectionDriver = ConnectionDriver;
        this.DatabaseURL = DatabaseURL;
        this.MinConnections = MinConnections;
        this.MaxConnections = MaxConnections;
        this.ConnectionRefreshTime = ConnectionRefreshTime;
        this.ConnectionTimeOut = ConnectionTimeOut;
        this.JDBCLogFile = JDBCLogFile;
        this.LoggingLevelCode = LoggingLevelCode;
        this.AccessCode = AccessCode;
        this.DatabaseTypeCode = DatabaseTypeCode;
        this.PlatformTypeCode = PlatformTypeCode;
        this.ProductionSourceId = ProductionSourceId;
        this.SourceLogIndicator = SourceLogIndicator;
        this.InternalReferenceId = InternalReferenceId;
        this.AuthenticateTypeCode = AuthenticateTypeCode;
        this.CloseSessionCode = CloseSessionCode;
        this.ConnectionTypeCode = ConnectionTypeCode;
        this.MaxRowCount = MaxRowCount;
        this.MaxQueryTime = MaxQueryTime;
        this.IpOrg = IpOrg;
        this.SchedulesPermitted = SchedulesPermitted;
        this.LocalTimezoneCode = LocalTimezoneCode;
        this.InheritChildSourceFilters = InheritChildSourceFilters;
    }

    /**
     * Wrapper types are used throughout so that null can mean "not set". Every setter below treats
     * null as a value of its own when comparing.
     */
    private Integer SourceId = null;
    private String SourceName = null;
    private String SourceDescription = null;
    private String Host = null;
    /**
     * Port is kept as text, so its setter follows the blank-string rule of the other String fields
     * and not the Integer rule.
     */
    private String Port = null;
    private String DatabasePath = null;
    private String UserName = null;
    private String Password = null;
    private String ConnectionMethodCode = null;
    private String ConnectionDriver = null;
    private String DatabaseURL = null;
    /**
     * The pool sizes, refresh time and time-out are Integers, so their setters have no blank rule:
     * any move between null and a number counts as a change.
     */
    private Integer MinConnections = null;
    private Integer MaxConnections = null;
    private Integer ConnectionRefreshTime = null;
    private Integer ConnectionTimeOut = null;
    private String JDBCLogFile = null;
    private String LoggingLevelCode = null;
    private String AccessCode = null;
    private String DatabaseTypeCode = null;
    private String PlatformTypeCode = null;
    private Integer ProductionSourceId = null;
    private Boolean SourceLogIndicator = null;
    private String InternalReferenceId = null;
    private String AuthenticateTypeCode = null;
    private String CloseSessionCode = null;
    private String ConnectionTypeCode = null;
    private Integer MaxRowCount = null;
    private Integer MaxQueryTime = null;
    private Integer IpOrg = null;
    /**
     * Read and written as a bit mask by isPermitted and setPermitted, not only as a plain number.
     */
    private Integer SchedulesPermitted = null;
    private String LocalTimezoneCode = null;
    /**
     * The only field whose initial value is not null. Only the full constructor or the setter can
     * make it null again.
     */
    private Boolean InheritChildSourceFilters = false;
    
    /**
     * Created lazily by getParameterList. It is outside the constructor, toString and change
     * tracking, so replacing it never marks the bean updated.
     */
    private List<ReportViewSourceParameterBean> parameterList = null;
    /**
     * Set only through its own setter. It is not part of the constructor, change tracking,
     * toString or duplicate, and a duplicated bean leaves it null.
     */
    private JDBCMetaData connectionMetaData = null;

    /**
     * Requires SourceId to be set. With a null SourceId the toString call throws
     * NullPointerException. With SourceId 42 the key is "42".
     */
    public String getPrimaryKey() {
        return SourceId.toString();
    }

    // 0 = unchanged, 1 = update, 2 = insert, 3 = delete
    private byte ReportViewSourceChangeStat = EBC_INSERT;

    /**
     * Returns the raw byte, which may be any value setEBChangeStat was given, not only the four
     * EBC_ constants.
     */
    public byte getEBChangeStat() {
        return ReportViewSourceChangeStat;
    }

    /**
     * Stores the byte without checking it. A value outside the four constants still disables
     * comparison in every setter, because those setters only compare when the state is exactly
     * EBC_UNCHANGED.
     */
    public void setEBChangeStat(byte changeStat) {
        ReportViewSourceChangeStat = changeStat;
    }

    /**
     * After this call each setter compares old and new values, and the first real change moves the
     * state to EBC_UPDATE.
     */
    public void resetEBChangeStat() {
        ReportViewSourceChangeStat = EBC_UNCHANGED;
    }

    public Integer getSourceId() {
        return SourceId;
    }

    /**
     * Integer rule, shared by the other Integer and Boolean setters of this form. With the bean
     * unchanged, null to null or 7 to 7 returns early, while null to 7, 7 to null or 7 to 8 stores
     * the value and flags UPDATE. The comparison uses equals, so two distinct Integer objects
     * holding 7 count as equal.
     */
    public void setSourceId(Integer SourceId) {
        // In INSERT, UPDATE or DELETE state the value is stored without comparing and the state is
        // left alone. An INSERT bean therefore never turns into UPDATE here, and a DELETE bean
        // stays DELETE.
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.SourceId = SourceId;
        else {
            if ((this.SourceId == null) && (SourceId == null))
                return;
            if ((this.SourceId != null) && (SourceId != null) && (SourceId.equals(this.SourceId)))
                return;
            this.SourceId = SourceId;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public String getSourceName() {
        return SourceName;
    }

    /**
     * String rule, repeated by the String setters that follow up to setLoggingLevelCode and by the
     * later String setters of this form. Old and new values are compared only while the bean is
     * unchanged.
     */
    public void setSourceName(String SourceName) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.SourceName = SourceName;
        else {
            if ((this.SourceName == null) && (SourceName == null))
                return;
            // Going from null to a blank value such as "  " is ignored: the field stays null and
            // no update is flagged. Going from a non-null value to a blank one is stored and does
            // flag UPDATE.
            if ((this.SourceName == null) && (SourceName != null) && (SourceName.trim().equals("")))
                return;
            // Equal non-null values return early. A non-null old value with a null argument fails
            // all three tests, so the field becomes null and UPDATE is flagged.
            if ((this.SourceName != null) && (SourceName != null) && (SourceName.equals(this.SourceName)))
                return;
            this.SourceName = SourceName;
            // Reached only for a real change, such as "a" to "b", null to "a" or "a" to null.
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public String getSourceDescription() {
        return SourceDescription;
    }

    /**
     * Same comparisons as setSourceName, so a blank description offered while the field is still
     * null leaves it null.
     */
    public void setSourceDescription(String SourceDescription) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.SourceDescription = SourceDescription;
        else {
            if ((this.SourceDescription == null) && (SourceDescription == null))
                return;
            if ((this.SourceDescription == null) && (SourceDescription != null) && (SourceDescription.trim().equals("")))
                return;
            if ((this.SourceDescription != null) && (SourceDescription != null) && (SourceDescription.equals(this.SourceDescription)))
                return;
            this.SourceDescription = SourceDescription;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public String getHost() {
        return Host;
    }

    /**
     * Same null, blank and equality rules as setSourceName.
     */
    public void setHost(String Host) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.Host = Host;
        else {
            if ((this.Host == null) && (Host == null))
                return;
            if ((this.Host == null) && (Host != null) && (Host.trim().equals("")))
                return;
            if ((this.Host != null) && (Host != null) && (Host.equals(this.Host)))
                return;
            this.Host = Host;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public String getPort() {
        return Port;
    }

    /**
     * Text rules apply because Port is a String: null to " " is ignored, but "1521" to " " is
     * stored and flags UPDATE.
     */
    public void setPort(String Port) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.Port = Port;
        else {
            if ((this.Port == null) && (Port == null))
                return;
            if ((this.Port == null) && (Port != null) && (Port.trim().equals("")))
                return;
            if ((this.Port != null) && (Port != null) && (Port.equals(this.Port)))
                return;
            this.Port = Port;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public String getDatabasePath() {
        return DatabasePath;
    }

    public void setDatabasePath(String DatabasePath) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.DatabasePath = DatabasePath;
        else {
            if ((this.DatabasePath == null) && (DatabasePath == null))
                return;
            if ((this.DatabasePath == null) && (DatabasePath != null) && (DatabasePath.trim().equals("")))
                return;
            if ((this.DatabasePath != null) && (DatabasePath != null) && (DatabasePath.equals(this.DatabasePath)))
                return;
            this.DatabasePath = DatabasePath;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public String getUserName() {
        return UserName;
    }

    /**
     * Same null, blank and equality rules as setSourceName.
     */
    public void setUserName(String UserName) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.UserName = UserName;
        else {
            if ((this.UserName == null) && (UserName == null))
                return;
            if ((this.UserName == null) && (UserName != null) && (UserName.trim().equals("")))
                return;
            if ((this.UserName != null) && (UserName != null) && (UserName.equals(this.UserName)))
                return;
            this.UserName = UserName;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public String getPassword() {
        return Password;
    }

    /**
     * Same comparisons as setSourceName. The stored text is later printed as is by toString.
     */
    public void setPassword(String Password) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.Password = Password;
        else {
            if ((this.Password == null) && (Password == null))
                return;
            if ((this.Password == null) && (Password != null) && (Password.trim().equals("")))
                return;
            if ((this.Password != null) && (Password != null) && (Password.equals(this.Password)))
                return;
            this.Password = Password;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public String getConnectionMethodCode() {
        return ConnectionMethodCode;
    }

    /**
     * This code is what isOlapSource, isRelationalSource, isSSRSSource, isSecondarySource,
     * isThirdPartySource and getConnectionPlatformClassName test. A change to it alters which
     * platform class name is chosen.
     */
    public void setConnectionMethodCode(String ConnectionMethodCode) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.ConnectionMethodCode = ConnectionMethodCode;
        else {
            if ((this.ConnectionMethodCode == null) && (ConnectionMethodCode == null))
                return;
            if ((this.ConnectionMethodCode == null) && (ConnectionMethodCode != null) && (ConnectionMethodCode.trim().equals("")))
                return;
            if ((this.ConnectionMethodCode != null) && (ConnectionMethodCode != null) && (ConnectionMethodCode.equals(this.ConnectionMethodCode)))
                return;
            this.ConnectionMethodCode = ConnectionMethodCode;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public String getConnectionDriver() {
        return ConnectionDriver;
    }

    /**
     * Same rules as setSourceName. For the THIRDPARTY method code this value is also returned by
     * getConnectionPlatformClassName.
     */
    public void setConnectionDriver(String ConnectionDriver) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.ConnectionDriver = ConnectionDriver;
        else {
            if ((this.ConnectionDriver == null) && (ConnectionDriver == null))
                return;
            if ((this.ConnectionDriver == null) && (ConnectionDriver != null) && (ConnectionDriver.trim().equals("")))
                return;
            if ((this.ConnectionDriver != null) && (ConnectionDriver != null) && (ConnectionDriver.equals(this.ConnectionDriver)))
                return;
            this.ConnectionDriver = ConnectionDriver;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public String getDatabaseURL() {
        return DatabaseURL;
    }

    public void setDatabaseURL(String DatabaseURL) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.DatabaseURL = DatabaseURL;
        else {
            if ((this.DatabaseURL == null) && (DatabaseURL == null))
                return;
            if ((this.DatabaseURL == null) && (DatabaseURL != null) && (DatabaseURL.trim().equals("")))
                return;
            if ((this.DatabaseURL != null) && (DatabaseURL != null) && (DatabaseURL.equals(this.DatabaseURL)))
                return;
            this.DatabaseURL = DatabaseURL;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public Integer getMinConnections() {
        return MinConnections;
    }

    /**
     * Integer rule as in setSourceId, with no blank handling: null to 0 counts as a change.
     */
    public void setMinConnections(Integer MinConnections) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.MinConnections = MinConnections;
        else {
            if ((this.MinConnections == null) && (MinConnections == null))
                return;
            if ((this.MinConnections != null) && (MinConnections != null) && (MinConnections.equals(this.MinConnections)))
                return;
            this.MinConnections = MinConnections;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public Integer getMaxConnections() {
        return MaxConnections;
    }

    /**
     * Integer rule as in setSourceId.
     */
    public void setMaxConnections(Integer MaxConnections) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.MaxConnections = MaxConnections;
        else {
            if ((this.MaxConnections == null) && (MaxConnections == null))
                return;
            if ((this.MaxConnections != null) && (MaxConnections != null) && (MaxConnections.equals(this.MaxConnections)))
                return;
            this.MaxConnections = MaxConnections;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public Integer getConnectionRefreshTime() {
        return ConnectionRefreshTime;
    }

    /**
     * Integer rule as in setSourceId.
     */
    public void setConnectionRefreshTime(Integer ConnectionRefreshTime) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.ConnectionRefreshTime = ConnectionRefreshTime;
        else {
            if ((this.ConnectionRefreshTime == null) && (ConnectionRefreshTime == null))
                return;
            if ((this.ConnectionRefreshTime != null) && (ConnectionRefreshTime != null) && (ConnectionRefreshTime.equals(this.ConnectionRefreshTime)))
                return;
            this.ConnectionRefreshTime = ConnectionRefreshTime;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public Integer getConnectionTimeOut() {
        return ConnectionTimeOut;
    }

    /**
     * Integer rule as in setSourceId.
     */
    public void setConnectionTimeOut(Integer ConnectionTimeOut) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.ConnectionTimeOut = ConnectionTimeOut;
        else {
            if ((this.ConnectionTimeOut == null) && (ConnectionTimeOut == null))
                return;
            if ((this.ConnectionTimeOut != null) && (ConnectionTimeOut != null) && (ConnectionTimeOut.equals(this.ConnectionTimeOut)))
                return;
            this.ConnectionTimeOut = ConnectionTimeOut;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public String getJDBCLogFile() {
        return JDBCLogFile;
    }

    /**
     * Same null, blank and equality rules as setSourceName.
     */
    public void setJDBCLogFile(String JDBCLogFile) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.JDBCLogFile = JDBCLogFile;
        else {
            if ((this.JDBCLogFile == null) && (JDBCLogFile == null))
                return;
            if ((this.JDBCLogFile == null) && (JDBCLogFile != null) && (JDBCLogFile.trim().equals("")))
                return;
            if ((this.JDBCLogFile != null) && (JDBCLogFile != null) && (JDBCLogFile.equals(this.JDBCLogFile)))
                return;
            this.JDBCLogFile = JDBCLogFile;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public String getLoggingLevelCode() {
        return LoggingLevelCode;
    }

    public void setLoggingLevelCode(String LoggingLevelCode) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.LoggingLevelCode = LoggingLevelCode;
        else {
            if ((this.LoggingLevelCode == null) && (LoggingLevelCode == null))
                return;
            if ((this.LoggingLevelCode == null) && (LoggingLevelCode != null) && (LoggingLevelCode.trim().equals("")))
                return;
            if ((this.LoggingLevelCode != null) && (LoggingLevelCode != null) && (LoggingLevelCode.equals(this.LoggingLevelCode)))
                return;
            this.LoggingLevelCode = LoggingLevelCode;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public String getAccessCode() {
        return AccessCode;
    }

    /**
     * Same null, blank and equality rules as setSourceName.
     */
    public void setAccessCode(String AccessCode) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.AccessCode = AccessCode;
        else {
            if ((this.AccessCode == null) && (AccessCode == null))
                return;
            if ((this.AccessCode == null) && (AccessCode != null) && (AccessCode.trim().equals("")))
                return;
            if ((this.AccessCode != null) && (AccessCode != null) && (AccessCode.equals(this.AccessCode)))
                return;
            this.AccessCode = AccessCode;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public String getDatabaseTypeCode() {
        return DatabaseTypeCode;
    }

    /**
     * Same null, blank and equality rules as setSourceName.
     */
    public void setDatabaseTypeCode(String DatabaseTypeCode) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.DatabaseTypeCode = DatabaseTypeCode;
        else {
            if ((this.DatabaseTypeCode == null) && (DatabaseTypeCode == null))
                return;
            if ((this.DatabaseTypeCode == null) && (DatabaseTypeCode != null) && (DatabaseTypeCode.trim().equals("")))
                return;
            if ((this.DatabaseTypeCode != null) && (DatabaseTypeCode != null) && (DatabaseTypeCode.equals(this.DatabaseTypeCode)))
                return;
            this.DatabaseTypeCode = DatabaseTypeCode;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public String getPlatformTypeCode() {
        return PlatformTypeCode;
    }

    /**
     * Same null, blank and equality rules as setSourceName.
     */
    public void setPlatformTypeCode(String PlatformTypeCode) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.PlatformTypeCode = PlatformTypeCode;
        else {
            if ((this.PlatformTypeCode == null) && (PlatformTypeCode == null))
                return;
            if ((this.PlatformTypeCode == null) && (PlatformTypeCode != null) && (PlatformTypeCode.trim().equals("")))
                return;
            if ((this.PlatformTypeCode != null) && (PlatformTypeCode != null) && (PlatformTypeCode.equals(this.PlatformTypeCode)))
                return;
            this.PlatformTypeCode = PlatformTypeCode;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public Integer getProductionSourceId() {
        return ProductionSourceId;
    }

    /**
     * Integer rule as in setSourceId.
     */
    public void setProductionSourceId(Integer ProductionSourceId) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.ProductionSourceId = ProductionSourceId;
        else {
            if ((this.ProductionSourceId == null) && (ProductionSourceId == null))
                return;
            if ((this.ProductionSourceId != null) && (ProductionSourceId != null) && (ProductionSourceId.equals(this.ProductionSourceId)))
                return;
            this.ProductionSourceId = ProductionSourceId;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public Boolean getSourceLogIndicator() {
        return SourceLogIndicator;
    }

    /**
     * Uses the same comparison as the Integer setters: null to FALSE is a change, TRUE to TRUE is
     * not.
     */
    public void setSourceLogIndicator(Boolean SourceLogIndicator) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.SourceLogIndicator = SourceLogIndicator;
        else {
            if ((this.SourceLogIndicator == null) && (SourceLogIndicator == null))
                return;
            if ((this.SourceLogIndicator != null) && (SourceLogIndicator != null) && (SourceLogIndicator.equals(this.SourceLogIndicator)))
                return;
            this.SourceLogIndicator = SourceLogIndicator;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    public String getInternalReferenceId() {
        return InternalReferenceId;
    }

    /**
     * Second form of the String rule, written as one positive condition with the same outcomes as
     * setSourceName. It reads and writes the state through getEBChangeStat and setEBChangeStat, so
     * a subclass overriding them affects these setters but not the earlier ones, which touch the
     * field directly.
     */
    public void setInternalReferenceId(String InternalReferenceId) {
        if (getEBChangeStat() != EBC_UNCHANGED)
            this.InternalReferenceId = InternalReferenceId;
        else {
            // The three alternatives are: null to a value with non-blank text, non-null to null,
            // and two non-null values that differ. Null to "  " matches none of them and is
            // ignored, while "x" to "  " matches the third and is stored.
            if (((this.InternalReferenceId == null) && (InternalReferenceId != null) && (InternalReferenceId.trim().length() > 0)) || ((this.InternalReferenceId != null) && (InternalReferenceId == null)) || ((this.InternalReferenceId != null) && (InternalReferenceId != null) && !(this.InternalReferenceId.equals(InternalReferenceId)))) {
                this.InternalReferenceId = InternalReferenceId;
                setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    public String getAuthenticateTypeCode() {
        return AuthenticateTypeCode;
    }

    /**
     * Same condition as setInternalReferenceId.
     */
    public void setAuthenticateTypeCode(String AuthenticateTypeCode) {
        if (getEBChangeStat() != EBC_UNCHANGED)
            this.AuthenticateTypeCode = AuthenticateTypeCode;
        else {
            if (((this.AuthenticateTypeCode == null) && (AuthenticateTypeCode != null) && (AuthenticateTypeCode.trim().length() > 0)) || ((this.AuthenticateTypeCode != null) && (AuthenticateTypeCode == null)) || ((this.AuthenticateTypeCode != null) && (AuthenticateTypeCode != null) && !(this.AuthenticateTypeCode.equals(AuthenticateTypeCode)))) {
                this.AuthenticateTypeCode = AuthenticateTypeCode;
                setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    public String getCloseSessionCode() {
        return CloseSessionCode;
    }

    /**
     * Same condition as setInternalReferenceId.
     */
    public void setCloseSessionCode(String CloseSessionCode) {
        if (getEBChangeStat() != EBC_UNCHANGED)
            this.CloseSessionCode = CloseSessionCode;
        else {
            if (((this.CloseSessionCode == null) && (CloseSessionCode != null) && (CloseSessionCode.trim().length() > 0)) || ((this.CloseSessionCode != null) && (CloseSessionCode == null)) || ((this.CloseSessionCode != null) && (CloseSessionCode != null) && !(this.CloseSessionCode.equals(CloseSessionCode)))) {
                this.CloseSessionCode = CloseSessionCode;
                setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    public String getConnectionTypeCode() {
        return ConnectionTypeCode;
    }

    /**
     * Same condition as setInternalReferenceId.
     */
    public void setConnectionTypeCode(String ConnectionTypeCode) {
        if (getEBChangeStat() != EBC_UNCHANGED)
            this.ConnectionTypeCode = ConnectionTypeCode;
        else {
            if (((this.ConnectionTypeCode == null) && (ConnectionTypeCode != null) && (ConnectionTypeCode.trim().length() > 0)) || ((this.ConnectionTypeCode != null) && (ConnectionTypeCode == null)) || ((this.ConnectionTypeCode != null) && (ConnectionTypeCode != null) && !(this.ConnectionTypeCode.equals(ConnectionTypeCode)))) {
                this.ConnectionTypeCode = ConnectionTypeCode;
                setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    public Integer getMaxRowCount() {
        return MaxRowCount;
    }

    /**
     * Integer version of the single condition: any move between null and a number, or between two
     * different numbers, is stored and flags UPDATE.
     */
    public void setMaxRowCount(Integer MaxRowCount) {
        if (getEBChangeStat() != EBC_UNCHANGED)
            this.MaxRowCount = MaxRowCount;
        else {
            // With MaxRowCount 100, passing 100 stores nothing, 200 flags UPDATE and null flags
            // UPDATE.
            if (((this.MaxRowCount == null) && (MaxRowCount != null)) || ((this.MaxRowCount != null) && (MaxRowCount == null)) || ((this.MaxRowCount != null) && (MaxRowCount != null) && !(this.MaxRowCount.equals(MaxRowCount)))) {
                this.MaxRowCount = MaxRowCount;
                setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    public Integer getMaxQueryTime() {
        return MaxQueryTime;
    }

    /**
     * Same single Integer condition as setMaxRowCount.
     */
    public void setMaxQueryTime(Integer MaxQueryTime) {
        if (getEBChangeStat() != EBC_UNCHANGED)
            this.MaxQueryTime = MaxQueryTime;
        else {
            if (((this.MaxQueryTime == null) && (MaxQueryTime != null)) || ((this.MaxQueryTime != null) && (MaxQueryTime == null)) || ((this.MaxQueryTime != null) && (MaxQueryTime != null) && !(this.MaxQueryTime.equals(MaxQueryTime)))) {
                this.MaxQueryTime = MaxQueryTime;
                setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    public Integer getIpOrg() {
        return IpOrg;
    }

    /**
     * Same single Integer condition as setMaxRowCount.
     */
    public void setIpOrg(Integer IpOrg) {
        if (getEBChangeStat() != EBC_UNCHANGED)
            this.IpOrg = IpOrg;
        else {
            if (((this.IpOrg == null) && (IpOrg != null)) || ((this.IpOrg != null) && (IpOrg == null)) || ((this.IpOrg != null) && (IpOrg != null) && !(this.IpOrg.equals(IpOrg)))) {
                this.IpOrg = IpOrg;
                setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    public Integer getSchedulesPermitted() {
        return SchedulesPermitted;
    }

    /**
     * Same single Integer condition as setMaxRowCount. setPermitted also goes through here, so bit
     * edits follow the same change tracking.
     */
    public void setSchedulesPermitted(Integer SchedulesPermitted) {
        if (getEBChangeStat() != EBC_UNCHANGED)
            this.SchedulesPermitted = SchedulesPermitted;
        else {
            if (((this.SchedulesPermitted == null) && (SchedulesPermitted != null)) || ((this.SchedulesPermitted != null) && (SchedulesPermitted == null)) || ((this.SchedulesPermitted != null) && (SchedulesPermitted != null) && !(this.SchedulesPermitted.equals(SchedulesPermitted)))) {
                this.SchedulesPermitted = SchedulesPermitted;
                setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    public String getLocalTimezoneCode() {
        return LocalTimezoneCode;
    }

    /**
     * String version of the single condition, as in setInternalReferenceId.
     */
    public void setLocalTimezoneCode(String LocalTimezoneCode) {
        if (getEBChangeStat() != EBC_UNCHANGED)
            this.LocalTimezoneCode = LocalTimezoneCode;
        else {
            if (((this.LocalTimezoneCode == null) && (LocalTimezoneCode != null) && (LocalTimezoneCode.trim().length() > 0)) || ((this.LocalTimezoneCode != null) && (LocalTimezoneCode == null)) || ((this.LocalTimezoneCode != null) && (LocalTimezoneCode != null) && !(this.LocalTimezoneCode.equals(LocalTimezoneCode)))) {
                this.LocalTimezoneCode = LocalTimezoneCode;
                setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    /**
     * Builds the copy through the full constructor, then copies the change state and the parameter
     * list. connectionMetaData is not carried over.
     */
    public ReportViewSourceBean duplicate() {
        // Each non-null value is rewrapped in a new Integer, String or Boolean of equal value, and
        // null stays null. The copy holds equal values but shares no wrapper or String instance
        // with the original.
        ReportViewSourceBean __ReportViewSourceBean = new ReportViewSourceBean(
                (SourceId == null) ? null : new Integer(SourceId.intValue()),
                (SourceName == null) ? null : new String(SourceName),
                (SourceDescription == null) ? null : new String(SourceDescription),
                (Host == null) ? null : new String(Host),
                (Port == null) ? null : new String(Port),
                (DatabasePath == null) ? null : new String(DatabasePath),
                (UserName == null) ? null : new String(UserName),
                (Password == null) ? null : new String(Password),
                (ConnectionMethodCode == null) ? null : new String(ConnectionMethodCode),
                (ConnectionDriver == null) ? null : new String(ConnectionDriver),
                (DatabaseURL == null) ? null : new String(DatabaseURL),
                (MinConnections == null) ? null : new Integer(MinConnections.intValue()),
                (MaxConnections == null) ? null : new Integer(MaxConnections.intValue()),
                (ConnectionRefreshTime == null) ? null : new Integer(ConnectionRefreshTime.intValue()),
                (ConnectionTimeOut == null) ? null : new Integer(ConnectionTimeOut.intValue()),
                (JDBCLogFile == null) ? null : new String(JDBCLogFile),
                (LoggingLevelCode == null) ? null : new String(LoggingLevelCode),
                (AccessCode == null) ? null : new String(AccessCode),
                (DatabaseTypeCode == null) ? null : new String(DatabaseTypeCode),
                (PlatformTypeCode == null) ? null : new String(PlatformTypeCode),
                (ProductionSourceId == null) ? null : new Integer(ProductionSourceId.intValue()),
                (SourceLogIndicator == null) ? null : new Boolean(SourceLogIndicator.booleanValue()),
                (InternalReferenceId == null) ? null : new String(InternalReferenceId),
                (AuthenticateTypeCode == null) ? null : new String(AuthenticateTypeCode),
                (CloseSessionCode == null) ? null : new String(CloseSessionCode),
                (ConnectionTypeCode == null) ? null : new String(ConnectionTypeCode),
                (MaxRowCount == null) ? null : new Integer(MaxRowCount.intValue()),
                (MaxQueryTime == null) ? null : new Integer(MaxQueryTime.intValue()),
                (IpOrg == null) ? null : new Integer(IpOrg.intValue()),
                (SchedulesPermitted == null) ? null : new Integer(SchedulesPermitted.intValue()),
                (LocalTimezoneCode == null) ? null : new String(LocalTimezoneCode),
                (InheritChildSourceFilters == null) ? null : new Boolean(InheritChildSourceFilters.booleanValue())
        );
        // The constructor left the copy in INSERT. Copying the original's state means an UNCHANGED
        // original gives an UNCHANGED copy, whose setters then compare values.
        __ReportViewSourceBean.setEBChangeStat(ReportViewSourceChangeStat);
        // getParameterList first creates an empty list on the original if it had none. The copy
        // gets its own ArrayList holding the same parameter bean objects. Adding or removing
        // entries on one list does not affect the other, but changes made inside a parameter bean
        // are seen through both.
        __ReportViewSourceBean.setParameterList(new ArrayList<>(this.getParameterList()));
        return __ReportViewSourceBean;
    }

    /**
     * Builds a multi-line dump: a header, the change-state label, then one "Name: value" line per
     * constructor field in constructor order. parameterList and connectionMetaData are not
     * included.
     */
    public String toString() {
        // 1024 is only the starting capacity; the buffer grows if the values are longer.
        StringBuffer buffer = new StringBuffer(1024);
        buffer.append("ReportViewSource Bean Contents:\n");
        // A state byte outside the four constants matches no case, so no "Change Stat" text is
        // written for it.
        switch (ReportViewSourceChangeStat) {
            case EBC_UNCHANGED:
                buffer.append("Change Stat: UNCHANGED");
                break;
            case EBC_UPDATE:
                buffer.append("Change Stat: UPDATE");
                break;
            case EBC_INSERT:
                buffer.append("Change Stat: INSERT");
                break;
            case EBC_DELETE:
                buffer.append("Change Stat: DELETE");
                break;
        }
        // Null fields print as "null", because StringBuffer.append(Object) writes that text for a
        // null reference.
        buffer.append("\nSourceId: ");
        buffer.append(SourceId);
        buffer.append("\nSourceName: ");
        buffer.append(SourceName);
        buffer.append("\nSourceDescription: ");
        buffer.append(SourceDescription);
        buffer.append("\nHost: ");
        buffer.append(Host);
        buffer.append("\nPort: ");
        buffer.append(Port);
        buffer.append("\nDatabasePath: ");
        buffer.append(DatabasePath);
        buffer.append("\nUserName: ");
        buffer.append(UserName);
        // The password is printed exactly as stored, like every other field.
        buffer.append("\nPassword: ");
        buffer.append(Password);
        buffer.append("\nConnectionMethodCode: ");
        buffer.append(ConnectionMethodCode);
        buffer.append("\nConnectionDriver: ");
        buffer.append(ConnectionDriver);
        buffer.append("\nDatabaseURL: ");
        buffer.append(DatabaseURL);
        buffer.append("\nMinConnections: ");
        buffer.append(MinConnections);
        buffer.append("\nMaxConnections: ");
        buffer.append(MaxConnections);
        buffer.append("\nConnectionRefreshTime: ");
        buffer.append(ConnectionRefreshTime);
        buffer.append("\nConnectionTimeOut: ");
        buffer.append(ConnectionTimeOut);
        buffer.append("\nJDBCLogFile: ");
        buffer.append(JDBCLogFile);
        buffer.append("\nLoggingLevelCode: ");
        buffer.append(LoggingLevelCode);
        buffer.append("\nAccessCode: ");
        buffer.append(AccessCode);
        buffer.append("\nDatabaseTypeCode: ");
        buffer.append(DatabaseTypeCode);
        buffer.append("\nPlatformTypeCode: ");
        buffer.append(PlatformTypeCode);
        buffer.append("\nProductionSourceId: ");
        buffer.append(ProductionSourceId);
        buffer.append("\nSourceLogIndicator: ");
        buffer.append(SourceLogIndicator);
        buffer.append("\nInternalReferenceId: ");
        buffer.append(InternalReferenceId);
        buffer.append("\nAuthenticateTypeCode: ");
        buffer.append(AuthenticateTypeCode);
        buffer.append("\nCloseSessionCode: ");
        buffer.append(CloseSessionCode);
        buffer.append("\nConnectionTypeCode: ");
        buffer.append(ConnectionTypeCode);
        buffer.append("\nMaxRowCount: ");
        buffer.append(MaxRowCount);
        buffer.append("\nMaxQueryTime: ");
        buffer.append(MaxQueryTime);
        buffer.append("\nIpOrg: ");
        buffer.append(IpOrg);
        buffer.append("\nSchedulesPermitted: ");
        buffer.append(SchedulesPermitted);
        buffer.append("\nLocalTimezoneCode: ");
        buffer.append(LocalTimezoneCode);
        buffer.append("\nInheritChildSourceFilters: ");
        buffer.append(InheritChildSourceFilters);
        return buffer.toString();
    }

    /**
     * Returns true only when every bit set in status is also set in SchedulesPermitted. With mask
     * 5 (binary 101): status 4 gives 5 & 4 = 4, so true; status 6 gives 5 & 6 = 4, which is not 6,
     * so false.
     */
    public boolean isPermitted(int status) {

        // A null mask means no bits are set, so even status 0 is reported as not permitted here.
        if (SchedulesPermitted == null) {
            return false;
        }
        // With a non-null mask, status 0 always gives true, since x & 0 == 0.
        return ((SchedulesPermitted & status) == status);
    }

    /**
     * Sets or clears the bits of status in the mask and leaves all other bits as they were.
     */
    public void setPermitted(int status, boolean permitted) {

        int value;
        // A null mask is treated as 0, so the first grant on a null mask yields exactly status.
        value = (SchedulesPermitted == null ? 0 : SchedulesPermitted);

        if (permitted) {
            // Example: mask 5 with status 2 gives 5 | 2 = 7.
            value = value | status;
        } else {
            // Example: mask 5 with status 1 gives 5 & ~1 = 4. Clearing a bit that was not set
            // leaves the value unchanged.
            value = value & ~status;
        }

        // Goes through the setter, so on an UNCHANGED bean UPDATE is flagged only if the resulting
        // number differs. Re-granting a bit that is already set flags nothing.
        this.setSchedulesPermitted(new Integer(value));
    }

    /**
     * Calls equals on the literal, so a null ConnectionMethodCode gives false rather than an
     * exception. Matching is case-sensitive, so "msolap" does not count.
     */
    public boolean isOlapSource() {
        return "MONDRIANOLAP".equals(ConnectionMethodCode)
                || "MSOLAP".equals(ConnectionMethodCode)
                  || "XMLAOLAP".equals(ConnectionMethodCode);
    }
    
    /**
     * Covers JDBC and JNDI only. JDBC-LOAD is reported by isSecondarySource instead.
     */
    public boolean isRelationalSource() {
        return "JDBC".equals(ConnectionMethodCode) || "JNDI".equals(ConnectionMethodCode);
    }
    
    public boolean isSSRSSource() {
        return "SSRS".equals(ConnectionMethodCode);
    }
    
    public boolean isSecondarySource() {
        return "JDBC-LOAD".equals(ConnectionMethodCode);
    }
    
    public boolean isThirdPartySource() {
        return "THIRDPARTY".equals(ConnectionMethodCode);
    }

    /**
     * A null value is replaced by FALSE in the field itself without touching the change state.
     * After that, passing FALSE to the setter on an UNCHANGED bean compares equal and flags
     * nothing.
     */
    public Boolean getInheritChildSourceFilters() {
        if (null == InheritChildSourceFilters) {
            InheritChildSourceFilters = Boolean.FALSE;
        }
        return InheritChildSourceFilters;
    }

    /**
     * Same comparison as the Integer and Boolean setters: null to FALSE counts as a change, FALSE
     * to FALSE does not.
     */
    public void setInheritChildSourceFilters(Boolean InheritChildSourceFilters) {
        if (ReportViewSourceChangeStat != EBC_UNCHANGED)
            this.InheritChildSourceFilters = InheritChildSourceFilters;
        else {
            if ((this.InheritChildSourceFilters == null) && (InheritChildSourceFilters == null))
                return;
            if ((this.InheritChildSourceFilters != null) && (InheritChildSourceFilters != null) && (InheritChildSourceFilters.equals(this.InheritChildSourceFilters)))
                return;
            this.InheritChildSourceFilters = InheritChildSourceFilters;
            ReportViewSourceChangeStat = EBC_UPDATE;
        }
    }

    /**
     * Creates and keeps an empty list on first call, so the result is never null and callers may
     * add to it directly.
     */
    public List<ReportViewSourceParameterBean> getParameterList() {
        if (parameterList == null) {
            parameterList = new ArrayList<>();
        }
        return parameterList;
    }

    /**
     * Stores the reference as given, without copying and without change tracking. Passing null
     * makes the next getParameterList create a fresh empty list.
     */
    public void setParameterList(List<ReportViewSourceParameterBean> parameterList) {
        this.parameterList = parameterList;
    }

    public JDBCMetaData getConnectionMetaData() {
        return connectionMetaData;
    }

    /**
     * Not part of change tracking, so setting it never moves the bean to UPDATE.
     */
    public void setConnectionMetaData(JDBCMetaData connectionMetaData) {
        this.connectionMetaData = connectionMetaData;
    }

    /**
     * Uses the same three OLAP codes as isOlapSource. JNDI gets its own implementation, even
     * though isRelationalSource groups it with JDBC.
     */
    public String getConnectionPlatformClassName() {
        if ("MONDRIANOLAP".equals(ConnectionMethodCode)
                || "MSOLAP".equals(ConnectionMethodCode)
                  || "XMLAOLAP".equals(ConnectionMethodCode)) {
            return OLAPSourcePlatformImplementation.class.getCanonicalName();
        } else if ("JNDI".equals(ConnectionMethodCode)) {
            return JNDISourcePlatformImplementation.class.getCanonicalName();
        } else if ("SSRS".equals(ConnectionMethodCode)) {
            return SSRSSourcePlatformImplementation.class.getCanonicalName();
        } else if ("WEB".equals(ConnectionMethodCode)) {
            return WebSourcePlatformImplementation.class.getCanonicalName();
        } else if ("THIRDPARTY".equals(ConnectionMethodCode)) {
            // The driver text is returned as stored, so the result here is null if
            // ConnectionDriver is null.
            return this.getConnectionDriver();
        }
        // Fallback for JDBC, JDBC-LOAD, a null code and any code not matched above, all compared
        // case-sensitively.
        return JDBCSourcePlatformImplementation.class.getCanonicalName();
    }
    
}
