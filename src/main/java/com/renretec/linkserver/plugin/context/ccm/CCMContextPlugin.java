/*
 * Adds configuration-and-change-management features to server contexts: device configuration
 * backup, restore, compare, compliance checks and scripted sequences. Static initializers run in
 * textual order, so each table format is filled before the event definitions and builders that use
 * it. They build the event, input and variable formats and register four repository resource
 * builders. install gives each device context its variables and transfer functions, then adds or
 * removes the per-device actions according to the ccmEnabled flag, re-checking on every "updated"
 * event. install also adds three event definitions to the administration context. globalInit
 * builds the global context whose stored sequences and createDataTableByScriptName function feed
 * the device variable's bindings.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ActionInputHelper;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.context.AdministrationContext;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.context.alerts.Alert;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.linkserver.plugin.context.alerts.AlertManager;
import com.renretec.linkserver.plugin.context.alerts.EventTrigger;
import com.renretec.linkserver.plugin.context.ccm.functions.BackupImplementation;
import com.renretec.linkserver.plugin.context.ccm.functions.ClearAllBaselinesImplementation;
import com.renretec.linkserver.plugin.context.ccm.functions.CreateDataTableByScriptNameImplementation;
import com.renretec.linkserver.plugin.context.ccm.functions.ExecuteExpectScript;
import com.renretec.linkserver.plugin.context.ccm.functions.FtpDownload;
import com.renretec.linkserver.plugin.context.ccm.functions.FtpUpload;
import com.renretec.linkserver.plugin.context.ccm.functions.ManagementImplementation;
import com.renretec.linkserver.plugin.context.ccm.functions.ReadConfiguration;
import com.renretec.linkserver.plugin.context.ccm.functions.RunConfigurationScriptImplementation;
import com.renretec.linkserver.plugin.context.ccm.functions.ScpDownload;
import com.renretec.linkserver.plugin.context.ccm.functions.ScpUpload;
import com.renretec.linkserver.plugin.context.ccm.functions.TftpDownload;
import com.renretec.linkserver.plugin.context.ccm.functions.TftpUpload;
import com.renretec.linkserver.plugin.context.ccm.functions.WriteConfiguration;
import com.renretec.linkserver.plugin.context.filters.EventFilterContext;
import com.renretec.linkserver.plugin.context.filters.EventFilterManager;
import com.renretec.linkserver.plugin.context.filters.FilterParameterizer;
import com.renretec.linkserver.plugin.context.jobs.JobContext;
import com.renretec.linkserver.plugin.context.jobs.JobManager;
import com.renretec.linkserver.plugin.context.jobs.ScheduledJob;
import com.renretec.linkserver.plugin.context.models.rules.Rule;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One plugin instance serves every installed context, so the listeners map is its only per-context
 * state and is shared by install and deinstall.
 */
public class CCMContextPlugin extends AbstractContextPlugin
{
    /**
     * The "plugins.com_renretec_linkserver_plugin_context_ccm:" prefix used in the binding
     * expressions below is this ID with dots written as underscores. getGlobalConfigContext
     * resolves the plugin's global context from this ID.
     */
    public static final String ID = "com.renretec.linkserver.plugin.context.ccm";
    
    public static final String LOG = "ag.ccm";
    /**
     * Static logger shared by the plugin's classes under the LOG name.
     */
    public static final Logger LOGGER = Logger.getLogger(LOG);
    
    // Common variables, functions and actions for any device context    
    public static final String V_CONFIGURATIONS = "configurations";    

    /**
     * The function and the action share one name. The action added in addActions calls this
     * function, and so does the scheduled backup job.
     */
    public static final String F_BACKUP_CONFIGURATION = "backupConfiguration";
    public static final String A_BACKUP_CONFIGURATION = "backupConfiguration";
    
    public static final String F_RESTORE_CONFIGURATION = "restoreConfiguration";
    /**
     * Backed by RestoreConfigurationAction in addActions, and removed by name in removeActions and
     * deinstall.
     */
    public static final String A_RESTORE_CONFIGURATION = "restoreConfiguration";

    /**
     * Backed by CompareConfigurationsAction; it has no function of its own.
     */
    public static final String A_COMPARE_CONFIGURATIONS = "compareConfigurations";

    /**
     * Backed by PolicyComplianceCheckAction; it has no function of its own.
     */
    public static final String A_POLICY_COMPLIANCE_CHECK = "policyComplianceCheck";

    /**
     * Function and action pair whose input format is built per device context in addActions.
     */
    public static final String F_RUN_CONFIGURATION_SCRIPT = "runConfigurationScript";
    public static final String A_RUN_CONFIGURATION_SCRIPT = "runConfigurationScript";

    /**
     * The function returns VFT_CONFIGURATIONS data. The action of the same name is an
     * EditPropertiesAction limited to manager permissions.
     */
    public static final String F_MANAGE_CONFIGURATIONS = "manageConfigurations";
    public static final String A_MANAGE_CONFIGURATIONS = "manageConfigurations";

    /**
     * Global function and action added in globalInit, run only after the user confirms.
     */
    public static final String F_BASELINE_WHOLE_NETWORK = "baselineWholeNetwork";
    public static final String A_BASELINE_WHOLE_NETWORK = "baselineWholeNetwork";

    /**
     * Global counterpart of the baseline function, also confirmation-gated and added in
     * globalInit.
     */
    public static final String F_CLEAR_ALL_BASELINES = "clearAllBaselines";
    public static final String A_CLEAR_ALL_BASELINES = "clearAllBaselines";
    
    /**
     * Has no action; the device variable's bindings call it by name through the plugin prefix.
     */
    public static final String F_CREATE_DATA_TABLE_BY_SCRIPT_NAME = "createDataTableByScriptName";
    
