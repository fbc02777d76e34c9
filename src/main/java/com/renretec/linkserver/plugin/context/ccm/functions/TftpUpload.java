/*
 * Sends a string to a TFTP server as a file and returns that same string as one configuration-data
 * record. execute reads the address, port, file name and data from the first parameter record,
 * opens the client and sends the data in netascii mode from an in-memory stream. On an I/O failure
 * it closes the client and rethrows the error as a ContextException, so no result is built.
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

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;

public class TftpUpload extends CCMFunctionDefinition implements FunctionImplementation
{

  public static final String NAME = "tftpUpload";

  /**
   * Reuses the FTP upload input format, so the same parameter fields serve both transports.
   */
  public static final TableFormat FIFT = FtpUpload.FIFT;
  public static final TableFormat FOFT = CCMContext.FOFT_CONFIGURATION_DATA;

  public TftpUpload()
  {
    super(NAME, FIFT, FOFT, Lres.get().getString(NAME));
    setImplementation(this);
  }

  @Override
  public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    String serverAddress = parameters.rec().getString("serverAddress");
    Integer port = parameters.rec().getInt("port");
    String filename = parameters.rec().getString("filename");
    String data = parameters.rec().getString("data");

    TFTPClient client = new TFTPClient();

    try
    {
      client.open();

      // getBytes() with no argument encodes the text with the platform default charset.
      ByteArrayInputStream in = new ByteArrayInputStream(data.getBytes());

      client.sendFile(filename, TFTP.ASCII_MODE, in, serverAddress, port);

      client.close();
      in.close();

    }
    catch (IOException ex)
    {
      client.close();
      throw new ContextException(ex);
    }

    DataTable result = new DataTable(FOFT);

    // The returned record holds the text that was sent, not anything read back from the server.
    result.addRecord(new Object[] { data });

    return result;
  }
}
