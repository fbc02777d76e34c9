/*
 * Reads a device's current configuration through the subclass hook getResultConfiguration, checks
 * it against the compliance policies, and stores it in the "configurations" variable when it
 * differs from the newest stored copy of the same type. execute settles the configuration type and
 * builds the environment map for the hook, then hands the read result to checkDiff. checkDiff uses
 * getConfigDifferenceWithLastSaved to decide whether to append a record, save policy violations,
 * prune old entries and fire a configurationChanged event. An exception anywhere on that path
 * becomes an unsuccessful result row plus a configurationBackupFailed event carrying the last
 * stored backup time from getLastConfigTimestamp. Both events are fired on the "administration"
 * server context.
 */
package com.renretec.linkserver.plugin.context.ccm.functions;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.context.ccm.CCMContextPlugin;
import com.renretec.linkserver.plugin.context.ccm.ConfigUtils;
import com.renretec.linkserver.plugin.context.ccm.Lres;
import com.renretec.linkserver.plugin.context.ccm.PolicyComplianceCheckAction;
import com.renretec.linkserver.plugin.context.ccm.PolicyViolations;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.map.LinkedMap;

/**
 * Is a FunctionDefinition and a FunctionImplementation at once; subclasses supply only
 * getResultConfiguration, and all storing, diffing and event logic stays here.
 */
abstract public class AbstractReadConfiguration extends FunctionDefinition implements FunctionImplementation {
    
    public static final String NAME = "readConfiguration";
    public static final String FOF_BACKUP_CONFIGURATION_WAS_CHANGED = "configurationWasChanged";
    public static final String FOF_POLICIES_VIOLATIONS = "policyViolations";
    public static final String FOF_CONFIGURATION = "configuration";
    
    public static final String DEFAULT_CONFIGURATION_TYPE = "default";
    
    /**
     * Input format: a string "configurationType" that defaults to "default"; because its selection
     * values are extendable, callers may pass type names other than the listed "default".
     */
    public static TableFormat FIFT = new TableFormat(1, 1);
    /**
     * Output format filled by execute: success flag, error text, timestamp, resolved type, changed
     * flag, a nullable table of policy violations and the configuration text shown with the html
     * editor.
     */
    public static TableFormat FOFT;
    
    static {
        FieldFormat ff = FieldFormat.create("configurationType", 'S', Lres.get().getString("configurationType"), DEFAULT_CONFIGURATION_TYPE);
        ff.addSelectionValue(DEFAULT_CONFIGURATION_TYPE, Lres.get().getString("configurationTypeDefault"));
        ff.setExtendableSelectionValues(true);
        FIFT.addField(ff);
        
        FOFT = new TableFormat(1, 1);
        FOFT.addField(CommonFieldFormat.FF_SUCCESSFUL);
        FOFT.addField(CommonFieldFormat.error("error", Lres.get().getString("backupError")));
        FOFT.addField('D', "timestamp", Lres.get().getString("timestamp"));
        FOFT.addField(FieldFormat.create("configurationType", 'S', Lres.get().getString("backupConfigurationType")).setDefault(""));
        FOFT.addField(FieldFormat.create(FOF_BACKUP_CONFIGURATION_WAS_CHANGED, 'B', Lres.get().getString("configurationWasChanged"), false));
        FieldFormat ff1 = FieldFormat.create(FOF_POLICIES_VIOLATIONS, 'T', Lres.get().getString("policiesViolations"), null, true);
        FOFT.addField(ff1);
        ff1 = FieldFormat.create(FOF_CONFIGURATION, 'S', Lres.get().getString("configuration"));
        ff1.setEditor("html");
        FOFT.addField(ff1);
    }
    
    public AbstractReadConfiguration() {
        super(NAME, FIFT, FOFT, "readConfiguration");
    }
    
