/*
 * Drives the plugin through console lines and checks the printed output for the compare action,
 * the compliance check, manageConfigurations and restore failures. Each test enables management on
 * a device and sets the backup expression to a literal configuration text. It calls
 * backupConfiguration to store that text, then runs actions whose dialog answers follow as further
 * lines.
 */
package com.renretec.linkserver.plugin.context.ccm;

import org.junit.Test;

import static com.renretec.linkserver.plugin.context.ccm.ConsoleTestSupport.CONFIG;
import static com.renretec.linkserver.plugin.context.ccm.ConsoleTestSupport.DEVICE;
import static com.renretec.linkserver.plugin.context.ccm.ConsoleTestSupport.enabledDevice;
import static com.renretec.linkserver.plugin.context.ccm.ConsoleTestSupport.literalBackup;
import static com.renretec.linkserver.plugin.context.ccm.ConsoleTestSupport.run;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Compare, compliance, manage configurations and restore outcomes from the console.
 */
public class ComplianceAndCompareTest {
    /**
     * Each call stores the text set by the preceding literalBackup line.
     */
    private static final String BACKUP = "call " + DEVICE + " backupConfiguration";

    @Test
    public void compareAsksForExactlyTwoAndShowsOlderAgainstNewer() throws Exception {
        String action = "action " + DEVICE + " compareConfigurations";
        // The answers tick row 0, then rows 1 and 2, giving three, so the prompt appears;
        // unticking row 1 leaves rows 0 and 2. The second action is cancelled at once.
        String out = run(enabledDevice(literalBackup("hostname a"), BACKUP, literalBackup("hostname b"), BACKUP, literalBackup("hostname c"), BACKUP,
                action, "0 restore=true", "ok", "1 restore=true", "2 restore=true", "ok", "1 restore=false", "ok", action, "cancel"));
        assertTrue(out.contains("Compare Configurations: Choose exactly two configurations to compare.\nCompare Configurations\n"));
        // Row 0 holds 'hostname a' and row 2 'hostname c', so the shared 'hostname ' is plain, a
        // is struck out and c is bold: older against newer.
        assertTrue(out.contains("Compare Configurations: <html>\n<body>\n<pre><span>hostname </span><span style=\"background:#ffa3a3;text-decoration:line-through;\">a</span>"
                + "<span style=\"background:#65d665;font-weight:bold;\">c</span></pre>"));
        assertTrue(out.endsWith("(ROW FIELD=VALUE..., ok or cancel)\naction compareConfigurations ended\n"));
    }

    @Test
    public void complianceViolationsAreReturnedStoredFiredAndCleanedUp() throws Exception {
        String check = "action " + DEVICE + " policyComplianceCheck";
        // The first check runs before any backup to reach the empty case. Policy p1 requires a
        // line starting 'enable secret' and forbids a 'line vty ... telnet' line, and the device's
        // mask matches p1. Keeping one configuration makes the second backup trim the first.
        String out = run(enabledDevice(check, "context users.admin.policies.p1",
                "define users.admin.policies.p1 policyRules rule:S pattern:S mustMatch:B",
                "add users.admin.policies.p1 policyRules rule=password \"pattern=^enable secret\" mustMatch=true",
                "add users.admin.policies.p1 policyRules rule=telnet \"pattern=^line vty.*telnet\" mustMatch=false",
                "add " + DEVICE + " ccmCompliancePolicies ccmCompliancePolicy=users.admin.policies.*",
                "set " + DEVICE + " ccmConfigurationManagement ccmMaxConfigurationsNumber=1",
                literalBackup("hostname a\\nline vty 0 4 telnet"), BACKUP, "get " + DEVICE + " policyViolations", check, "events",
                literalBackup("hostname b\\nenable secret x"), BACKUP, "get " + DEVICE + " policyViolations", check));
        assertTrue(out.contains("Policy Compliance Check: No configuration is stored yet."));
        // The first backup, with no enable secret and a telnet line, breaks both rules, and both
        // are stored under policyViolations.
        assertTrue(out.contains("policyViolations=[0: policy=users.admin.policies.p1, rule=password; 1: policy=users.admin.policies.p1, rule=telnet]"));
        assertTrue(out.contains("violations=[0: policy=users.admin.policies.p1, rule=password; 1: policy=users.admin.policies.p1, rule=telnet]\n"
                + "Policy Compliance Check: \n0: policy=users.admin.policies.p1, rule=password\n1: policy=users.admin.policies.p1, rule=telnet"));
        assertTrue(out.contains("administration policyViolation level 0\n0: device=users.admin.devices.r1"));
        // The second backup, with an enable secret line and no telnet line, breaks no rule, and
        // its result carries HTML starting with the shared 'hostname ' text.
        assertTrue(out.contains("policyViolations=[], configuration=<html>\n<body>\n<pre><span>hostname </span>"));
        assertTrue(out.endsWith("Policy Compliance Check: The configuration breaks no compliance policy rule.\naction policyComplianceCheck ended\n"));
        // From the last mention of 'hostname b' on, no violations list may be printed.
        assertFalse(out.substring(out.lastIndexOf("hostname b")).contains("violations=["));
    }

    @Test
    public void manageConfigurationsReturnsTheConfigurations() throws Exception {
        String out = run(enabledDevice(literalBackup("hostname a"), BACKUP, "call " + DEVICE + " manageConfigurations"));
        assertTrue(out.endsWith("configuration=hostname a, baseline=false\n"));
    }

    @Test
    public void restoreReportsFailuresAndWriteConfigurationSuccess() throws Exception {
        // A sequence named empty is used for both restore and backup, so writeConfiguration
        // succeeds with and without sequenceType. A restore expression calling an unknown function
        // then makes the restore action fail.
        String out = run(enabledDevice(literalBackup("hostname a"), BACKUP, "add " + CONFIG + " ccmConfiguration name=empty",
                "set " + DEVICE + " ccmConfigurationManagement ccmRestoreSequence=empty ccmBackupSequence=empty",
                "call " + DEVICE + " writeConfiguration sequenceType=restore configuration=x", "call " + DEVICE + " writeConfiguration configuration=x",
                "set " + DEVICE + " ccmConfigurationManagement \"ccmExpressionRestore={missing()}\"",
                "action " + DEVICE + " restoreConfiguration", "0 restore=true", "ok"));
        assertTrue(out.contains("0: successful=true, error=null\n0: successful=true, error=null\n"));
        assertTrue(out.contains("Restore Failed: The configuration could not be restored: Function not found: users.admin.devices.r1:missing"));
    }
}
