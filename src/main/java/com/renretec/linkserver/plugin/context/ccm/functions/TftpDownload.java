/*
 * Downloads one file from a TFTP server and returns its text as a single record in the CCM
 * configuration-data format. The constructor registers the instance as its own implementation.
 * execute reads the server address, port and file name from the parameters, receives the file in
 * netascii mode into memory, closes the client and converts the bytes to a string. An empty
 * transfer or an I/O failure becomes a ContextException.
 */
package com.renretec.linkserver.plugin.context.ccm.functions;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.ccm.Lres;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMContext;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.CCMFunctionDefinition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;

public class TftpDownload extends CCMFunctionDefinition implements FunctionImplementation
{
  public static final String NAME = "tftpDownload";

  /**
   * Same input format as the FTP download, so both functions take the same parameter fields.
   */
  public static final TableFormat FIFT = FtpDownload.FIFT;
  public static final TableFormat FOFT = CCMContext.FOFT_CONFIGURATION_DATA;

  public TftpDownload()
  {
    super(NAME, FIFT, FOFT, Lres.get().getString(NAME));

    setImplementation(this);
  }

  @Override
  public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataTable result = new DataTable(FOFT);

    // Only the first record of the parameter table is read.
    String serverAddress = parameters.rec().getString("serverAddress");
    Integer port = parameters.rec().getInt("port");
    String filename = parameters.rec().getString("filename");

    TFTPClient client = new TFTPClient();

    try
    {
      client.open();

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // receiveFile returns the number of bytes received, and ASCII mode converts netascii line
      // endings as the data arrives.
      int retrieve = client.receiveFile(filename, TFTP.ASCII_MODE, out, serverAddress, port);

      client.close();
      result.addRecord(new Object[] { out.toString() });
      out.close();

      // A transfer of zero bytes is reported as a missing file, and the record already added to
      // result is never returned.
      if (retrieve <= 0)
        throw new ContextException(Lres.get().getString("configurationFileNotFound") + filename);
    }
    catch (IOException ex)
    {
      client.close();
      throw new ContextException(ex);
    }
    return result;
  }
}
