/*
 * Applies a configuration by running a restore sequence. The input holds three strings (sequence
 * type, configuration type and configuration text) and a nested table of restore parameters.
 * execute copies the three strings into an ordered environment map and passes that map, with the
 * nested table, to RulesExecutor.process. It then reports success in the output format of
 * RestoreConfigurationAction.
 */
package com.renretec.linkserver.plugin.context.ccm.functions;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.ccm.RestoreConfigurationAction;

import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;

public class WriteConfiguration extends FunctionDefinition implements FunctionImplementation
{
  public static final String NAME = "writeConfiguration";
  /**
   * Field name of the nested parameter table, used both when FIFT is built and when the input
   * record is read.
   */
  public static final String V_RESTORE_PARAMETERS = "restoreParameters";

  public static TableFormat FIFT = new TableFormat(1, 1);
  public static TableFormat FOFT;

  /**
   * Fields are added in the order they appear in the input format. FOFT is taken from
   * RestoreConfigurationAction so this function's output matches that action's.
   */
  static
  {
    FieldFormat ff = FieldFormat.create("sequenceType", 'S');
    FIFT.addField(ff);
    ff = FieldFormat.create("configurationType", 'S');
    FIFT.addField(ff);
    ff = FieldFormat.create("configuration", 'S');
    FIFT.addField(ff);
    ff = FieldFormat.create(V_RESTORE_PARAMETERS, 'T');
    FIFT.addField(ff);

    FOFT = RestoreConfigurationAction.FOFT;
  }

  public WriteConfiguration()
  {
    // The description argument is the plain name, not a localized string as in the
    // CCMFunctionDefinition-based functions.
    super(NAME, FIFT, FOFT, NAME);
    setImplementation(this);
  }

  @Override
  public DataTable execute(Context con, FunctionDefinition def, CallerController caller,
      RequestController request, DataTable parameters) throws ContextException
  {
    Log.CCM.debug("Starting writeConfiguration()");

    final DataTable restoreParameters = parameters.rec().getDataTable(V_RESTORE_PARAMETERS);

    // LinkedMap keeps insertion order, so the environment entries come back in the order they are
    // put here.
    Map<String, Object> environment = new LinkedMap();
    environment.put("sequenceType", parameters.rec().getString("sequenceType"));
    environment.put("configurationType", parameters.rec().getString("configurationType"));
    environment.put("configuration", parameters.rec().getString("configuration"));

    RulesExecutor.process(con, caller, request, restoreParameters, environment);

    DataTable result = new DataTable(FOFT);
    // A single record, successful once the restore sequence has run.
    result.addRecord().setValue("successful", true);

    return result;
  }
}
