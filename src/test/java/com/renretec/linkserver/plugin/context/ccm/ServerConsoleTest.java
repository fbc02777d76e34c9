/*
 * End-to-end checks of the configuration management plugin driven through a text console. Each
 * test hands a list of console commands to run, which returns everything the console printed, and
 * then asserts on substrings of that text. Later commands in a list see the state that earlier
 * ones left, so each list is a scripted sequence. enabledDevice wraps a list for a device whose
 * management is already on, and literalBackup gives a command after which backups read the given
 * text.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.linkserver.Server;

import org.junit.Test;

import static com.renretec.linkserver.plugin.context.ccm.ConsoleTestSupport.CONFIG;
import static com.renretec.linkserver.plugin.context.ccm.ConsoleTestSupport.DEVICE;
import static com.renretec.linkserver.plugin.context.ccm.ConsoleTestSupport.enabledDevice;
import static com.renretec.linkserver.plugin.context.ccm.ConsoleTestSupport.literalBackup;
import static com.renretec.linkserver.plugin.context.ccm.ConsoleTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The plugin's jobs run from the server stand-in's console.
 */
public class ServerConsoleTest {

    @Test
    public void loadingMakesTheGlobalContextDevicesAndEvents() throws Exception {
        // r1 is added between the two listings so that the device listing shows the plugin's
        // members.
        String out = run("list " + CONFIG, "device r1 127.0.0.1", "list " + DEVICE, "list administration");
        // The asserts look for the global functions, the device's variables and functions, and the
        // plugin's events anywhere in the combined output.
        assertTrue(out.contains("functions: baselineWholeNetwork, clearAllBaselines, createDataTableByScriptName"));
        assertTrue(out.contains("variables: connectionProperties, ccmConfigurationManagement, ccmCompliancePolicies, configurations, policyViolations"));
        assertTrue(out.contains("functions: runScript, readConfiguration, writeConfiguration, executeExpectScript, ftpDownload"));
        assertTrue(out.contains("events: configurationChanged, configurationBackupFailed, policyViolation"));

        // The context tree left after run is still in place, so the helper fills the global
        // context directly. The count of four is then read back from that context's
        // ccmConfiguration table.
        CCMHelper.fillCCMConfigurations(Server.getContextManager().get(CONFIG, Server.getCallerController()));
        assertEquals(4, Server.getContextManager().get(CONFIG, null).getVariable("ccmConfiguration", null).getRecordCount());
    }

    @Test
    public void enablingAddsAndRemovesTheActions() throws Exception {
        String out = run(enabledDevice("list " + DEVICE,
                "set " + DEVICE + " ccmConfigurationManagement ccmMaxConfigurationsNumber=-1",
                "set " + DEVICE + " ccmConfigurationManagement ccmEnabled=false", "list " + DEVICE));
        // The listing made before any change already shows the six actions.
        assertTrue(out.contains("actions: backupConfiguration, restoreConfiguration, compareConfigurations, policyComplianceCheck, runConfigurationScript, manageConfigurations"));
        // Setting -1 is refused with an error that names the field and the value.
        assertTrue(out.contains("error: ccmMaxConfigurationsNumber: -1"));
        // Because the -1 was refused, the record printed after the switch-off still holds 8.
        assertTrue(out.contains("ccmEnabled=false, ccmExpressionBackup={readConfiguration({configurationType})}, ccmExpressionRestore={writeConfiguration({env/sequenceType}, {env/configurationType}, {env/configuration}, {env/restoreParameters})}, ccmMaxConfigurationsNumber=8"));
        // Once ccmEnabled is false, the final listing of the device ends with empty action and
        // event lines.
        assertTrue(out.endsWith("actions: \nevents: \n"));
    }

