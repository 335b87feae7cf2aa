/*
 * Stand-in for the FTP bookstore ftp.bookstore.example, which is outside this project. It hands
 * the FTP work on to Apache FtpServer and serves one folder, read-only, on port 21 with the login
 * that GeminiRefreshService and GeminiBookDnldService use. The folder holds the store under the
 * app's ftp_dir (/gemini): banner_portrait.jpg, updates.zip and one folder per title ID.
 * The tests start it on a folder they fill; by hand it serves stubs/bookstore (see README).
 */
package bookstore;

import java.io.File;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;

public class FtpBookstoreServer {

	/** Starts serving the folder; stop the returned server when done. */
	public static FtpServer start(File folder) throws FtpException {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setPort(21);
		serverFactory.addListener("default", listenerFactory.createListener());

		BaseUser user = new BaseUser();
		user.setName("public");
		user.setPassword("FTP_PASSWORD_PLACEHOLDER");
		user.setHomeDirectory(folder.getAbsolutePath());
		user.setAuthorities(Arrays.<Authority>asList(new ConcurrentLoginPermission(0, 0)));
		serverFactory.getUserManager().save(user);

		FtpServer server = serverFactory.createServer();
		server.start();
		return server;
	}

	public static void main(String[] args) throws FtpException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/bookstore");
		start(folder);
		System.out.println("FTP bookstore serving " + folder.getAbsolutePath() + " on port 21");
	}
}
