/*
 * Writes caller-supplied text to a remote file over SCP and echoes that text back as a
 * single-record configuration table. execute builds the remote path from directory and filename,
 * encodes the text as a Data payload, fills a settings record and runs one ScpPut transfer. A
 * DeviceException from the transfer is rethrown wrapped in a ContextException, and no result is
 * produced.
 */
package com.renretec.linkserver.plugin.context.ccm.functions;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.context.ccm.Lres;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMContext;
import com.renretec.linkserver.plugin.device.ip.ccm.ScpGet;
import com.renretec.linkserver.plugin.device.ip.ccm.ScpPut;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.CCMFunctionDefinition;

public class ScpUpload extends CCMFunctionDefinition implements FunctionImplementation {

    public static final String NAME = "scpUpload";
    public static final TableFormat FIFT = new TableFormat(1, 1);
    public static final TableFormat FOFT;

    static {
        FIFT.addField(FieldFormat.create("serverAddress", FieldFormat.STRING_FIELD, Lres.get().getString("serverAddress")));
        FIFT.addField(FieldFormat.create("port", FieldFormat.INTEGER_FIELD, Cres.get().getString("port")));
        // Only directory is nullable. When it is null or empty, the remote path is the bare
        // filename.
        FIFT.addField(FieldFormat.create("directory", FieldFormat.STRING_FIELD, Cres.get().getString("directory")).setNullable(true));
        FIFT.addField(FieldFormat.create("filename", FieldFormat.STRING_FIELD, Lres.get().getString("filename")));
        FIFT.addField(FieldFormat.create("data", FieldFormat.STRING_FIELD, Cres.get().getString("data")));
        FIFT.addField(FieldFormat.create("username", FieldFormat.STRING_FIELD, Cres.get().getString("username")));
        FIFT.addField(FieldFormat.create("password", FieldFormat.STRING_FIELD, Cres.get().getString("password")));
        FOFT = CCMContext.FOFT_CONFIGURATION_DATA;
    }

    public ScpUpload() {
        super(NAME, FIFT, FOFT, Lres.get().getString("scpUpload"));
        setImplementation(this);
    }

    /**
     * Uploads the data from the received parameters to a file over SCP.
     */
    @Override
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        DataTable result = new DataTable(FOFT);

        String serverAddress = parameters.rec().getString("serverAddress");
        Integer port = parameters.rec().getInt("port");
        String directory = parameters.rec().getString("directory");
        String filename = parameters.rec().getString("filename");
        // The same joining rule as the download applies: directory "cfg" with filename "sw1.txt"
        // gives "cfg/sw1.txt", and a null or empty directory leaves just the filename.
        String path = directory != null && !directory.isEmpty() ? directory + "/" + filename : filename;
        String data = parameters.rec().getString("data");
        // getBytes uses the platform default charset, so the bytes written depend on the running
        // JVM's encoding. A null data value throws a NullPointerException before any connection is
        // made.
        Data payload = new Data(data.getBytes());
        String username = parameters.rec().getString("username");
        String password = parameters.rec().getString("password");

        // ScpPut is given a record in ScpGet's settings format. Its values are positional in the
        // order port, username, password, path, the same layout the download builds.
        DataTable settings = new DataTable(ScpGet.FORMAT_SETTINGS);
        DataRecord settingsRec = settings.addRecord(port, username, password, path);
        try {
            new ScpPut(serverAddress, settingsRec, payload).execute();

        } catch (DeviceException ex) {
            throw new ContextException(ex);
        }

        // The record holds the submitted text rather than anything read back, and it is added only
        // after ScpPut completes.
        result.addRecord(data);
        return result;
    }

}
