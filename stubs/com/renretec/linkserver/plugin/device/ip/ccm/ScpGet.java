// Stand-in for the device plugin's SCP download (sshd-scp client, password login).
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;

import java.io.IOException;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.scp.client.ScpClient;
import org.apache.sshd.scp.client.ScpClientCreator;

public class ScpGet {
    public static final TableFormat FORMAT_SETTINGS = new TableFormat(1, 1);

    static {
        FORMAT_SETTINGS.addField(FieldFormat.create("port", 'I'));
        FORMAT_SETTINGS.addField(FieldFormat.create("username", 'S'));
        FORMAT_SETTINGS.addField(FieldFormat.create("password", 'S'));
        FORMAT_SETTINGS.addField(FieldFormat.create("filename", 'S'));
    }

    private static final long TIMEOUT = 10000;

    private final String address;
    protected final DataRecord settings;

    public ScpGet(String address, DataRecord settings, TableFormat resultFormat) {
        this.address = address;
        this.settings = settings;
    }

    public String execute() throws DeviceException {
        return new String(transfer(null));
    }

    /**
     * Logs in with the settings' password, then downloads the file, or uploads data when given.
     */
    protected byte[] transfer(byte[] data) throws DeviceException {
        SshClient client = SshClient.setUpDefaultClient();
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        client.start();
        try (ClientSession session = client.connect(settings.getString("username"), address, settings.getInt("port")).verify(TIMEOUT).getSession()) {
            session.addPasswordIdentity(settings.getString("password"));
            session.auth().verify(TIMEOUT);
            ScpClient scp = ScpClientCreator.instance().createScpClient(session);
            if (data == null) {
                return scp.downloadBytes(settings.getString("filename"));
            }
            scp.upload(data, settings.getString("filename"), EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE), null);
            return data;
        } catch (IOException ex) {
            throw new DeviceException("SCP " + (data == null ? "download" : "upload") + " of " + settings.getString("filename") + " failed: " + ex.getMessage(), ex);
        } finally {
            client.stop();
        }
    }
}
