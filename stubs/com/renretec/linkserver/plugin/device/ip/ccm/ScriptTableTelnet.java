// Stand-in for the device plugin's expect script runner: runs send/expect rows over telnet.
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.telnet.TelnetClient;

public class ScriptTableTelnet {
    public static final TableFormat FORMAT = new TableFormat();

    static {
        FORMAT.addField(FieldFormat.create("send", 'S'));
        FORMAT.addField(FieldFormat.create("expect", 'S'));
    }

    private static final Pattern REFERENCE = Pattern.compile("\\{(env/)?([A-Za-z0-9_]+)\\}");

    private final int port;
    private final int connectTimeout;
    private final int readTimeout;
    private final RequestController request;
    private final String eol;

    public ScriptTableTelnet(Integer port, Integer connectTimeout, Integer readTimeout, RequestController request, String eol) {
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.request = request;
        this.eol = eol;
    }

    /**
     * For each row sends "send" (with {FIELD} from the variables' first record and {env/NAME}
     * from the request's environment) and the end of line, then reads until "expect" appears.
     * The result's configuration is what the last row read, without the echoed command and the
     * prompt.
     */
    public DataTable execute(String address, DataTable script, DataTable variables, TableFormat resultFormat) throws DeviceException {
        TelnetClient telnet = new TelnetClient();
        telnet.setConnectTimeout(connectTimeout);
        String read = "";
        try {
            telnet.connect(address, port);
            telnet.setSoTimeout(readTimeout);
            InputStream in = telnet.getInputStream();
            OutputStream out = telnet.getOutputStream();
            for (DataRecord row : script) {
                String send = substitute(row.getString("send"), variables);
                out.write((send + eol).getBytes());
                out.flush();
                read = readUntil(in, row.getString("expect"));
                if (read.startsWith(send)) {
                    read = read.substring(read.indexOf('\n') + 1);
                }
                read = read.substring(0, read.length() - row.getString("expect").length());
            }
        } catch (SocketTimeoutException ex) {
            throw new DeviceException("Timed out after " + readTimeout + " ms waiting for the device", ex);
        } catch (IOException ex) {
            throw new DeviceException(ex.getMessage(), ex);
        } finally {
            try {
                if (telnet.isConnected()) {
                    telnet.disconnect();
                }
            } catch (IOException ex) {
                // The script has ended either way.
            }
        }
        DataTable result = new DataTable(resultFormat);
        result.addRecord().setValue("configuration", read);
        return result;
    }

    private String substitute(String text, DataTable variables) {
        Map<String, Object> environment = request == null ? Map.of() : request.getEvaluator().getEnvironmentResolver().getEnvironment();
        Matcher matcher = REFERENCE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            Object value = matcher.group(1) != null ? environment.get(matcher.group(2))
                    : variables != null && variables.rec().hasField(matcher.group(2)) ? variables.rec().getValue(matcher.group(2)) : matcher.group();
            matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(value)));
        }
        return matcher.appendTail(sb).toString();
    }

    private static String readUntil(InputStream in, String expect) throws IOException, DeviceException {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < expect.length() || !sb.substring(sb.length() - expect.length()).equals(expect)) {
            int c = in.read();
            if (c < 0) {
                throw new DeviceException("The device closed the connection before '" + expect + "': " + sb.toString().trim());
            }
            sb.append((char) c);
        }
        return sb.toString();
    }
}