    @Test
    public void choosingASequenceRebuildsItsParametersKeepingValues() throws Exception {
        String set = "set " + DEVICE + " ccmConfigurationManagement ";
        // The first sequence name has a space, so the whole field=value pair is quoted for the
        // console. username is set between the sequence changes to show that a field shared by two
        // sequences keeps its value.
        String out = run(enabledDevice(set + "\"ccmBackupSequence=Cisco IOS\"", set + "ccmBackupParameters.username=admin",
                set + "ccmBackupSequence=CalAmp", set + "ccmBackupSequence=unknown"));
        // This is printed by the first set, before username was filled, so the new table holds
        // only that sequence's defaults.
        assertTrue(out.contains("ccmBackupParameters=[0: protocol=telnet, telnetPort=23, sshPort=22, connectionTimeout=5000, readTimeout=10000, username=, password=, configurationType=running]"));
        // Switching sequence rebuilds the table with the new sequence's fields and defaults, but
        // username=admin comes over from the old table.
        assertTrue(out.contains("ccmBackupSequence=CalAmp, ccmBackupParameters=[0: serverAddress=, port=69, directory=, filename=running-config, username=admin, password=, configurationType=running]"));
        // An unknown sequence name leaves the previous table as it was rather than clearing it;
        // only the leading fields are matched.
        assertTrue(out.contains("ccmBackupSequence=unknown, ccmBackupParameters=[0: serverAddress=, port=69, directory=, filename=running-config, username=admin"));
    }

    @Test
    public void backupStoresChangesFiresEventsAndTrims() throws Exception {
        String backup = "call " + DEVICE + " backupConfiguration";
        // Three distinct texts are backed up, and the second call with hostname a repeats the
        // stored text. The limit drops to 1 before the last backup, so only hostname c should
        // survive.
        String out = run(enabledDevice(literalBackup("hostname a"), backup, backup, literalBackup("hostname b"), backup,
                "set " + DEVICE + " ccmConfigurationManagement ccmMaxConfigurationsNumber=1", literalBackup("hostname c"), backup,
                "get " + DEVICE + " configurations", "events"));
        // The first backup counts as a change because nothing was stored yet, and the result shows
        // the text wrapped as HTML in a pre block.
        assertTrue(out.contains("configurationWasChanged=true, policyViolations=[], configuration=<html>\n<body>\n<pre>hostname a</pre>"));
        // Backing up the same text again reports no change.
        assertTrue(out.contains("configurationWasChanged=false"));
        // Going from hostname a to hostname b, the diff keeps the common prefix as a plain span
        // and strikes out the removed a on a coloured background.
        assertTrue(out.contains("<span>hostname </span><span style=\"background:#ffa3a3;text-decoration:line-through;\">a</span>"));
        // Event.toString prints the context path, the name and the level. This line therefore
        // finds a configurationChanged event fired on the administration context at level 2.
        assertTrue(out.contains("administration configurationChanged level 2"));
        // With a maximum of one, the older rows are trimmed after the last backup, so only
        // hostname c remains, marked as not a baseline.
        assertTrue(out.contains("configuration=hostname c, baseline=false"));
        assertFalse(out.contains("configuration=hostname b, baseline") || out.contains("configuration=hostname a, baseline"));
    }

    @Test
    public void failedBackupReportsTheErrorAndFiresAnEvent() throws Exception {
        String backup = "call " + DEVICE + " backupConfiguration";
        // The first backup runs as an action confirmed with ok before any literal text is set, so
        // nothing is read. The expression is later put back to read the configuration type, and
        // finally pointed at a function that does not exist.
        String out = run(enabledDevice("action " + DEVICE + " backupConfiguration", "ok", "events", literalBackup("hostname a"), backup,
                "set " + DEVICE + " ccmConfigurationManagement \"ccmExpressionBackup={readConfiguration({configurationType})}\"", backup, "events",
                "set " + DEVICE + " ccmConfigurationManagement \"ccmExpressionBackup={missing()}\"", backup));
        // A backup that reads nothing is reported as a failure with this message, not stored as an
        // empty configuration.
        assertTrue(out.contains("Backup Configuration: \n0: successful=false, error=No configuration was read"));
        // The failure event carries the device path, an empty configuration type and the last
        // backup time. That time is still the zero date because no backup had succeeded yet.
        assertTrue(out.contains("administration configurationBackupFailed level 2\n0: device=users.admin.devices.r1, configurationType=, configurationLastBackupTimestamp=Thu Jan 01"));
        // The last timestamp printed comes from the failure that follows the successful literal
        // backup, so it must have moved off the zero date.
        assertFalse(out.substring(out.lastIndexOf("configurationLastBackupTimestamp=")).startsWith("configurationLastBackupTimestamp=Thu Jan 01"));
        // Context.callFunction reports an unknown function as "Function not found: path:name", and
        // the console prints this as an error line.
        assertTrue(out.endsWith("error: Function not found: users.admin.devices.r1:missing\n"));
    }

