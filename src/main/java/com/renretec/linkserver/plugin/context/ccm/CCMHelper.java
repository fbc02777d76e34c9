/*
 * Static helpers for configuration management, with no state of their own. They look up named
 * expect scripts in the IP device plugin's global settings, and build the default set of
 * per-vendor configuration records and merge it into a context. They also derive a one-record
 * table for picking a restore configuration type and list end-of-line delimiters. Context reads
 * and writes use the server caller controller.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDeviceAlcatel;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDeviceCalamp;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDeviceCiscoIOS;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDeviceDlinkDfl800;

import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;

public class CCMHelper {
  
  public static final String EOL_DELIMITER_CR_LF = "CR+LF";
  public static final String EOL_DELIMITER_LF = "LF";
  
  /**
   * Reads the named variable from the IP device plugin's global config context and returns the
   * ccmScript table of the first record whose ccmScriptName equals scriptName exactly. If nothing
   * matches, it throws a DeviceException with a localized message. Any ContextException is
   * rewrapped as a DeviceException that keeps its message and cause.
   */
  public static DataTable getExpectScript(String scriptName, String variableName) throws DeviceException {
    try {
      String path = "com.renretec.linkserver.plugin.device.ip";

      Context deviceipConfigContext = Server.getContextManager().get(ContextUtils.pluginGlobalConfigContextPath(path),
          Server.getCallerController());
      
      DataTable scripts = deviceipConfigContext.getVariable(variableName, Server.getCallerController());
      for (DataRecord scriptRecord : scripts) {
        if (scriptRecord.getString("ccmScriptName").equals(scriptName)) {
          return scriptRecord.getDataTable("ccmScript");
        }
      }
      throw new DeviceException(Lres.get().getString("ccmScriptNotFound") + ": '" + scriptName + "'");
    } catch (ContextException ex) {
      throw new DeviceException(ex.getMessage(), ex);
    }
  }

  /**
   * Each vendor class takes the table and returns the one to keep, so the calls are chained and
   * their order sets the order of the default records.
   */
  public static DataTable createCCMConfigurationsDefaultDataTable() {
    DataTable table = new DataTable(CCMContextPlugin.VFT_CCM_CONFIGURATIONS);
    
    table = CCMDeviceCiscoIOS.getDefaultCCMConfigurations(table);
    table = CCMDeviceCalamp.getDefaultCCMConfigurations(table);
    table = CCMDeviceDlinkDfl800.getDefaultCCMConfigurations(table);
    table = CCMDeviceAlcatel.getDefaultCCMConfigurations(table);
    
    return table;
  }
  
  /**
   * Merges defaults into the context's ccmConfiguration table by name. Existing records stay
   * untouched, and a default is added only if no record has its name yet. Because current grows
   * during the loop, a later default with a name already added is skipped too. The table is
   * written back even when nothing was added, and context errors are only logged.
   */
  public static void fillCCMConfigurations(Context configContext) {
    try {
      DataTable current = configContext.getVariable("ccmConfiguration", Server.getCallerController());
      DataTable fill = createCCMConfigurationsDefaultDataTable();
      
      for (DataRecord rec : fill.getRecords()){
        String name = rec.getString("name");
        if (!findRecord(current, name)) current.addRecord(rec);
      }
      
      configContext.setVariable("ccmConfiguration", Server.getCallerController(), current);
    }
    catch (ContextException ex) {
      CCMContextPlugin.LOGGER.warn(ex);
    }
  }
  
  private static boolean findRecord(DataTable current, String name){
    for(DataRecord rec : current.getRecords())
      if (name.equals(rec.getString("name"))) return true;
    
    return false;
  }
  
  /**
   * Returns a new table whose format allows exactly one record and whose only field reuses the
   * configurationType format of the first restore parameters record, so editing it follows that
   * field's definition. Null means there is no type to choose; the restore action then uses
   * "default".
   */
  public static DataTable getConfigurationTypesDataTable(Context con) throws ContextException {
    DataRecord configurationManagement = con.getVariable("ccmConfigurationManagement", Server.getCallerController()).rec();
    DataTable restoreParameters = configurationManagement.getDataTable("ccmRestoreParameters");

    if (restoreParameters == null || restoreParameters.getRecordCount() <= 0
        || !restoreParameters.rec().hasField("configurationType")) {
      CCMContextPlugin.LOGGER.warn("Restore parameters is empty!");
      return null;
    }

    FieldFormat confTypeFormat = restoreParameters.rec().getFormat("configurationType");
    TableFormat format = new TableFormat(1, 1, confTypeFormat);

    return new DataTable(format);
  }
  
  /**
   * Maps each delimiter string to its label. LinkedMap keeps insertion order, so CR+LF comes
   * before LF, and a fresh map is built on each call.
   */
  public static Map<String, String> getEOLDelimiterValues() {
    Map<String, String> map = new LinkedMap();
    
    map.put("\r\n", EOL_DELIMITER_CR_LF);
    map.put("\n", EOL_DELIMITER_LF);

    return map;
  }

}