    @Override
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request,
            DataTable parameters)
            throws ContextException {
        Log.CCM.debug("Starting readConfiguration()");
        // The single result record is created up front, so the success path and the failure path
        // both write into the same row.
        DataTable resultDt = new DataTable(FOFT);
        DataRecord rec = resultDt.addRecord();
        
        // ccmBackupParameters may be null or empty; the type fallback below checks for both before
        // reading from it.
        DataRecord configurationManagement = con.getVariable("ccmConfigurationManagement", caller).rec();
        DataTable backupParameters = configurationManagement.getDataTable("ccmBackupParameters");
        
        // A missing field, a null value or the literal "default" all fall back to the backup
        // parameters' configurationType, or to "" when those have none; e.g. a request for
        // "default" with ccmBackupParameters holding "running" resolves to "running".
        String configType = parameters.rec().hasField("configurationType") ? parameters.rec().getString("configurationType") : null;
        if (configType == null || DEFAULT_CONFIGURATION_TYPE.equals(configType)) {
            configType = backupParameters != null && backupParameters.getRecordCount() > 0 && backupParameters.rec().hasField("configurationType")
                    ? backupParameters.rec().getString("configurationType")
                    : "";
        }
        
        // LinkedMap keeps insertion order; "sequenceType" is the same key ExecuteExpectScript
        // reads from its evaluator environment, where "backup" selects the backup parameters and
        // readConfigurationScripts.
        Map<String, Object> environment = new LinkedMap();
        environment.put("sequenceType", "backup");
        environment.put("configurationType", configType);
        // Starts as the requested type and is replaced by the type reported inside the read
        // configuration whenever that one is non-empty.
        String resultConfigType = configType;
        Date date = null;
        DataTable configs = null;
        String errorMsg = null;
        try {
            DataTable settings = con.getVariable("ccmConfigurationManagement", caller);
            DataTable result = getResultConfiguration(con, caller, request, backupParameters, environment);
            // Taken right after a successful read, so the stored record, the changed event and the
            // result row share this one timestamp.
            date = new Date();
            // Set true before the remaining steps; if policy checking or storing throws
            // afterwards, the failure branch resets it to false.
            rec.setValue("successful", true);
            Data configData = ConfigUtils.configToData(result);
            resultConfigType = ConfigUtils.getConfigType(result);
            if (resultConfigType == null || resultConfigType.isEmpty()) {
                resultConfigType = configType;
            }
            DataTable policiesTable = con.getVariable("ccmCompliancePolicies", caller);
            // Violations are evaluated for the resolved type, not the requested one, so a device
            // reporting its own type is checked against that type's policies.
            DataTable policyViolations = PolicyComplianceCheckAction.getPolicyViolations(con, policiesTable, configData, caller, resultConfigType, getAdministrationContext());
            rec.setValue(FOF_POLICIES_VIOLATIONS, policyViolations);
            configs = checkDiff(con, rec, resultConfigType, date, settings, result, configData, policyViolations);
        } catch (Exception ex) {
            CCMContextPlugin.LOGGER.warn("Exception while backing-up", ex);
            errorMsg = ex.getMessage();
            if (errorMsg == null) {
                errorMsg = ex.toString();
            }
        }
        // When the type is still "default" (the backup parameters themselves named "default"), the
        // device's getDefaultConfigurationType function is asked for the real type; if that call
        // throws, its message is appended to the error and the type stays "default".
        if (errorMsg != null && configType != null) {
            if (configType.equals(DEFAULT_CONFIGURATION_TYPE)) {
                try {
                    DataTable defaultConfigType = con.callFunction("getDefaultConfigurationType", Server.getCallerController());
                    resultConfigType = defaultConfigType.rec().getString("configurationType");
                    if (resultConfigType == null) {
                        resultConfigType = configType;
                    }
                } catch (Exception ex) {
                    errorMsg += ", " + ex.getMessage();
                    resultConfigType = configType;
                }
            }
            rec.setValue("successful", false);
            rec.setValue("error", errorMsg);
            // configs is still null here: reading failed before checkDiff loaded it.
            configs = con.getVariable("configurations", Server.getCallerController());
            // The event reports the newest stored backup time for the type, or the epoch when
            // there is none; level 2 is passed straight to fireEvent.
            fireEventConfigurationBackupFailed(con.getPath(), 2, resultConfigType, getLastConfigTimestamp(configs, resultConfigType), errorMsg);
        }
        // Written on both paths; date stays null only when the read itself failed, otherwise the
        // read time is kept even if a later step threw.
        rec.setValue("configurationType", resultConfigType);
        rec.setValue("timestamp", date == null ? new Date() : date);
        return resultDt;
    }
    
    /**
     * Three outcomes: null means identical to the newest stored copy, so nothing is stored and the
     * full HTML is returned; "" means no earlier copy of this type, so it is stored and the full
     * HTML is returned without a changed event; a non-empty diff is stored, returned and fired as
     * configurationChanged.
     */
    private DataTable checkDiff(Context con, DataRecord rec, String resultConfigType, Date date, DataTable settings, DataTable result, Data configData,
            DataTable policyViolations) throws ContextException {
        DataTable configs = con.getVariable("configurations", Server.getCallerController());
        String diff = getConfigDifferenceWithLastSaved(con, configs, resultConfigType, configData);
        if (diff != null) {
            rec.setValue(FOF_BACKUP_CONFIGURATION_WAS_CHANGED, true);
            DataRecord newConfig = configs.addRecord();
            newConfig.setValue("timestamp", date);
            newConfig.setValue("configurationType", resultConfigType);
            // A random upper-case UUID ties the stored configuration to its saved policy
            // violations and to the changed event.
            String label = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
            newConfig.setValue("configurationLabel", label);
            newConfig.setValue("configuration", configData);
            if (policyViolations != null && policyViolations.getRecordCount() > 0) {
                PolicyViolations.savePolicyViolations(con, date, resultConfigType, label, policyViolations);
            }
            // When cleanupConfigurations reports more than zero removed entries, policy violations
            // are cleaned up against the remaining configurations.
            if (ConfigUtils.cleanupConfigurations(settings, configs) > 0) {
                PolicyViolations.cleanupPolicyViolations(con, configs);
            }
            // Written back only in this branch, after appending and pruning, so an unchanged
            // configuration causes no write.
            con.setVariable("configurations", Server.getCallerController(), configs);
            if (diff.length() != 0) {
                rec.setValue(FOF_CONFIGURATION, diff);
                fireEventConfigurationChanged(con, 2, resultConfigType, label, diff);
            } else {
                rec.setValue(FOF_CONFIGURATION, ConfigUtils.configToHTMLString(result));
            }
        } else {
            rec.setValue(FOF_CONFIGURATION, ConfigUtils.configToHTMLString(result));
            rec.setValue(FOF_BACKUP_CONFIGURATION_WAS_CHANGED, false);
        }
        return configs;
    }
    
    /**
     * Scans from the last record backwards so the newest stored copy of the type is compared; its
     * data is fetched, then compared byte for byte, giving null when equal and the ConfigUtils
     * diff otherwise; a null table or no matching record gives "".
     */
    private String getConfigDifferenceWithLastSaved(Context con, DataTable configs, String configType, Data configData) throws ContextException {
        if (configs != null) {
            for (int i = configs.getRecordCount() - 1; i >= 0; i--) {
                DataRecord rec = configs.getRecord(i);
                if (rec.getString("configurationType").equals(configType)) {
                    Data oldConfigData = rec.getData("configuration");
                    oldConfigData.fetchData(con.getContextManager(), Server.getCallerController());
                    if (Arrays.equals(oldConfigData.getData(), configData.getData())) {
                        return null;
                    }
                    return ConfigUtils.getConfigsDiff(oldConfigData, configData, true);
                }
            }
        }
        return "";
    }
    
    /**
     * Hook that obtains the raw configuration; it receives the environment with "sequenceType" and
     * "configurationType", and any exception it throws turns into a failed backup in execute.
     */
    abstract public DataTable getResultConfiguration(Context con, CallerController caller, RequestController request, DataTable backupParameters,
            Map<String, Object> environment) throws ContextException;
    
    /**
     * Resolved anew on each call with the server caller; each event method looks it up twice, once
     * for the event format and once to fire.
     */
    private ServerContext getAdministrationContext() {
        return (ServerContext) Server.getContextManager().get("administration", Server.getCallerController());
    }

    private void fireEventConfigurationChanged(Context con, int level, String configurationType, String label, String diff) {
        DataTable dt = new DataTable(getAdministrationContext().getEventDefinition("configurationChanged").getFormat());
        DataRecord rec = dt.addRecord();
        rec.setValue("device", con.getPath());
        rec.setValue("configurationType", configurationType);
        rec.setValue("configurationLabel", label);
        rec.setValue("diff", diff);
        getAdministrationContext().fireEvent("configurationChanged", level, Server.getCallerController(), dt);
    }
    
    private void fireEventConfigurationBackupFailed(String devicePath, int level, String configurationType, Date lastBackupTimestamp, String error) {
        DataTable dt = new DataTable(getAdministrationContext().getEventDefinition("configurationBackupFailed").getFormat());
        DataRecord rec = dt.addRecord();
        rec.setValue("device", devicePath);
        rec.setValue("configurationType", configurationType);
        rec.setValue("configurationLastBackupTimestamp", lastBackupTimestamp);
        rec.setValue("error", error);
        getAdministrationContext().fireEvent("configurationBackupFailed", level, Server.getCallerController(), dt);
    }
    
    /**
     * Returns the timestamp of the newest stored record of the type, or new Date(0) when configs
     * is null or holds no such record.
     */
    private Date getLastConfigTimestamp(DataTable configs, String configType) {
        if (configs != null) {
            for (int i = configs.getRecordCount() - 1; i >= 0; i--) {
                DataRecord rec = configs.getRecord(i);
                if (rec.getString("configurationType").equals(configType)) {
                    return rec.getDate("timestamp");
                }
            }
        }
        return new Date(0);
    }
}
