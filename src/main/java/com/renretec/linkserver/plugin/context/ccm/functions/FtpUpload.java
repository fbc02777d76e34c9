/*
 * Writes caller-supplied text to a file on an FTP server and echoes that text back as a
 * single-record configuration table. execute reads the connection details and content from the
 * parameter record, logs in, changes directory if one is given, streams the text from memory and
 * closes the session. A refused store is kept as the server's reply text and raised as
 * ContextException only after logout and disconnect. An IOException is wrapped after a final
 * disconnect attempt.
 */
package com.renretec.linkserver.plugin.context.ccm.functions;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.ccm.Lres;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMContext;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.CCMFunctionDefinition;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

public class FtpUpload extends CCMFunctionDefinition implements FunctionImplementation {

    public static final String NAME = "ftpUpload";
    public static final TableFormat FIFT = new TableFormat(1, 1);
    public static final TableFormat FOFT;

    static {
        FIFT.addField(FieldFormat.create("serverAddress", FieldFormat.STRING_FIELD, Lres.get().getString("serverAddress")));
        FIFT.addField(FieldFormat.create("port", FieldFormat.INTEGER_FIELD, Cres.get().getString("port")));
        FIFT.addField(FieldFormat.create("directory", FieldFormat.STRING_FIELD, Cres.get().getString("directory")));
        FIFT.addField(FieldFormat.create("filename", FieldFormat.STRING_FIELD, Lres.get().getString("filename")));
        FIFT.addField(FieldFormat.create("data", FieldFormat.STRING_FIELD, Cres.get().getString("data")));
        FIFT.addField(FieldFormat.create("username", FieldFormat.STRING_FIELD, Cres.get().getString("username")));
        FIFT.addField(FieldFormat.create("password", FieldFormat.STRING_FIELD, Cres.get().getString("password")));
        FOFT = CCMContext.FOFT_CONFIGURATION_DATA;
    }

    public FtpUpload() {
        super(NAME, FIFT, FOFT, Lres.get().getString("ftpUpload"));
        setImplementation(this);
    }

    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        String serverAddress = parameters.rec().getString("serverAddress");
        Integer port = parameters.rec().getInt("port");
        String directory = parameters.rec().getString("directory");
        String filename = parameters.rec().getString("filename");
        String data = parameters.rec().getString("data");
        String username = parameters.rec().getString("username");
        String password = parameters.rec().getString("password");
        FTPClient ftpClient = new FTPClient();
        // Stays null unless storeFile reports a failure. It is checked after the try block, so the
        // session is closed before the error is raised.
        String error = null;

        try {
            ftpClient.connect(serverAddress, port);
            ftpClient.login(username, password);
            // A null or empty directory leaves the login directory in effect, so filename is
            // resolved there.
            if (directory != null && !directory.isEmpty()) {
                ftpClient.changeWorkingDirectory(directory);
            }

            // getBytes encodes with the platform default charset. A null data value fails here
            // with a NullPointerException, which the IOException handler does not catch.
            ByteArrayInputStream in = new ByteArrayInputStream(data.getBytes());

            // Storing writes the file from scratch, and a refused store leaves an existing file as
            // it was.
            if (!ftpClient.storeFile(filename, in)) {
                // The server's reply text is kept so the error raised after the session closes
                // shows why the store failed.
                error = ftpClient.getReplyString();
            }

            // Logout comes before disconnect. If either throws, the catch block retries
            // disconnect, and any store error already recorded gives way to the wrapped
            // IOException.
            ftpClient.logout();
            ftpClient.disconnect();
            in.close();

        } catch (IOException ex) {
            try {
                ftpClient.disconnect();
            } catch (IOException ignored) {
            }
            throw new ContextException(ex);
        }
        if (error != null) {
            throw new ContextException(error);
        }
        // The result is built only after a successful store, and it holds the submitted text, not
        // content read back from the server.
        DataTable result = new DataTable(FOFT);
        result.addRecord(new Object[]{data});
        return result;
    }
}
