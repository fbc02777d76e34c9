// Stand-in for a network device: a router on loopback whose configuration is a file.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPRequestPacket;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * The file running-config in its folder is its configuration. Telnet (plain text lines):
 * "Username:", "Password:", then a "router#" prompt; it echoes each command, answers
 * "show running-config" and "show version", takes "configure terminal" ... "end" as the new file
 * and says "% Invalid input" to anything else. The folder is served by FTP, TFTP and SCP too.
 */
public class Router {
    public static final String CONFIG_FILE = "running-config";
    private static final String LOOPBACK = "127.0.0.1";

    private final Path folder;
    private final String username;
    private final String password;
    private final ServerSocket telnet;
    private final FtpServer ftp;
    private final TFTP tftp = new TFTP();
    private final SshServer ssh;

    /**
     * Starts the router on loopback: ports are telnet, FTP, TFTP and SSH.
     */
    public Router(Path folder, String username, String password, int telnetPort, int ftpPort, int tftpPort, int sshPort) throws Exception {
        this.folder = folder.toAbsolutePath();
        this.username = username;
        this.password = password;
        Files.createDirectories(this.folder);
        if (!Files.exists(this.folder.resolve(CONFIG_FILE))) {
            Files.writeString(this.folder.resolve(CONFIG_FILE), "hostname router\n!\ninterface Ethernet0\n ip address 127.0.0.1 255.0.0.0\n!\n");
        }
        telnet = new ServerSocket(telnetPort, 50, InetAddress.getByName(LOOPBACK));
        Thread accept = new Thread(this::acceptTelnet, "telnet");
        accept.setDaemon(true);
        accept.start();

        FtpServerFactory ftpFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(LOOPBACK);
        listener.setPort(ftpPort);
        ftpFactory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        ftpFactory.setUserManager(users.createUserManager());
        BaseUser user = new BaseUser();
        user.setName(username);
        user.setPassword(password);
        user.setHomeDirectory(this.folder.toString());
        user.setAuthorities(List.<Authority>of(new WritePermission()));
        ftpFactory.getUserManager().save(user);
        ftp = ftpFactory.createServer();
        ftp.start();

        tftp.open(tftpPort, InetAddress.getByName(LOOPBACK));
        Thread tftpRequests = new Thread(this::acceptTftp, "tftp");
        tftpRequests.setDaemon(true);
        tftpRequests.start();

        ssh = SshServer.setUpDefaultServer();
        ssh.setHost(LOOPBACK);
        ssh.setPort(sshPort);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        ssh.setPasswordAuthenticator((name, pass, session) -> username.equals(name) && password.equals(pass));
        ssh.setFileSystemFactory(new VirtualFileSystemFactory(this.folder));
        ssh.setCommandFactory(new ScpCommandFactory());
        ssh.start();
    }

    public void stop() throws IOException {
        telnet.close();
        ftp.stop();
        tftp.close();
        ssh.stop(true);
    }

