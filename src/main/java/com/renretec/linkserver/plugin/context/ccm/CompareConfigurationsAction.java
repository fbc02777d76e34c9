/*
 * Lets a user pick two stored configurations of the defining device and shows their difference as
 * HTML. It reads the configurations variable and builds a choice table from its format. It copies
 * the rows in, then loops on the processor's editData dialog. Each ticked row's configuration Data
 * is fetched through the context manager, then compared by ConfigUtils.getConfigsDiff with
 * semantic cleanup. The tick is read from row i of the choice table and the data from row i of
 * configs, so the copy must keep row order.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.linkserver.action.ServerAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Action that shows the difference between two chosen stored configurations of the device.
 */
public class CompareConfigurationsAction extends ServerAction {

    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {
        Context con = getDefiningContext();
        String title = Lres.get().getString(CCMContextPlugin.A_COMPARE_CONFIGURATIONS);
        DataTable configs = con.getVariable(CCMContextPlugin.V_CONFIGURATIONS, getCallerController());
        // The choice format comes from the configurations format and its row count;
        // DataTableReplication.copy then fills it so each stored row can be ticked through its
        // RESTORE field.
        DataTable configChoice = new DataTable(RestoreConfigurationAction.makeChoiceFormat(configs.getFormat(), configs.getRecordCount()));
        DataTableReplication.copy(configs, configChoice, true);

        // Asks again until exactly two rows are ticked; cancelling ends the action.
        while (true) {
            // editData returns the edited table, or null on cancel; the returned table replaces
            // configChoice, so earlier ticks are shown again on the next round.
            configChoice = getProcessor().editData(title, configChoice, false, false);
            if (configChoice == null) {
                return null;
            }
            List<Data> chosen = new ArrayList<>();
            for (int i = 0; i < configChoice.getRecordCount(); i++) {
                if (configChoice.getRecord(i).getBoolean(CCMContextPlugin.RESTORE)) {
                    Data configData = configs.getRecord(i).getData("configuration");
                    // The stored Data is fetched with the caller's controller before the diff
                    // reads its bytes.
                    configData.fetchData(con.getContextManager(), getCallerController());
                    chosen.add(configData);
                }
            }
            if (chosen.size() == 2) {
                // Rows are stored oldest first, so the first ticked one is the older.
                getProcessor().showMessage(title, ConfigUtils.getConfigsDiff(chosen.get(0), chosen.get(1), true));
                return null;
            }
            // Any count other than two, zero included, shows this prompt and loops; e.g. ticking
            // rows 0, 1 and 2 gives three, then unticking row 1 leaves rows 0 and 2 to compare.
            getProcessor().showMessage(title, Lres.get().getString("chooseTwoConfigurations"));
        }
    }
}
