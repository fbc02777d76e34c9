/*
 * Keeps the device's policyViolations variable, a table with one row per checked configuration:
 * timestamp, type, label and the nested violations table. savePolicyViolations reads the variable,
 * appends a row and writes it back. cleanupPolicyViolations reads it, removes rows whose label no
 * longer appears among the configurations, and writes it back only when something was removed.
 * Both use the server's caller controller and follow a read, change, write order with no locking
 * of their own.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Server;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The device's policyViolations variable: the violations found in each stored configuration,
 * kept under the configuration's label.
 */
public class PolicyViolations {
    public static final String V_POLICY_VIOLATIONS = "policyViolations";

    public static final TableFormat VFT_POLICY_VIOLATIONS = new TableFormat();

    static {
        // Column order here must match the argument order of addRecord in savePolicyViolations.
        VFT_POLICY_VIOLATIONS.addField(FieldFormat.create(CCMContextPlugin.CONFIGURATION_TIMESTAMP, 'D', Lres.get().getString("timestamp")));
        VFT_POLICY_VIOLATIONS.addField(FieldFormat.create(CCMContextPlugin.CONFIGURATION_TYPE, 'S', Lres.get().getString("configurationType")));
        VFT_POLICY_VIOLATIONS.addField(FieldFormat.create(CCMContextPlugin.CONFIGURATION_LABEL, 'S', Lres.get().getString("configurationLabel")));
        VFT_POLICY_VIOLATIONS.addField(FieldFormat.create(CCMContextPlugin.EF_VIOLATIONS, 'T', Lres.get().getString("policyViolations")));
    }

    /**
     * Appends a row for the configuration with the given label.
     */
    public static void savePolicyViolations(Context con, Date date, String configType, String label, DataTable violations)
            throws ContextException {
        DataTable table = con.getVariable(V_POLICY_VIOLATIONS, Server.getCallerController());
        // The row is appended even when violations is empty, and labels are not checked for
        // duplicates.
        table.addRecord(date, configType, label, violations);
        con.setVariable(V_POLICY_VIOLATIONS, Server.getCallerController(), table);
    }

    /**
     * Drops the rows whose configuration label is no longer in configs.
     */
    public static void cleanupPolicyViolations(Context con, DataTable configs) throws ContextException {
        // E.g. when trimming leaves only the newest backup, the set holds just its label and every
        // row with an older label is dropped.
        Set<String> labels = new HashSet<>();
        for (DataRecord rec : configs) {
            labels.add(rec.getString(CCMContextPlugin.CONFIGURATION_LABEL));
        }
        DataTable table = con.getVariable(V_POLICY_VIOLATIONS, Server.getCallerController());
        // removeIf reports whether anything was removed, so an unchanged table is not written
        // back.
        if (table.getRecords().removeIf(rec -> !labels.contains(rec.getString(CCMContextPlugin.CONFIGURATION_LABEL)))) {
            con.setVariable(V_POLICY_VIOLATIONS, Server.getCallerController(), table);
        }
    }
}
