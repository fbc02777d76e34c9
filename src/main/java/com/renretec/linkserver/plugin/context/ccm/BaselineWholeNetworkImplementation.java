/*
 * Marks a baseline configuration on the device contexts matched by a wildcard mask, as a function
 * implementation. Each matched context is handled on its own, so a failure on one device is logged
 * and the loop goes on to the next.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;

import java.util.List;

public class BaselineWholeNetworkImplementation implements FunctionImplementation {

  @Override
  public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request,
      DataTable parameters) throws ContextException {
    
    // Both path segments are wildcards, and the caller is passed to the expansion, so the list of
    // matched contexts can depend on who calls.
    String devicesMask = ContextUtils.deviceContextPath("*", "*");
    List<Context> contexts = ContextUtils.expandMaskToContexts(devicesMask, Server.getContextManager(), caller);
    
    for(Context context : contexts){
      markBaselineConfigs(context, caller);
    }
    
    // No result table is produced; callers always get null.
    return null;
  }
  
  private void markBaselineConfigs(Context context, CallerController caller){
    try{
      DataTable configs = context.getVariable("configurations", Server.getCallerController());
      // The table is read with the server caller but written back with the requesting caller, and
      // only when markBaseline reports that it changed something.
      if(ConfigUtils.markBaseline(configs))
        context.setVariable("configurations", caller, configs);
    }catch(ContextException ex){
      CCMContextPlugin.LOGGER.warn("Baseline not marked for " + context.getPath(), ex);
    }
  }

}