    /**
     * Field name reused in the event formats, the backup input format and VFT_CONFIGURATIONS, so
     * renaming it changes all of them together.
     */
    public static final String CONFIGURATION_TYPE = "configurationType";
    /**
     * The one selection value offered in FIFT_BACKUP_CONFIGURATION_DEFAULT.
     */
    public static final String CONFIGURATION_TYPE_DEFAULT = "default";

    public static final String CONFIGURATION_TIMESTAMP = "timestamp";
    public static final String CONFIGURATION_LABEL = "configurationLabel";
    
    /**
     * Same string as ALERT_CONFIGURATION_CHANGED; the filter rule and the alert trigger both match
     * events by this name.
     */
    public static final String E_CONFIGURATION_CHANGED = "configurationChanged";
    public static final String EF_CONFIGURATION_DEVICE = "device";
    public static final String EF_CONFIGURATION_CHANGED_DIFF = "diff";

    /**
     * Filled by the static block that follows and then wrapped into ED_CONFIGURATION_CHANGED.
     */
    private static final TableFormat EFT_CONFIGURATION_CHANGED = new TableFormat(1, 1);

    /**
     * Not final: install sets its level each time an administration context is installed, so every
     * such context shares the same definition object.
     */
    private static EventDefinition ED_CONFIGURATION_CHANGED;

    static
    {
        // Every event format starts with the device field followed by the configuration type, and
        // the default type is an empty string.
        EFT_CONFIGURATION_CHANGED.addField(FieldFormat.create(EF_CONFIGURATION_DEVICE, 'S', Cres.get().getString("device")));
        EFT_CONFIGURATION_CHANGED.addField(FieldFormat.create(CONFIGURATION_TYPE, 'S', Lres.get().getString(CONFIGURATION_TYPE)).setDefault(""));
        EFT_CONFIGURATION_CHANGED.addField(FieldFormat.create(CONFIGURATION_LABEL, 'S', Lres.get().getString(CONFIGURATION_LABEL)));

        // The diff field gets the "html" editor, so the difference between configurations is shown
        // as formatted text.
        FieldFormat diffField = FieldFormat.create(EF_CONFIGURATION_CHANGED_DIFF, 'S', Lres.get().getString("previousConfigurationDifference"));
        diffField.setEditor("html");
        EFT_CONFIGURATION_CHANGED.addField(diffField);

        // Built only after all four fields are added, because this static block runs in textual
        // order.
        ED_CONFIGURATION_CHANGED = new EventDefinition(E_CONFIGURATION_CHANGED, EFT_CONFIGURATION_CHANGED, Lres.get().getString("configurationChanged"), "default");
    }
    
    public static final String E_CONFIGURATION_BACKUP_FAILED = "configurationBackupFailed";
    public static final String EF_CONFIGURATION_LAST_BACKUP_TIMESTAMP = "configurationLastBackupTimestamp";

    /**
     * A final field that is assigned once in the static block below, not at its declaration.
     */
    private static final TableFormat EFT_CONFIGURATION_BACKUP_FAILED;

    static
    {
        EFT_CONFIGURATION_BACKUP_FAILED = new TableFormat(1, 1);
        EFT_CONFIGURATION_BACKUP_FAILED.addField(FieldFormat.create(EF_CONFIGURATION_DEVICE, 'S', Cres.get().getString("device")));
        EFT_CONFIGURATION_BACKUP_FAILED.addField(FieldFormat.create(CONFIGURATION_TYPE, 'S', Lres.get().getString(CONFIGURATION_TYPE)).setDefault(""));
        EFT_CONFIGURATION_BACKUP_FAILED.addField(FieldFormat.create(EF_CONFIGURATION_LAST_BACKUP_TIMESTAMP, 'D', Lres.get().getString(EF_CONFIGURATION_LAST_BACKUP_TIMESTAMP)));
        // The error field comes from CommonFieldFormat.error instead of a plain FieldFormat.create
        // call.
        EFT_CONFIGURATION_BACKUP_FAILED.addField(CommonFieldFormat.error("error", Lres.get().getString("backupError")));
    }

    /**
     * Its initializer runs after the preceding static block in textual order, so
     * EFT_CONFIGURATION_BACKUP_FAILED already holds its four fields here.
     */
    private static EventDefinition ED_CONFIGURATION_BACKUP_FAILED = new EventDefinition(E_CONFIGURATION_BACKUP_FAILED, EFT_CONFIGURATION_BACKUP_FAILED, Lres.get().getString("configurationBackupFailed"), "default");

    public static final String E_POLICY_VIOLATION = "policyViolation";
    public static final String EF_VIOLATIONS = "violations";

    private static final TableFormat EFT_POLICY_VIOLATION;
    static
    {
        EFT_POLICY_VIOLATION = new TableFormat(1, 1);
        EFT_POLICY_VIOLATION.addField(FieldFormat.create(EF_CONFIGURATION_DEVICE, 'S', Cres.get().getString("device")));
        EFT_POLICY_VIOLATION.addField(FieldFormat.create(CONFIGURATION_TYPE, 'S', Lres.get().getString(CONFIGURATION_TYPE)).setDefault(""));
        // The violations field is a nested table; the null and true arguments go to
        // FieldFormat.create as given.
        EFT_POLICY_VIOLATION.addField(FieldFormat.create(EF_VIOLATIONS, 'T', Lres.get().getString("policyViolations"), null, true));
    }

    /**
     * Its level is set to 0 in install, unlike the other two events, which get 2.
     */
    private static EventDefinition ED_POLICY_VIOLATION = new EventDefinition(E_POLICY_VIOLATION, EFT_POLICY_VIOLATION, Lres.get().getString("policyViolations"), "default");

    // Event filter properties
    public static final String CONFIGURATION_CHANGES_FILTER_NAME = "configurationChanges";

