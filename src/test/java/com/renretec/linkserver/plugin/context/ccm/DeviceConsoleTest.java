/*
 * Runs backups, restores, file transfers and scripts from the console against a Router started
 * once per class on free local ports, with its files in a temporary folder. Tests build console
 * lines that select a named sequence and its parameters. backupChangeRestore checks that restoring
 * the first backup brings running-config back to its original text. The tests share the router and
 * folder, so each writes the files it relies on first.
 */
package com.renretec.linkserver.plugin.context.ccm;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Router;

import static com.renretec.linkserver.plugin.context.ccm.ConsoleTestSupport.CONFIG;
import static com.renretec.linkserver.plugin.context.ccm.ConsoleTestSupport.DEVICE;
import static com.renretec.linkserver.plugin.context.ccm.ConsoleTestSupport.enabledDevice;
import static com.renretec.linkserver.plugin.context.ccm.ConsoleTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Backups, restores, transfers and scripts from the console against the router stand-in.
 */
public class DeviceConsoleTest {
    /**
     * The text running-config must hold after a restore.
     */
    private static final String ORIGINAL = "hostname router\n!\ninterface Ethernet0\n ip address 127.0.0.1 255.0.0.0\n!\n";

    private static Path folder;
    private static Router router;
    private static int telnet;
    private static int ftp;
    private static int tftp;
    private static int ssh;