    private void acceptTelnet() {
        while (!telnet.isClosed()) {
            try {
                Socket socket = telnet.accept();
                Thread session = new Thread(() -> serve(socket), "telnet session");
                session.setDaemon(true);
                session.start();
            } catch (IOException ex) {
                // Closed by stop.
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            PrintStream out = new PrintStream(s.getOutputStream(), true, StandardCharsets.ISO_8859_1);
            out.print("Username: ");
            String name = readLine(in);
            out.print("Password: ");
            String pass = readLine(in);
            if (!username.equals(name) || !password.equals(pass)) {
                out.print("\r\n% Login invalid\r\n");
                return;
            }
            StringBuilder config = null;
            out.print("\r\nrouter#");
            for (String line = readLine(in); line != null; line = readLine(in)) {
                out.print(line + "\r\n");
                if (config != null) {
                    if (line.trim().equals("end")) {
                        Files.writeString(folder.resolve(CONFIG_FILE), config.toString());
                        config = null;
                    } else if (!line.isEmpty()) {
                        config.append(line).append('\n');
                    }
                } else if (line.trim().equals("show running-config")) {
                    for (String configLine : Files.readAllLines(folder.resolve(CONFIG_FILE))) {
                        out.print(configLine + "\r\n");
                    }
                } else if (line.trim().equals("show version")) {
                    out.print("Stand-in router, software version 1.0\r\n");
                } else if (line.trim().equals("configure terminal")) {
                    config = new StringBuilder();
                } else if (!line.trim().isEmpty()) {
                    out.print("% Invalid input\r\n");
                }
                out.print(config != null ? "router(config)#" : "router#");
            }
        } catch (IOException ex) {
            // The session ends with its connection.
        }
    }

    private void acceptTftp() {
        while (tftp.isOpen()) {
            try {
                TFTPPacket request = tftp.receive();
                if (request instanceof TFTPRequestPacket) {
                    Thread transfer = new Thread(() -> transferTftp((TFTPRequestPacket) request), "tftp transfer");
                    transfer.setDaemon(true);
                    transfer.start();
                }
            } catch (Exception ex) {
                // A bad packet is dropped; closing by stop ends the loop.
            }
        }
    }

    /**
     * Serves one TFTP read or write of a file in the folder, from a port of its own; an existing
     * file is overwritten. Netascii line ends are the folder's newlines.
     */
    private void transferTftp(TFTPRequestPacket request) {
        TFTP session = new TFTP();
        InetAddress client = request.getAddress();
        int port = request.getPort();
        try {
            session.open(0, InetAddress.getByName(LOOPBACK));
            session.setSoTimeout(5000);
            boolean ascii = request.getMode() == TFTP.NETASCII_MODE;
            Path file = folder.resolve(request.getFilename()).normalize();
            if (!file.startsWith(folder) || request instanceof TFTPReadRequestPacket && !Files.isRegularFile(file)) {
                session.send(new TFTPErrorPacket(client, port, TFTPErrorPacket.FILE_NOT_FOUND, "File not found: " + request.getFilename()));
                return;
            }
            if (request instanceof TFTPReadRequestPacket) {
                byte[] data = Files.readAllBytes(file);
                if (ascii) {
                    data = new String(data, StandardCharsets.ISO_8859_1).replace("\n", "\r\n").getBytes(StandardCharsets.ISO_8859_1);
                }
                int offset = 0;
                for (int block = 1; ; block++) {
                    int length = Math.min(TFTPDataPacket.MAX_DATA_LENGTH, data.length - offset);
                    session.send(new TFTPDataPacket(client, port, block, data, offset, length));
                    session.receive();
                    offset += length;
                    if (length < TFTPDataPacket.MAX_DATA_LENGTH) {
                        return;
                    }
                }
            }
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            session.send(new TFTPAckPacket(client, port, 0));
            // The file is written before the last block is acknowledged, so it is there when the
            // client's upload returns.
            for (boolean last = false; !last; ) {
                TFTPDataPacket data = (TFTPDataPacket) session.receive();
                received.write(data.getData(), data.getDataOffset(), data.getDataLength());
                last = data.getDataLength() < TFTPDataPacket.MAX_DATA_LENGTH;
                if (last) {
                    String text = received.toString(StandardCharsets.ISO_8859_1);
                    Files.write(file, (ascii ? text.replace("\r\n", "\n") : text).getBytes(StandardCharsets.ISO_8859_1));
                }
                session.send(new TFTPAckPacket(client, port, data.getBlockNumber()));
            }
        } catch (Exception ex) {
            // The transfer is abandoned; the client times out.
        } finally {
            session.close();
        }
    }

    /**
     * A line without its carriage return and the NUL a telnet client may send after it.
     */
    private static String readLine(BufferedReader in) throws IOException {
        String line = in.readLine();
        return line == null ? null : line.replace("\0", "").replace("\r", "");
    }

    /**
     * Arguments: FOLDER USERNAME PASSWORD [TELNET FTP TFTP SSH] (ports, default 2323 2121 6969 2222).
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: Router FOLDER USERNAME PASSWORD [TELNET FTP TFTP SSH]");
            return;
        }
        int[] ports = {2323, 2121, 6969, 2222};
        for (int i = 3; i < args.length && i < 7; i++) {
            ports[i - 3] = Integer.parseInt(args[i]);
        }
        new Router(Path.of(args[0]), args[1], args[2], ports[0], ports[1], ports[2], ports[3]);
        System.out.println("router on " + LOOPBACK + ": telnet " + ports[0] + ", ftp " + ports[1] + ", tftp " + ports[2] + ", ssh " + ports[3]);
        Thread.currentThread().join();
    }
}
