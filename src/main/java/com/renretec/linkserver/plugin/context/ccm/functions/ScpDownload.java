/*
 * Fetches a file's text over SCP and returns it as a single-record configuration table. execute
 * turns the parameter record into a remote path and a settings record in ScpGet's format, runs one
 * ScpGet transfer against the server address and places the output it returns in the result. A
 * DeviceException from the transfer is rethrown wrapped in a ContextException, the same exception
 * type the FTP functions raise.
 */
package com.renretec.linkserver.plugin.context.ccm.functions;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.context.ccm.Lres;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMContext;
import com.renretec.linkserver.plugin.device.ip.ccm.ScpGet;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.CCMFunctionDefinition;

public class ScpDownload extends CCMFunctionDefinition implements FunctionImplementation {

    public static final String NAME = "scpDownload";
    public static final TableFormat FIFT = new TableFormat(1, 1);
    public static final TableFormat FOFT;

    static {
        FIFT.addField(FieldFormat.create("serverAddress", FieldFormat.STRING_FIELD, Lres.get().getString("serverAddress")));
        FIFT.addField(FieldFormat.create("port", FieldFormat.INTEGER_FIELD, Cres.get().getString("port")));
        // Only directory is nullable. execute falls back to the bare filename when it is null or
        // empty.
        FIFT.addField(FieldFormat.create("directory", FieldFormat.STRING_FIELD, Cres.get().getString("directory")).setNullable(true));
        FIFT.addField(FieldFormat.create("filename", FieldFormat.STRING_FIELD, Lres.get().getString("filename")));
        FIFT.addField(FieldFormat.create("username", FieldFormat.STRING_FIELD, Cres.get().getString("username")));
        FIFT.addField(FieldFormat.create("password", FieldFormat.STRING_FIELD, Cres.get().getString("password")));
        // The output uses the CCM configuration data format, which is also passed to ScpGet along
        // with the settings.
        FOFT = CCMContext.FOFT_CONFIGURATION_DATA;
    }

    public ScpDownload() {
        super(NAME, FIFT, FOFT, Lres.get().getString("scpDownload"));
        setImplementation(this);
    }

    /**
     * Downloads the file described by the received parameters over SCP.
     */
    @Override
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        DataTable result = new DataTable(FOFT);

        String serverAddress = parameters.rec().getString("serverAddress");
        Integer port = parameters.rec().getInt("port");
        String directory = parameters.rec().getString("directory");
        String filename = parameters.rec().getString("filename");
        // Directory and filename are joined with a slash. Directory "backups" with filename
        // "r1.cfg" gives "backups/r1.cfg", while a null or empty directory gives "r1.cfg". A
        // trailing slash on the directory is kept, so "backups/" gives "backups//r1.cfg".
        String path = directory != null && !directory.isEmpty() ? directory + "/" + filename : filename;
        String username = parameters.rec().getString("username");
        String password = parameters.rec().getString("password");

        DataTable settings = new DataTable(ScpGet.FORMAT_SETTINGS);
        // The values are positional, so they must follow the field order of
        // ScpGet.FORMAT_SETTINGS: port, username, password, filename (with its directory, if
        // given). Reordering FIFT does not affect this list.
        DataRecord settingsRec = settings.addRecord(port, username, password, path);
        try {
            String output = new ScpGet(serverAddress, settingsRec, FOFT).execute();
            // The transfer's output string becomes the record's single positional value. The
            // result is returned only when ScpGet finishes without a DeviceException.
            result.addRecord(output);

        } catch (DeviceException ex) {
            throw new ContextException(ex);
        }

        return result;
    }
}
