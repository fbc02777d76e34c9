/*
 * Fetches one file's text from an FTP server and returns it as a single-record configuration
 * table. The constructor registers the instance as its own implementation, so calling the function
 * runs execute. execute reads the connection details from the parameter record, logs in, changes
 * directory if one is given, downloads the whole file into memory and closes the session before it
 * builds the result. Failures surface as ContextException: a transfer the server refuses raises
 * one that names the file, and any IOException is wrapped after a last disconnect attempt.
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

public class FtpDownload extends CCMFunctionDefinition implements FunctionImplementation {

    public static final String NAME = "ftpDownload";
    /**
     * Input format in which directory is the only field marked nullable; execute skips the
     * directory change when it is null or empty.
     */
    public static final TableFormat FIFT = new TableFormat(1, 1);
    /**
     * The output uses the CCM configuration data format, the same one ReadConfiguration fills, so
     * downloaded text arrives in that shape.
     */
    public static final TableFormat FOFT;

    static {
        FIFT.addField(FieldFormat.create("serverAddress", FieldFormat.STRING_FIELD, Lres.get().getString("serverAddress")));
        FIFT.addField(FieldFormat.create("port", FieldFormat.INTEGER_FIELD, Cres.get().getString("port")));
        FIFT.addField(FieldFormat.create("directory", FieldFormat.STRING_FIELD, Cres.get().getString("directory")).setNullable(true));
        FIFT.addField(FieldFormat.create("filename", FieldFormat.STRING_FIELD, Lres.get().getString("filename")));
        FIFT.addField(FieldFormat.create("username", FieldFormat.STRING_FIELD, Cres.get().getString("username")));
        FIFT.addField(FieldFormat.create("password", FieldFormat.STRING_FIELD, Cres.get().getString("password")));
        FOFT = CCMContext.FOFT_CONFIGURATION_DATA;
    }

    public FtpDownload() {
        super(NAME, FIFT, FOFT, Lres.get().getString("ftpDownload"));
        setImplementation(this);
    }

    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        DataTable result = new DataTable(FOFT);

        String serverAddress = parameters.rec().getString("serverAddress");
        Integer port = parameters.rec().getInt("port");
        String directory = parameters.rec().getString("directory");
        String filename = parameters.rec().getString("filename");
        String username = parameters.rec().getString("username");
        String password = parameters.rec().getString("password");
        FTPClient ftpClient = new FTPClient();

        try {
            ftpClient.connect(serverAddress, port);
            ftpClient.login(username, password);
            if (directory != null && !directory.isEmpty()) {
                ftpClient.changeWorkingDirectory(directory);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is buffered in memory. False means the server refused the transfer,
            // for example because the file is missing, and it is acted on only after the session
            // is closed.
            boolean retrieve = ftpClient.retrieveFile(filename, out);

            ftpClient.logout();
            ftpClient.disconnect();

            // toString decodes the bytes with the platform default charset, and the text becomes
            // the record's single positional value.
            result.addRecord(new Object[]{out.toString()});

            out.close();
            // When this throws, the record already added is discarded along with the result, so
            // callers get either the content or an exception, never both.
            if (!retrieve) {
                throw new ContextException(Lres.get().getString("configurationFileNotFound") + filename);
            }
            return result;

        } catch (IOException ex) {
            // Connection and transfer failures reach the caller as a ContextException wrapping the
            // IOException, once the connection is closed.
            try {
                ftpClient.disconnect();
            } catch (IOException ignored) {
            }
            throw new ContextException(ex);
        }
    }
}