    @BeforeClass
    public static void startRouter() throws Exception {
        folder = Files.createTempDirectory("router");
        // Free ports are found by binding to port 0 and reading the chosen port; the sockets close
        // before the Router binds them, so another process could take a port in between.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0); ServerSocket c = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
            telnet = a.getLocalPort();
            ftp = b.getLocalPort();
            ssh = c.getLocalPort();
            // TFTP runs over UDP, so its port comes from a datagram socket.
            tftp = d.getLocalPort();
        }
        router = new Router(folder, "admin", "secret", telnet, ftp, tftp, ssh);
    }

    @AfterClass
    public static void stopRouter() throws Exception {
        router.stop();
    }

    private static String useSequence(String name, String... parameters) {
        String set = "set " + DEVICE + " ccmConfigurationManagement ";
        // Sets both sequence names in one line, then adds each parameter to both parameter groups
        // in a second; e.g. port=21 becomes ccmBackupParameters.port=21
        // ccmRestoreParameters.port=21.
        StringBuilder sb = new StringBuilder(set + "\"ccmBackupSequence=" + name + "\" \"ccmRestoreSequence=" + name + "\"\n" + set);
        for (String parameter : parameters) {
            sb.append(" ccmBackupParameters.").append(parameter).append(" ccmRestoreParameters.").append(parameter);
        }
        return sb.toString();
    }

    private static String cisco() {
        // This sequence logs in over telnet, so only the telnet port and credentials are passed.
        return useSequence("Cisco IOS", "telnetPort=" + telnet, "username=admin", "password=secret");
    }

    /**
     * Builds a direct call of the protocol's Upload function, e.g. ftpUpload, against the local
     * router.
     */
    private static String upload(String protocol, int port, String filename, String data) {
        return "call " + DEVICE + " " + protocol + "Upload serverAddress=127.0.0.1 port=" + port + " username=admin password=secret filename="
                + filename + " \"data=" + data + "\"";
    }

    /**
     * Backs up, changes the router's file by FTP, backs up again, then restores the first backup.
     */
    private static String backupChangeRestore(String sequence) throws Exception {
        // The file is reset first because earlier tests may have changed it.
        Files.writeString(folder.resolve("running-config"), ORIGINAL);
        String backup = "call " + DEVICE + " backupConfiguration";
        // Between the two backups the file is overwritten by FTP with 'hostname changed'; the
        // restore ticks row 0, the first backup, and confirms with two ok lines.
        String out = run(enabledDevice(sequence, backup, "get " + DEVICE + " configurations", upload("ftp", ftp, "running-config", "hostname changed"),
                backup, "action " + DEVICE + " restoreConfiguration", "0 restore=true", "ok", "ok"));
        assertEquals(ORIGINAL, Files.readString(folder.resolve("running-config")));
        return out;
    }

    @Test
    public void ciscoSequenceBacksUpAndRestoresOverTelnet() throws Exception {
        String out = backupChangeRestore(cisco());
        // Over telnet the stored text has CRLF line ends, so each newline of ORIGINAL is replaced
        // by CRLF.
        assertTrue(out.contains("configuration=" + ORIGINAL.replace("\n", "\r\n") + ", baseline=false"));
        // The second backup shows 'changed' as inserted text.
        assertTrue(out.contains("<span style=\"background:#65d665;font-weight:bold;\">changed</span>"));
        assertTrue(out.contains("Restore Succeeded"));
    }

    @Test
    public void ciscoBackupFailuresCarryTheirMessages() throws Exception {
        String set = "set " + DEVICE + " ccmConfigurationManagement ";
        String backup = "call " + DEVICE + " backupConfiguration";
        // Three failing backups: a wrong password, an unknown protocol name, and a sequence whose
        // expression runs an unknown expect script.
        String out = run(enabledDevice(cisco(), set + "ccmBackupParameters.password=wrong", backup,
                set + "ccmBackupParameters.password=secret ccmBackupParameters.protocol=pigeon", backup,
                "add " + CONFIG + " ccmConfiguration name=unknown \"backup.expression={executeExpectScript(\\\"nope\\\", \\\"telnet\\\")}\"",
                set + "ccmBackupSequence=unknown", backup));
        assertTrue(out.contains("successful=false, error=The device closed the connection before 'router#': % Login invalid"));
        assertTrue(out.contains("successful=false, error=Unknown control protocol: pigeon"));
        assertTrue(out.contains("successful=false, error=Script not found: 'nope'"));
    }

    private void transfer(String sequence, String protocol, int port, String missing) throws Exception {
        // File transfer sequences take server address, port and credentials instead of a telnet
        // port.
        String out = backupChangeRestore(useSequence(sequence, "serverAddress=127.0.0.1", "port=" + port, "username=admin", "password=secret"));
        // Unlike the telnet case, file transfers keep the file's own LF line ends.
        assertTrue(out.contains("configuration=" + ORIGINAL + ", baseline=false"));
        assertTrue(out.contains("Restore Succeeded"));
        String download = "call " + DEVICE + " " + protocol + "Download serverAddress=127.0.0.1 port=" + port + " username=admin password=secret filename=";
        // A fresh run with only the device uploads a file named direct, downloads it, then asks
        // for a file that does not exist.
        out = run("device r1 127.0.0.1", upload(protocol, port, "direct", "hostname direct"), download + "direct", download + "missing");
        assertEquals("hostname direct", Files.readString(folder.resolve("direct")).trim());
        assertTrue(out.contains("0: configuration=hostname direct\n0: configuration=hostname direct"));
        // The missing-file error text differs by protocol, so each test passes its own.
        assertTrue(out.contains("error: " + missing));
    }

    @Test
    public void ftpSequenceAndFunctions() throws Exception {
        transfer("D-Link DFL-800", "ftp", ftp, "Configuration file not found: missing");
    }

    @Test
    public void scpTransfersUseTheDirectory() throws Exception {
        // The sub directory must exist under the folder before the upload writes into it.
        Files.createDirectories(folder.resolve("sub"));
        String where = " serverAddress=127.0.0.1 port=" + ssh + " username=admin password=secret directory=sub filename=f";
        String out = run("device r1 127.0.0.1", "call " + DEVICE + " scpUpload" + where + " data=x", "call " + DEVICE + " scpDownload" + where);
        assertEquals("x", Files.readString(folder.resolve("sub/f")));
        assertTrue(out.endsWith("0: configuration=x\n"));
    }

    @Test
    public void tftpSequenceAndFunctions() throws Exception {
        transfer("CalAmp", "tftp", tftp, "Error code 1 received: File not found: missing");
        // An empty file is reported by tftpDownload as not found.
        Files.writeString(folder.resolve("empty"), "");
        assertTrue(run("device r1 127.0.0.1", "call " + DEVICE + " tftpDownload serverAddress=127.0.0.1 port=" + tftp + " filename=empty")
                .contains("error: Configuration file not found: empty"));
    }

    @Test
    public void scpSequenceAndFunctions() throws Exception {
        transfer("Alcatel", "scp", ssh, "SCP download of missing failed");
    }

    @Test
    public void runConfigurationScriptShowsTheScriptOutput() throws Exception {
        // The same inputs are given once to the function and once as the action's dialog row.
        String input = "\"ccmScriptName=show version\" telnetPort=" + telnet + " sshUsername=admin sshPassword=secret";
        String out = run(enabledDevice("call " + DEVICE + " runConfigurationScript " + input,
                "action " + DEVICE + " runConfigurationScript", "0 " + input, "ok"));
        assertTrue(out.contains("0: successful=true, error=null, scriptOutput=Stand-in router, software version 1.0"));
        assertTrue(out.contains("Run Configuration Script: \n0: successful=true, error=null, scriptOutput=Stand-in router"));
    }
}