    @Test
    public void restoreAsksForARowAndRunsTheRestoreSequence() throws Exception {
        String action = "action " + DEVICE + " restoreConfiguration";
        // A row named empty is added to the global ccmConfiguration table and chosen as the
        // restore sequence. The restore action then runs twice: once choosing row 0 with
        // restore=true, and once cancelled at the row prompt.
        String out = run(enabledDevice(literalBackup("hostname a"), "call " + DEVICE + " backupConfiguration",
                "add " + CONFIG + " ccmConfiguration name=empty", "set " + DEVICE + " ccmConfigurationManagement ccmRestoreSequence=empty",
                action, "ok", "0 restore=true", "ok", action, "cancel"));
        // The action first asks for a row, and after ok with a chosen row it reports success.
        assertTrue(out.contains("Restore Configuration: Choose a configuration to restore"));
        assertTrue(out.contains("Restore Succeeded: The configuration was restored."));
        // Cancelling at the row prompt ends the action, with no success message after the prompt.
        assertTrue(out.endsWith("(ROW FIELD=VALUE..., ok or cancel)\naction restoreConfiguration ended\n"));
    }

    @Test
    public void baselinesManageConfigurationsAndDeinstall() throws Exception {
        // The configurations table is read three times: after baselining the whole network, after
        // clearing all baselines, and after labelling row 0. Deinstalling then strips the plugin's
        // members from the device.
        String out = run(enabledDevice(literalBackup("hostname a"), "call " + DEVICE + " backupConfiguration",
                "call " + CONFIG + " baselineWholeNetwork", "get " + DEVICE + " configurations",
                "action " + CONFIG + " clearAllBaselines", "ok", "get " + DEVICE + " configurations",
                "action " + DEVICE + " manageConfigurations", "0 configurationLabel=first", "ok", "get " + DEVICE + " configurations",
                "deinstall " + DEVICE, "list " + DEVICE));
        // baseline is the last field printed, hence the newline. Both states appear because the
        // table is read before and after the clear.
        assertTrue(out.contains("hostname a, baseline=true\n"));
        assertTrue(out.contains("hostname a, baseline=false\n"));
        // The label edited through the manage action is kept with the stored row.
        assertTrue(out.contains("configurationLabel=first, configuration=hostname a"));
        // After deinstall, only connectionProperties and runScript remain on the device, with no
        // actions or events.
        assertTrue(out.endsWith("variables: connectionProperties\nfunctions: runScript\nactions: \nevents: \n"));
    }

    @Test
    public void repositoryResourcesBuildAndAct() throws Exception {
        // Four resources are built from the repository. A changed text is then backed up, so the
        // configurationChanged alert has a change to fire on.
        String out = run(enabledDevice(literalBackup("hostname a"), "repository", "build configurationChanges",
                "build configurationChanged", "build configurationBackupFailed", "build backupConfiguration", literalBackup("hostname b"),
                "call " + DEVICE + " backupConfiguration", "list users.admin"));
        // configurationChanges is listed with efEventFilter in its entry.
        assertTrue(out.contains("configurationChanges (efEventFilter"));
        // The backupConfiguration job's output names r1's path and a successful result.
        assertTrue(out.contains("job backupConfiguration users.admin.devices.r1: 0: successful=true"));
        // The alert built for configurationChanged fires on the backup of hostname b.
        assertTrue(out.contains("alert configurationChanged: configurationChanged"));
        // users.admin lists devices, filters, alerts and jobs, the same child names that
        // ContextUtils uses for those paths.
        assertTrue(out.contains("children: devices, filters, alerts, jobs"));
    }
}
