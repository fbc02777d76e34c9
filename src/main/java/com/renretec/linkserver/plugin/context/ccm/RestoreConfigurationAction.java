/*
 * Lets a user restore one stored configuration of a device. The action shows the configurations as
 * a fixed list of read-only rows with a restore checkbox and repeats the prompt until a row is
 * checked or the dialog is cancelled. It then optionally asks for a configuration type. The chosen
 * configuration is put into the restore parameters and the restore expression from the
 * configuration management settings is evaluated with those values in its environment. Success or
 * the error message is reported to the user.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.device.service.CommonFieldFormat;

import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;

/**
 * Action that restores a chosen configuration of the device.
 **/

public class RestoreConfigurationAction extends ServerAction {

  /**
   * Input format of one record holding a configuration type and configuration data; its fields are
   * added in the static block below.
   */
  public static TableFormat FIFT = new TableFormat(1, 1);

  /**
   * Output format of one record with a success flag and a localized error field, built in the
   * static block.
   */
  public static TableFormat FOFT;

  static {
    // The type field defaults to an empty string, so a record created without a type still holds a
    // value.
    FieldFormat ff = FieldFormat.create("configurationType", 'S', null);
    ff.setDefault("");
    
    FIFT.addField(ff);
    ff = FieldFormat.create("configuration", 'A', null);
    FIFT.addField(ff);

    FOFT = new TableFormat(1, 1);
    FOFT.addField(CommonFieldFormat.FF_SUCCESSFUL);
    FOFT.addField(CommonFieldFormat.error("error", Lres.get().getString("restoreError")));
  }

  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException {
  
    Log.CCM.debug("Starting Restore Action");
    
    Context con = getDefiningContext();
    
    DataTable configs = con.getVariable("configurations", Server.getCallerController());
    // The choice format has exactly as many rows as configs, so row i of the choice always stands
    // for record i of configs.
    TableFormat tf = makeChoiceFormat(configs.getFormat(), configs.getRecordCount());
    DataTable configChoice = new DataTable(tf);
    // Copies the stored rows into the choice table; the restore column exists only in the choice
    // format and starts as false.
    DataTableReplication.copy(configs, configChoice, true);
    
    // Loops only while no row is checked; every other path returns, either after a cancel or after
    // one restore attempt.
    while (true) {
      DataTable editedConfigChoice = getProcessor().editData(
          Lres.get().getString("restoreConfigurationTitle"), configChoice, false, false);

      // Null from the editor means the user cancelled, which ends the action without restoring
      // anything.
      if (editedConfigChoice == null) {
        return null;
      }

      // Only the first checked row counts; with rows 1 and 2 checked, configuration 1 is restored.
      int configNumber = getChosenConfigurationNumber(editedConfigChoice);

      if (configNumber >= 0) {
        DataTable configTypes = CCMHelper.getConfigurationTypesDataTable(con);
        
        // Configuration type is chosen by the user if the restore parameters
        // define it
        if (configTypes != null) {
          configTypes = getProcessor().editData(Lres.get().getString("chooseConfigurationTypeTitle"), configTypes, false,
              false);
          
          if (configTypes == null) {
            return null;
          }
        }

        // Takes the first field of the edited type table, or falls back to "default" when the
        // restore parameters define no type.
        String config = configTypes != null ? configTypes.rec().getString(0) : "default";
        DataTable configDT = new DataTable(FIFT);
        DataRecord configRec = configDT.addRecord();
        configRec.setValue("configurationType", config);
        Data configData = configs.getRecord(configNumber).getData("configuration");
        // The configuration content is fetched before use, because its data is read below for the
        // expression environment.
        configData.fetchData(con.getContextManager(), Server.getCallerController());
        configRec.setValue("configuration", configData);

        DataRecord configurationManagement = con.getVariable("ccmConfigurationManagement", getCallerController()).rec();
        DataTable restoreParameters = configurationManagement.getDataTable("ccmRestoreParameters");
        // passes the chosen configuration to the restore parameters
        if (restoreParameters != null && restoreParameters.getRecordCount() > 0
            && restoreParameters.rec().hasField("configuration")) {
          // The data goes into the first restore parameters record only when that record has a
          // configuration field.
          restoreParameters.rec().setValue("configuration", configData);
        }

        // The expression sees the sequence type, the chosen type, the configuration as text and
        // the restore parameters table.
        Map<String, Object> environment = new LinkedMap();
        environment.put("sequenceType", "restore");
        environment.put("configurationType", config);
        environment.put("configuration", new String(configData.getData()));
        environment.put("restoreParameters", restoreParameters);

        // The restore parameters table is given to the evaluator as its default table, so the
        // expression can reach the configuration set above through it as well as through the
        // environment.
        Evaluator eval = new Evaluator(con.getContextManager(), con, restoreParameters, getCallerController());

        DataTable settings = con.getVariable("ccmConfigurationManagement", getCallerController());
        // The restore expression is read from the settings variable with the requesting caller
        // controller.
        String evalStr = settings.rec().getString("ccmExpressionRestore");
        // Syntax or evaluation errors are logged and shown; the action ends either way.
        try {
          // Success is shown whenever evaluation returns without an exception; the value it
          // returns is not checked.
          eval.evaluate(new Expression(evalStr), new EvaluationEnvironment(environment));
          getProcessor().showMessage(Lres.get().getString("restoreConfigurationSuccessTitle"),
              Lres.get().getString("restoreConfigurationSuccessMessage"));
        } catch (SyntaxErrorException | EvaluationException e) {
          Log.CCM.error(e.getMessage(), e);
          getProcessor().showMessage(Lres.get().getString("restoreConfigurationErrorTitle"),
              Lres.get().getString("restoreConfigurationErrorMessage") + e.getMessage());
        }
        
        return null;
      } else {
        getProcessor().showMessage(Lres.get().getString("restoreConfiguration"),
            Lres.get().getString("chooseConfigurationToRestore"));
      }
    }

  }

  // This method returns a position of a configuration chosen in
  // configChoice starting from 0, or -1 if none is chosen.
  private int getChosenConfigurationNumber(DataTable configChoice) {
    // Counts rows in table order, so the index matches the same record position in configs.
    int num = 0;
    
    for (DataRecord rec : configChoice) {
      if (rec.getBoolean("restore")) {
        return num;
      }
      num++;
    }
    
    return -1;
  }

  /**
   * Builds the choice format: a restore checkbox defaulting to false, plus read-only copies of the
   * original's timestamp, configurationType and configurationLabel fields. Min and max rows both
   * equal recordsNumber, so the user cannot add or remove rows and the indexes stay aligned with
   * configs.
   */
  static TableFormat makeChoiceFormat(TableFormat original, int recordsNumber) {
    TableFormat tf = new TableFormat();
    
    FieldFormat ff = FieldFormat.create("restore", FieldFormat.BOOLEAN_FIELD, Lres.get().getString("restore"),
        Boolean.FALSE);
    
    tf.addField(ff);
    
    // Each field is cloned before it is made read-only, rather than changing the field object
    // taken from original.
    ff = original.getField("timestamp").clone();
    ff.setReadonly(true);
    tf.addField(ff);
    
    ff = original.getField("configurationType").clone();
    ff.setReadonly(true);
    tf.addField(ff);
    
    ff = original.getField("configurationLabel").clone();
    ff.setReadonly(true);
    tf.addField(ff);

    tf.setMinRecords(recordsNumber);
    tf.setMaxRecords(recordsNumber);

    return tf;
  }
}