    // Properties common for all alerts    
    public static final String ALERT_CONFIGURATION_CHANGED = "configurationChanged";
    /**
     * Name of the backup-failure alert resource; its trigger matches
     * E_CONFIGURATION_BACKUP_FAILED, which has the same string.
     */
    public static final String ALERT_CONFIGURATION_BACKUP_FAILED = "configurationBackupFailed";

    // Properties common for all jobs
    public static final String JOB_BACKUP_CONFIGURATION = "backupConfiguration";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, which fits in an int before widening to long.
     * It is passed as the job trigger's period.
     */
    public static final long BACKUP_CONFIGURATION_PERIOD = 24 * 60 * 60 * 1000;//Default period 24hours

    /**
     * Registers four resource builders with the RepositoryManager when the class loads: one event
     * filter, two alerts and one scheduled job. Each build(username) call creates that resource
     * for the given user.
     */
    static
    {
        RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.eventFiltersContextPath("%"), CONFIGURATION_CHANGES_FILTER_NAME, Cres.get().getString("efEventFilter"),
                Cres.get().getString("rcNM"), Lres.get().getString(CONFIGURATION_CHANGES_FILTER_NAME), true)
        {
            // Creates the filter first, because the rule, the visible fields and the
            // parameterization all need the returned EventFilterContext.
            public void build(String username) throws ContextException
            {
                EventFilterManager eventFilterManager = EventFilterManager.get();

                EventFilter filter = new EventFilter(getName(), getDescription());
                EventFilterContext fc = eventFilterManager.create(username, filter);

                // The rule matches E_CONFIGURATION_CHANGED events from "administration", which is
                // the context install gives that event definition.
                EventFilterRule rule = new EventFilterRule(Lres.get().getString(E_CONFIGURATION_CHANGED), "administration",
                        E_CONFIGURATION_CHANGED);
                rule.setLevel(0);
                eventFilterManager.addRule(fc, rule);

                // Turns off the context, event, data, level and acknowledgement columns, so only
                // the additional fields set below are shown.
                PrimaryVisibleFields pf = new PrimaryVisibleFields();
                pf.setContext(false);
                pf.setEvent(false);
                pf.setData(false);
                pf.setLevel(false);
                pf.setAcknowledgements(false);
                eventFilterManager.setPrimaryVisibleFields(fc, pf);

                // LinkedHashMap keeps insertion order, so the fields reach
                // setAdditionalVisibleFields as device, type, label, diff.
                Map<String, Boolean> fields = new LinkedHashMap<>();

                fields.put(EF_CONFIGURATION_DEVICE, true);
                fields.put(CONFIGURATION_TYPE, true);
                fields.put(CONFIGURATION_LABEL, true);
                fields.put(EF_CONFIGURATION_CHANGED_DIFF, true);

                eventFilterManager.setAdditionalVisibleFields(fc, fields);

                // Set owner-based masks for parameterizable values
                FilterParameterizer.parameterize(fc, Server.getCallerController());
            }
        });

        // The literal "configurationChanged" here equals ALERT_CONFIGURATION_CHANGED.
        RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.alertsContextPath("%"), "configurationChanged", 
                Cres.get().getString("alert"), Cres.get().getString("rcNM"), Lres.get().getString("configurationChanged"), true)
        {
            public void build(String username) throws ContextException
            {
                AlertManager alertManager = AlertManager.get();

                Alert alert = new Alert(getName(), getDescription());
                AlertContext ac = alertManager.create(username, alert);

                // The trigger fires on E_CONFIGURATION_CHANGED from "administration", at level 2,
                // the same level install sets on that event definition.
                EventTrigger trigger = new EventTrigger();
                trigger.setMask("administration");
                trigger.setEvent(E_CONFIGURATION_CHANGED);
                trigger.setLevel(2);

                alertManager.addEventTrigger(ac, trigger);
                // The alert's notifyOwner field is set to false, using the caller controller.
                ac.setVariableField("notifications", "notifyOwner", false, Server.getCallerController());
            }
        });
        // Mirrors the configuration-changed alert, but its trigger is the backup-failure event.
        RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.alertsContextPath("%"), ALERT_CONFIGURATION_BACKUP_FAILED,
                Cres.get().getString("alert"), Cres.get().getString("rcNM"), Lres.get().getString(ALERT_CONFIGURATION_BACKUP_FAILED), true) {
            public void build(String username) throws ContextException {
                AlertManager alertManager = AlertManager.get();

                Alert alert = new Alert(getName(), getDescription());
                AlertContext ac = alertManager.create(username, alert);

                EventTrigger trigger = new EventTrigger();
                trigger.setMask("administration");
                trigger.setEvent(E_CONFIGURATION_BACKUP_FAILED);
                trigger.setLevel(2);

                alertManager.addEventTrigger(ac, trigger);
                ac.setVariableField("notifications", "notifyOwner", false, Server.getCallerController());
            }
        });

        RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.jobsContextPath("%"), JOB_BACKUP_CONFIGURATION,
                Lsres.get().getString("schedScheduledJob"), Cres.get().getString("rcNM"),
                Lres.get().getString(JOB_BACKUP_CONFIGURATION), true) {
            public void build(String username) throws ContextException {
                JobManager jobManager = JobManager.get();

                // The mask is built from the "users", "*", "devices", "*" parts, so the job
                // targets every context matching it.
                String mask = ContextUtils.createName("users", "*", "devices", "*");

                // Builds the job's input from F_BACKUP_CONFIGURATION's input for that mask before
                // the job is created, because ScheduledJob takes the input in its constructor.
                DataTable input = ActionInputHelper.getActionInput(mask,
                        F_BACKUP_CONFIGURATION, false, null, Server.getCallerController());

                ScheduledJob job = new ScheduledJob(getName(), getDescription(), mask, F_BACKUP_CONFIGURATION, input);
                JobContext jc = jobManager.create(username, job);

                // The trigger repeats every BACKUP_CONFIGURATION_PERIOD milliseconds (one day);
                // the null and 0 arguments are passed as given.
                jobManager.addSimpleTrigger(jc, null, null, 0, BACKUP_CONFIGURATION_PERIOD);
            }
        });
    }

    // Properties for function executeExpectScript input parameters
    public static final String SCRIPT_NAME = "scriptName";

    public static final String PROTOCOL = "protocol";
    public static final String TIMEOUT = "timeout";
        
    /**
     * Public and non-final, filled once by the static block that follows.
     */
    public static TableFormat FIFT_EXECUTE_EXPECT_SCRIPT;
    static {
        FIFT_EXECUTE_EXPECT_SCRIPT = new TableFormat(1, 1);
        FIFT_EXECUTE_EXPECT_SCRIPT.addField(FieldFormat.create(SCRIPT_NAME, 'S', Lres.get().getString(SCRIPT_NAME)));
        FIFT_EXECUTE_EXPECT_SCRIPT.addField(FieldFormat.create(PROTOCOL, 'S', Lres.get().getString(PROTOCOL)));
        FIFT_EXECUTE_EXPECT_SCRIPT.addField(FieldFormat.create(TIMEOUT, 'L', Cres.get().getString(TIMEOUT)));
    }
    
    /**
     * Event name the per-device listener is registered under. deinstall uses the same name to
     * remove that listener.
     */
    private static final String ACTION_LISTENER_NAME = "updated";

    public static TableFormat FIFT_BACKUP_CONFIGURATION_DEFAULT;
    static {
        FIFT_BACKUP_CONFIGURATION_DEFAULT = new TableFormat(1, 1);
        // Builds the type field, adds CONFIGURATION_TYPE_DEFAULT as a labelled selection value,
        // and marks the selection list extendable. setDefault("") is called last of these.
        FieldFormat typeField = FieldFormat.create(CONFIGURATION_TYPE, 'S', Lres.get().getString(CONFIGURATION_TYPE), CONFIGURATION_TYPE_DEFAULT);
        typeField.addSelectionValue(CONFIGURATION_TYPE_DEFAULT, Lres.get().getString("configurationTypeDefault"));
        typeField.setExtendableSelectionValues(true);
        typeField.setDefault("");
        FIFT_BACKUP_CONFIGURATION_DEFAULT.addField(typeField);
    }

    public static final String F_GET_BACKUP_CONFIGURATION_TYPES = "getBackupConfigurationTypes";
    
    public static final String F_GET_DEFAULT_CONFIGURATION_TYPE = "getDefaultConfigurationType";
    
    /**
     * Boolean field on each stored configuration; the global baseline and clear-baselines
     * functions are named for it.
     */
    public static final String VF_BASELINE = "baseline";
    
    /**
     * No-argument TableFormat, unlike the one-record event formats. It is both the
     * V_CONFIGURATIONS variable format and the output format of F_MANAGE_CONFIGURATIONS.
     */
    public static TableFormat VFT_CONFIGURATIONS;
    static {
        VFT_CONFIGURATIONS = new TableFormat();

        // Timestamp and type are read-only, so only the label, the configuration text and the
        // baseline flag can be edited.
        FieldFormat fieldFormat = FieldFormat.create(CONFIGURATION_TIMESTAMP, 'D', Lres.get().getString(CONFIGURATION_TIMESTAMP));
        fieldFormat.setReadonly(true);
        VFT_CONFIGURATIONS.addField(fieldFormat);

        fieldFormat = FieldFormat.create(CONFIGURATION_TYPE, 'S', Lres.get().getString(CONFIGURATION_TYPE));
        fieldFormat.setReadonly(true);
        fieldFormat.setDefault("");
        VFT_CONFIGURATIONS.addField(fieldFormat);

        fieldFormat = FieldFormat.create(CONFIGURATION_LABEL, 'S', Lres.get().getString(CONFIGURATION_LABEL));
        VFT_CONFIGURATIONS.addField(fieldFormat);

        // The configuration body uses the "dtext" editor.
        fieldFormat = FieldFormat.create("configuration", 'A', Lres.get().getString("configuration"));
        fieldFormat.setEditor("dtext");
        VFT_CONFIGURATIONS.addField(fieldFormat);

        fieldFormat = FieldFormat.create(VF_BASELINE, 'B', Lres.get().getString(VF_BASELINE), false);
        VFT_CONFIGURATIONS.addField(fieldFormat);
    }
    
    public static final String RESTORE = "restore";

    /**
     * Global variable created in globalInit. The bindings in VFT_CCM_CONFIGURATION_MANAGEMENT read
     * its name column to build the sequence choices.
     */
    public static final String V_CCM_CONFIGURATIONS = "ccmConfiguration";
    
    /**
     * VF_NAME is both the selection key and the label in the sequence-choice binding, so names
     * should be unique within the global table.
     */
    public static final String VF_NAME = "name";
    public static final String VF_BACKUP = "backup";
    public static final String VF_BACKUP_PARAMETERS_FORMAT = "backupParametersFormat";
    public static final String VF_RESTORE = "restore";
    public static final String VF_RESTORE_PARAMETERS_FORMAT = "restoreParametersFormat";
    
    /**
     * Each global sequence row holds a name, backup and restore rule tables (empty Rule.FORMAT
     * tables by default), and two parameter-format tables (empty DataTableBuilding.TABLE_FORMAT
     * tables by default).
     */
    public static final TableFormat VFT_CCM_CONFIGURATIONS;
    static {
        VFT_CCM_CONFIGURATIONS = new TableFormat();

        VFT_CCM_CONFIGURATIONS.addField(FieldFormat.create(VF_NAME, 'S', Cres.get().getString(VF_NAME)));
        VFT_CCM_CONFIGURATIONS.addField(FieldFormat.create(VF_BACKUP, 'T', Lres.get().getString("backupSequence")).setDefault(new DataTable(Rule.FORMAT)));
        // createDataTableByScriptName is called with "backupParametersFormat" or
        // "restoreParametersFormat", which are these field names.
        VFT_CCM_CONFIGURATIONS.addField(FieldFormat.create(VF_BACKUP_PARAMETERS_FORMAT, 'T', Lres.get().getString(VF_BACKUP_PARAMETERS_FORMAT)).setDefault(new DataTable(DataTableBuilding.TABLE_FORMAT, true)));
        VFT_CCM_CONFIGURATIONS.addField(FieldFormat.create(VF_RESTORE, 'T', Lres.get().getString("restoreSequence")).setDefault(new DataTable(Rule.FORMAT)));
        VFT_CCM_CONFIGURATIONS.addField(FieldFormat.create(VF_RESTORE_PARAMETERS_FORMAT, 'T', Lres.get().getString(VF_RESTORE_PARAMETERS_FORMAT)).setDefault(new DataTable(DataTableBuilding.TABLE_FORMAT, true)));
    }

    /**
     * Field of the per-device management variable that caps how many configurations are kept.
     */
    public static final String VF_CCM_MAX_CONFIGURATIONS_NUMBER = "ccmMaxConfigurationsNumber";

    /**
     * Per-device "ccmConfigurationManagement" variable format. checkEnabled reads its ccmEnabled
     * field, and its bindings tie the sequence fields to the global table.
     */
    public static final TableFormat VFT_CCM_CONFIGURATION_MANAGEMENT;
    static {
        VFT_CCM_CONFIGURATION_MANAGEMENT = new TableFormat(1, 1);

        // ccmEnabled is the flag checkEnabled reads to decide whether the per-device actions
        // exist.
        FieldFormat v = FieldFormat.create("ccmEnabled", 'B', Cres.get().getString("enabled"), false);
        VFT_CCM_CONFIGURATION_MANAGEMENT.addField(v);
        
        // The default backup expression calls readConfiguration with the record's
        // configurationType; ReadConfiguration is among the functions install adds.
        v = FieldFormat.create("ccmExpressionBackup", 'S', Lres.get().getString("backupExpression"), "{readConfiguration({configurationType})}");
        v.setEditor("expression");
        VFT_CCM_CONFIGURATION_MANAGEMENT.addField(v);

        // The default restore expression calls writeConfiguration with sequence type,
        // configuration type, configuration and restore parameters taken from env.
        String defaultValue = "{writeConfiguration({env/sequenceType}, {env/configurationType}, {env/configuration}, {env/restoreParameters})}";
        v = FieldFormat.create("ccmExpressionRestore", 'S', Lres.get().getString("restoreExpression"), defaultValue);
        v.setEditor("expression");
        VFT_CCM_CONFIGURATION_MANAGEMENT.addField(v);

        v = FieldFormat.create(VF_CCM_MAX_CONFIGURATIONS_NUMBER, 'I', Lres.get().getString("maxConfigurationsNumber"), 8);
        // The lower limit of 0 rejects negative maximums; the upper limit is Integer.MAX_VALUE.
        v.addValidator(new LimitsValidator(0, Integer.MAX_VALUE));
        VFT_CCM_CONFIGURATION_MANAGEMENT.addField(v);
        
        // The sequence fields hold chosen names, and the parameter fields hold tables. Both are
        // filled by the bindings below rather than by fixed formats.
        VFT_CCM_CONFIGURATION_MANAGEMENT.addField(FieldFormat.create("ccmBackupSequence", 'S', Lres.get().getString("backupSequence")));
        VFT_CCM_CONFIGURATION_MANAGEMENT.addField(FieldFormat.create("ccmBackupParameters", 'T', Lres.get().getString("backupParameters")));
        VFT_CCM_CONFIGURATION_MANAGEMENT.addField(FieldFormat.create("ccmRestoreSequence", 'S', Lres.get().getString("restoreSequence")));
        VFT_CCM_CONFIGURATION_MANAGEMENT.addField(FieldFormat.create("ccmRestoreParameters", 'T', Lres.get().getString("restoreParameters")));

        // The "#choices" suffix binds the choice list of ccmBackupSequence rather than its value.
        // values holds the plugin prefix for references into the global context.
        String target = "ccmBackupSequence" + "#choices";
        String values = "plugins.com_renretec_linkserver_plugin_context_ccm:";
        // This expands to
        // hasField({plugins.com_renretec_linkserver_plugin_context_ccm:ccmConfiguration},"name") ?
        // {utilities:selectionValues("{plugins.com_renretec_linkserver_plugin_context_ccm:ccmConfiguration}",
        // "{name}","{name}")} : null. The choices are the sequence names stored globally, and they
        // are null while that table has no name field.
        String expression =
                "hasField({" + values + V_CCM_CONFIGURATIONS + "},\"" + VF_NAME + "\") ? " +
                "{" + "utilities" + ":" + "selectionValues" + "(\"{" + values + V_CCM_CONFIGURATIONS + "}\", \"{" + VF_NAME + "}\",\"{" + VF_NAME + "}\")} " +
                ": null";
        // The same expression string is reused for the restore sequence's choices, so the backup
        // and restore lists come from one global table.
        VFT_CCM_CONFIGURATION_MANAGEMENT.addBinding(target, expression);
        
        target = "ccmRestoreSequence" + "#choices";
        VFT_CCM_CONFIGURATION_MANAGEMENT.addBinding(target, expression);  
        
        target = "ccmBackupParameters";
        // This expands to
        // {plugins.com_renretec_linkserver_plugin_context_ccm:createDataTableByScriptName({ccmBackupSequence},"backupParametersFormat",{ccmBackupParameters})}.
        // The parameters table is rebuilt from the chosen sequence's format, and the current value
        // is passed in as the third argument.
        expression = "{" + values + F_CREATE_DATA_TABLE_BY_SCRIPT_NAME +
                "({" + "ccmBackupSequence" + "},\"" + VF_BACKUP_PARAMETERS_FORMAT + "\",{" + "ccmBackupParameters" + "})}";
        VFT_CCM_CONFIGURATION_MANAGEMENT.addBinding(target, expression);
        
        // Mirrors the backup parameters binding, using ccmRestoreSequence and the restore
        // parameters format name.
        target = "ccmRestoreParameters";
        expression = "{" + values + F_CREATE_DATA_TABLE_BY_SCRIPT_NAME +
                "({" + "ccmRestoreSequence" + "},\"" + VF_RESTORE_PARAMETERS_FORMAT + "\",{" + "ccmRestoreParameters" + "})}";
        VFT_CCM_CONFIGURATION_MANAGEMENT.addBinding(target, expression);
    }

    public static final String V_CCM_COMPLIANCE_POLICIES = "ccmCompliancePolicies";
    public static final String VF_CCM_COMPLIANCE_POLICY = "ccmCompliancePolicy";

    public static final TableFormat VFT_CCM_COMPLIANCE_POLICIES;
    static {
        VFT_CCM_COMPLIANCE_POLICIES = new TableFormat();

        // Each policy row is a context mask, edited with the "contextmask" editor.
        FieldFormat policyField = FieldFormat.create(VF_CCM_COMPLIANCE_POLICY, 'S', Lres.get().getString(VF_CCM_COMPLIANCE_POLICY));
        policyField.setEditor("contextmask");
        VFT_CCM_COMPLIANCE_POLICIES.addField(policyField);
    }

    /**
     * Holds the listener install registered for each device context, so deinstall can remove that
     * same instance and drop the map entry.
     */
    private final Map<ServerContext, DefaultContextEventListener> listeners = new HashMap<>();

    public CCMContextPlugin()
    {
        // Passes the localized plugin description to AbstractContextPlugin.
        super(Lres.get().getString("configurationAndChangeManagement"));       
    }

    @Override
    public void install(ContextManager cm) throws ContextException, PluginException
    {
        // Adds nothing beyond the superclass install.
        super.install(cm);
    }
    
    /**
     * Device contexts get variables, functions, listener-driven actions and the listener itself.
     * Administration contexts get the three event definitions, and any other context is left
     * unchanged.
     */
    public void install(ServerContext context) throws ContextException, PluginException
    {
        if (context instanceof DeviceContext)
        {
            // One group under "access" gathers the management and compliance-policy variables.
            String ccmGroup = ContextUtils.createGroup("access", Lres.get().getString("configurationsAndCompliance"));

            addVariables(context, ccmGroup);
            
            // These eight functions stay on the device whatever ccmEnabled says. deinstall removes
            // them by literal names, so those names have to match the names these definitions use.
            context.addFunctionDefinition(new ReadConfiguration());
            context.addFunctionDefinition(new WriteConfiguration());
            
            context.addFunctionDefinition(new ExecuteExpectScript());

            context.addFunctionDefinition(new FtpDownload());
            context.addFunctionDefinition(new FtpUpload());

            context.addFunctionDefinition(new TftpDownload());
            context.addFunctionDefinition(new TftpUpload());

            context.addFunctionDefinition(new ScpDownload());
            context.addFunctionDefinition(new ScpUpload());

            // Runs after addVariables, so the ccmConfigurationManagement variable exists to be
            // read and the initial action set matches the stored flag.
            checkEnabled(context);
            
            if (context instanceof DeviceContext)
            {
                // On each "updated" event the listener re-runs checkEnabled, so toggling
                // ccmEnabled adds or removes the actions without reinstalling.
                DefaultContextEventListener listener = new DefaultContextEventListener(Server.getCallerController())
                {
                    public void handle(Event event) throws EventHandlingException
                    {
                        checkEnabled(context);
                    }
                };
                // Registered under ACTION_LISTENER_NAME and kept in listeners, so deinstall can
                // pass the exact instance to removeEventListener.
                context.addEventListener(ACTION_LISTENER_NAME, listener);
                listeners.put(context, listener);
            }
        }
        else if (context instanceof AdministrationContext)
        {
            // These definitions are static and shared, so setting their levels here affects every
            // administration context that receives them.
            ED_CONFIGURATION_CHANGED.setLevel(2);
            context.addEventDefinition(ED_CONFIGURATION_CHANGED);

            ED_CONFIGURATION_BACKUP_FAILED.setLevel(2);
            context.addEventDefinition(ED_CONFIGURATION_BACKUP_FAILED);

            ED_POLICY_VIOLATION.setLevel(0);
            context.addEventDefinition(ED_POLICY_VIOLATION);
        }
    }
    
    /**
     * Reads ccmEnabled from the first record of ccmConfigurationManagement. If the flag is false,
     * the action set is removed. If it is true and the backup action is missing, the set is added.
     * A ContextException during the read leaves the actions as they were.
     */
    private void checkEnabled(ServerContext context)
    {
        if (context instanceof DeviceContext)
        {
            try
            {
                Boolean enabled = context.getVariable("ccmConfigurationManagement", Server.getCallerController()).rec().getBoolean("ccmEnabled");
                if (!enabled)
                {
                    removeActions(context);
                }
                else
                {
                    // The backup action stands for the whole set addActions creates, so repeated
                    // "updated" events while enabled do not add duplicates.
                    ActionDefinition ba = context.getActionDefinition(A_BACKUP_CONFIGURATION, Server.getCallerController());
                    if (ba == null) {
                        addActions(context);
                    }
                }
            }
            catch (ContextException ex)
            {
            }
        }
    }

    /**
     * Each function is added before the action that calls it, so the CallFunctionAction refers to
     * a function already on the context.
     */
    private void addActions(ServerContext context)
    {
        FunctionDefinition fd = new FunctionDefinition(F_BACKUP_CONFIGURATION, BackupImplementation.FIFT, BackupImplementation.FOFT, Lres.get().getString(A_BACKUP_CONFIGURATION));
        fd.setImplementation(new BackupImplementation());
        context.addFunctionDefinition(fd);
        // The action shows a parameter dialog before the call and shows the result outside a
        // dockable frame.
        CallFunctionAction action = new CallFunctionAction(A_BACKUP_CONFIGURATION, Lres.get().getString(A_BACKUP_CONFIGURATION),
                context, F_BACKUP_CONFIGURATION);
        action.setGroup(Lres.get().getString("configurationManagementGroup"));
        action.setShowParamsDialog(true);
        action.setShowResult(true);
        action.setShowResultInDockableFrame(false);
        context.addActionDefinition(action);

        // Restore, compare and compliance-check actions are server actions backed by classes, with
        // no function of their own.
        ServerActionDefinition sad = new ServerActionDefinition(A_RESTORE_CONFIGURATION, Lres.get().getString(A_RESTORE_CONFIGURATION), RestoreConfigurationAction.class);
        sad.setGroup(Lres.get().getString("configurationManagementGroup"));
        context.addActionDefinition(sad);

        sad = new ServerActionDefinition(A_COMPARE_CONFIGURATIONS, Lres.get().getString(A_COMPARE_CONFIGURATIONS), CompareConfigurationsAction.class);
        sad.setGroup(Lres.get().getString("configurationManagementGroup"));
        context.addActionDefinition(sad);

        sad = new ServerActionDefinition(A_POLICY_COMPLIANCE_CHECK, Lres.get().getString(A_POLICY_COMPLIANCE_CHECK), PolicyComplianceCheckAction.class);
        sad.setGroup(Lres.get().getString("configurationManagementGroup"));
        context.addActionDefinition(sad);

        // The input format is built from the device context itself, so the cast depends on
        // checkEnabled calling this method only for a DeviceContext.
        fd = new FunctionDefinition(F_RUN_CONFIGURATION_SCRIPT, RunConfigurationScriptImplementation.getRunConfigurationScriptFunctionInputFormat( (DeviceContext) context), RunConfigurationScriptImplementation.FOFT_RUN_CONFIGURATION_SCRIPT, Lres.get().getString(A_RUN_CONFIGURATION_SCRIPT));
        fd.setImplementation(new RunConfigurationScriptImplementation());
        context.addFunctionDefinition(fd);
        action = new CallFunctionAction(A_RUN_CONFIGURATION_SCRIPT, Lres.get().getString(A_RUN_CONFIGURATION_SCRIPT),
                context, F_RUN_CONFIGURATION_SCRIPT);
        action.setGroup(Lres.get().getString("configurationManagementGroup"));
        action.setShowParamsDialog(true);
        action.setShowResult(true);
        action.setShowResultInDockableFrame(false);
        context.addActionDefinition(action);
        
        // Edits the device's properties under the management group, limited to manager
        // permissions.
        EditPropertiesAction ep = new EditPropertiesAction(A_MANAGE_CONFIGURATIONS, Lres.get().getString(F_MANAGE_CONFIGURATIONS),
                Lres.get().getString(F_MANAGE_CONFIGURATIONS), context, Lres.get().getString("configurationManagementGroup"));
        ep.setGroup(Lres.get().getString("configurationManagementGroup"));
        ep.setPermissions(ServerPermissionChecker.getManagerPermissions());
        context.addActionDefinition(ep);
        // Takes no input (null format) and returns VFT_CONFIGURATIONS data.
        fd = new FunctionDefinition(F_MANAGE_CONFIGURATIONS, null, VFT_CONFIGURATIONS, Lres.get().getString(F_MANAGE_CONFIGURATIONS));
        fd.setImplementation(new ManagementImplementation());
        context.addFunctionDefinition(fd);
    }
    
    /**
     * Removes by name both the functions and the actions of the set controlled by ccmEnabled; the
     * always-present transfer functions stay.
     */
    private void removeActions(ServerContext context)
    {
        context.removeFunctionDefinition(F_BACKUP_CONFIGURATION);
        context.removeActionDefinition(A_BACKUP_CONFIGURATION);
        context.removeFunctionDefinition(F_RESTORE_CONFIGURATION);
        context.removeActionDefinition(A_RESTORE_CONFIGURATION);
        context.removeActionDefinition(A_COMPARE_CONFIGURATIONS);
        context.removeActionDefinition(A_POLICY_COMPLIANCE_CHECK);
        context.removeFunctionDefinition(F_RUN_CONFIGURATION_SCRIPT);
        context.removeActionDefinition(A_RUN_CONFIGURATION_SCRIPT);
        context.removeFunctionDefinition(F_MANAGE_CONFIGURATIONS);
        context.removeActionDefinition(A_MANAGE_CONFIGURATIONS);
    }

    /**
     * Adds four variables. Writes to the first three need manager permissions, and
     * policyViolations, in group "status", gets no write permission setting here.
     */
    private void addVariables(ServerContext context, String ccmGroup)
    {
        VariableDefinition vd = new VariableDefinition("ccmConfigurationManagement", VFT_CCM_CONFIGURATION_MANAGEMENT, true, true, Lres.get().getString("ccmConfigurationManagement"), ccmGroup);
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        context.addVariableDefinition(vd);
        
        vd = new VariableDefinition(V_CCM_COMPLIANCE_POLICIES, VFT_CCM_COMPLIANCE_POLICIES, true, true, Lres.get().getString(V_CCM_COMPLIANCE_POLICIES), ccmGroup);
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        context.addVariableDefinition(vd);
        
        // Built without a group argument, so the group is set right after.
        vd = new VariableDefinition(V_CONFIGURATIONS, CCMContextPlugin.VFT_CONFIGURATIONS, true, true, Lres.get().getString("ccmConfigurations"));
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        vd.setGroup(Lres.get().getString("configurationManagementGroup"));
        context.addVariableDefinition(vd);

        // Its format comes from PolicyViolations.VFT_POLICY_VIOLATIONS rather than from this
        // class.
        vd = new VariableDefinition("policyViolations", PolicyViolations.VFT_POLICY_VIOLATIONS, true, false, Lres.get().getString("compliancePolicyViolations"), "status");
        context.addVariableDefinition(vd);
    }

    /**
     * Removes everything install and addActions put on a device context, then detaches the
     * listener, then lets the superclass finish. Other contexts go straight to super.deinstall.
     */
    @Override
    public void deinstall(ServerContext context) throws ContextException, PluginException
    {
        if (context instanceof DeviceContext)
        {
            context.removeFunctionDefinition("readConfiguration");
            context.removeFunctionDefinition("writeConfiguration");
            
            context.removeFunctionDefinition("executeExpectScript");
            
            context.removeFunctionDefinition("ftpDownload");
            context.removeFunctionDefinition("ftpUpload");
            context.removeFunctionDefinition("tftpDownload");
            context.removeFunctionDefinition("tftpUpload");
            context.removeFunctionDefinition("scpDownload");
            context.removeFunctionDefinition("scpUpload");
            
            context.removeFunctionDefinition(F_BACKUP_CONFIGURATION);
            context.removeFunctionDefinition(F_MANAGE_CONFIGURATIONS);
            context.removeFunctionDefinition(F_RUN_CONFIGURATION_SCRIPT);

            context.removeVariableDefinition("ccmConfigurationManagement");
            context.removeVariableDefinition(V_CCM_COMPLIANCE_POLICIES);
            context.removeVariableDefinition(V_CONFIGURATIONS);
            context.removeVariableDefinition("policyViolations");
            
            context.removeActionDefinition(A_BACKUP_CONFIGURATION);
            context.removeActionDefinition(A_RESTORE_CONFIGURATION);
            context.removeActionDefinition(A_MANAGE_CONFIGURATIONS);
            context.removeActionDefinition(A_COMPARE_CONFIGURATIONS);
            context.removeActionDefinition(A_POLICY_COMPLIANCE_CHECK);
            context.removeActionDefinition(A_RUN_CONFIGURATION_SCRIPT);

            // listeners.remove returns the instance install stored and also drops the map entry,
            // so the context is not kept in the map after deinstall.
            context.removeEventListener(ACTION_LISTENER_NAME, listeners.remove(context));
        }

        super.deinstall(context);
    }

    /**
     * Builds the global config context with the ccmConfiguration variable, fills it through
     * CCMHelper, then adds the two confirmation-gated network-wide functions and the
     * table-building function the device bindings call.
     */
    public void globalInit(Context rootContext) throws PluginException
    {
        VariableDefinition ccmConfigurations = new VariableDefinition(V_CCM_CONFIGURATIONS, VFT_CCM_CONFIGURATIONS, true, true, Lres.get().getString("ccmConfigurations"), "default");
        // The default value comes from CCMHelper.createCCMConfigurationsDefaultDataTable.
        ccmConfigurations.setDefaultValue(CCMHelper.createCCMConfigurationsDefaultDataTable());
        
        Context configContext = createGlobalConfigContext(rootContext, true, new VariableDefinition[]{ccmConfigurations});

        // Runs after the context is created, because it fills the variable defined there.
        CCMHelper.fillCCMConfigurations(configContext);

        // Takes no input and returns no output; the action asks for confirmation with its own
        // message before calling it.
        FunctionDefinition fd = new FunctionDefinition(F_BASELINE_WHOLE_NETWORK, null, null, Lres.get().getString(A_BASELINE_WHOLE_NETWORK));
        fd.setImplementation(new BaselineWholeNetworkImplementation());
        configContext.addFunctionDefinition(fd);
        CallFunctionAction action = new CallFunctionAction(A_BASELINE_WHOLE_NETWORK, Lres.get().getString(A_BASELINE_WHOLE_NETWORK),
                configContext, F_BASELINE_WHOLE_NETWORK);
        action.setConfirmationMessage(Lres.get().getString("setBaselineConfigurationsForWholeNetwork"));
        action.setNeedConfirmation(true);
        configContext.addActionDefinition(action);

        // Same pattern as the baseline action, with the clearing confirmation text.
        fd = new FunctionDefinition(F_CLEAR_ALL_BASELINES, null, null, Lres.get().getString(A_CLEAR_ALL_BASELINES));
        fd.setImplementation(new ClearAllBaselinesImplementation());
        configContext.addFunctionDefinition(fd);
        action = new CallFunctionAction(A_CLEAR_ALL_BASELINES, Lres.get().getString(A_CLEAR_ALL_BASELINES),
                configContext, F_CLEAR_ALL_BASELINES);
        action.setConfirmationMessage(Lres.get().getString("confirmClearingOfAllBaselines"));
        action.setNeedConfirmation(true);
        configContext.addActionDefinition(action);
        
        // Registered without a description or action, because only the binding expressions call it
        // through the plugin prefix.
        fd = new FunctionDefinition(F_CREATE_DATA_TABLE_BY_SCRIPT_NAME, CreateDataTableByScriptNameImplementation.FIF, CreateDataTableByScriptNameImplementation.FOF);
        fd.setImplementation(new CreateDataTableByScriptNameImplementation());
        configContext.addFunctionDefinition(fd);
    }

    /**
     * The plugin's global configuration context, looked up under ID with the caller controller.
     */
    public static Context getGlobalConfigContext() {
        return Server.getContextManager().get(ContextUtils.pluginGlobalConfigContextPath(ID), Server.getCallerController());
    }

}
