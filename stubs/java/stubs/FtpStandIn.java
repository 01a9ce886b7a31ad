package stubs;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stands in for the user's FTP server that FtpServerActivity uploads a file to (the address typed
 * into FtpLoginDialog, the port from the ftpServerPort setting). It is not written here: it is
 * Apache FtpServer (org.apache.ftpserver:ftpserver-core from Maven Central, test scope), set up on
 * the loopback address with a free port and passive mode there, and one account whose home folder
 * the caller gives, with write permission. A wrong password gets 530, as from any FTP server.
 */
public class FtpStandIn {
    private final FtpServer server;
    private final int port;

    public FtpStandIn(File home, String user, String password) throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(host());
        listener.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(host());
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());

        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager manager = users.createUserManager();
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.getAbsolutePath());
        account.setAuthorities(Collections.singletonList(new WritePermission()));
        manager.save(account);
        factory.setUserManager(manager);

        server = factory.createServer();
        server.start();
        port = ((Listener) factory.getListener("default")).getPort();
    }

    /** The host to type into FtpLoginDialog. */
    public static String host() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /** The port, for the ftpServerPort setting. */
    public int port() {
        return port;
    }

    public void stop() {
        server.stop();
    }
}
