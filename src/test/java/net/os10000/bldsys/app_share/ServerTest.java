/*
 * Starts one server for the whole class against a temporary share folder and checks its HTTP
 * behaviour from outside through HttpURLConnection. Setup builds the share, picks a port, writes
 * and loads a properties file naming folder, address and port, then starts the server. Every test
 * reuses the static port, and helpers build requests, read bodies only after asserting 200, encode
 * Basic credentials and repeat requests across threads.
 */
package net.os10000.bldsys.app_share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

public class ServerTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set once in start before the server is built; request reads it for every URL.
     */
    static int port;

    @BeforeClass
    public static void start () throws Exception
    {
	File share = tmp.newFolder("share");
	write(new File(share, "a.txt"), "hello");
	new File(share, "sec").mkdir();
	// sec and sec2 hold a pwd.txt of user:password lines and open has none; the tests expect only
	// the former to be listed and readable with credentials.
	write(new File(share, "sec/pwd.txt"), "alice:secret\n");
	write(new File(share, "sec/in.txt"), "inner data");
	new File(share, "sec2").mkdir();
	write(new File(share, "sec2/pwd.txt"), "bob:pw\n");
	write(new File(share, "sec2/in2.txt"), "other data");
	// 4294967301 is 2^32 + 5, beyond int range, so a length cut to 32 bits would read as 5 and
	// requestRules would catch it.
	try (RandomAccessFile big = new RandomAccessFile(new File(share, "big.bin"), "rw")) { big.setLength(4294967301L); }
	new File(share, "open").mkdir();
	write(new File(share, "open/o.txt"), "x");
	// Binding port 0 lets the system pick a free port; the socket closes at once so the server can
	// bind it.
	try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }

	java.util.Properties p = new java.util.Properties();
	// Keys follow Properties.get: full class name, a dot, then the key.
	p.setProperty("net.os10000.bldsys.app_share.Serv.files", share.getPath());
	p.setProperty("net.os10000.bldsys.mod_webserver.Server.address", "127.0.0.1");
	p.setProperty("net.os10000.bldsys.mod_webserver.Server.port", "" + port);
	File props = tmp.newFile("app_share.properties");
	try (OutputStream out = new FileOutputStream(props)) { p.store(out, null); }
	// Loaded before the server is built so its settings point at this share and port.
	Properties.load(props.getPath());

	new Server(new Logger("test"), "net/os10000/bldsys/app_share/data").start();
    }

    static void write (File f, String text) throws Exception
    {
	Files.write(f.toPath(), text.getBytes());
    }

    static HttpURLConnection request (String method, String path, String auth) throws Exception
    {
	HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
	c.setRequestMethod(method);
	// Left off so rootRedirectsToListing sees the 302 itself instead of its target.
	c.setInstanceFollowRedirects(false);
	if (auth != null) c.setRequestProperty("Authorization", auth);
	return c;
    }

    static String body (HttpURLConnection c) throws Exception
    {
	// Any status other than 200 fails here, before the stream is read.
	assertEquals(200, c.getResponseCode());
	try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes()); }
    }

    static String basic (String uid_pwd)
    {
	return "Basic " + Base64.getEncoder().encodeToString(uid_pwd.getBytes());
    }

    static Callable<Object> repeat (String path, String auth, String expected)
    {
	return () -> {
	    // 200 sequential requests per task; one wrong body fails the task.
	    for (int i = 0; i < 200; i++) assertTrue(body(request("GET", path, auth)).contains(expected));
	    return null;
	};
    }

    @Test
    public void rootRedirectsToListing () throws Exception
    {
	HttpURLConnection c = request("GET", "/", null);
	assertEquals(302, c.getResponseCode());
	// endsWith, because the Location header may be an absolute URL.
	assertTrue(c.getHeaderField("Location").endsWith("/dir/Dir.html"));
    }

    @Test
    public void listsFilesAndProtectedFolders () throws Exception
    {
	String page = body(request("GET", "/dir/Dir.html", null));
	assertTrue(page.contains("href=\"../jar/format.css\""));
	assertTrue(page.contains("<a href=\"../dir_file/a.txt\">a.txt</a>"));
	assertTrue(page.contains("<a href=\"../dir_dir/sec/\">"));
	// Folders without a pwd.txt, like open, are not linked.
	assertFalse(page.contains("dir_dir/open"));
    }

    @Test
    public void servesFile () throws Exception
    {
	assertEquals("hello", body(request("GET", "/dir_file/a.txt", null)));
    }

    @Test
    public void listsProtectedFolder () throws Exception
    {
	String page = body(request("GET", "/dir_dir/sec/", basic("alice:secret")));
	assertTrue(page.contains("<a href=\"../../dir_dir_file/sec/in.txt\">in.txt</a>"));
    }

    @Test
    public void servesProtectedFile () throws Exception
    {
	// The three tasks below run in parallel, 200 requests each; get rethrows any failure wrapped
	// in ExecutionException, which fails the test.
	assertEquals("inner data", body(request("GET", "/dir_dir_file/sec/in.txt", basic("alice:secret"))));
	// requests for two folders at once each keep their own folder
	for (Future<Object> run : Executors.newFixedThreadPool(3).invokeAll(Arrays.asList(
		repeat("/dir_dir_file/sec/in.txt", basic("alice:secret"), "inner data"),
		repeat("/dir_dir_file/sec2/in2.txt", basic("bob:pw"), "other data"),
		repeat("/dir_dir/sec2/", basic("bob:pw"), "sec2/in2.txt"))))
	    run.get();
    }

    @Test
    public void servesStylesheet () throws Exception
    {
	assertTrue(body(request("GET", "/jar/format.css", null)).contains("{"));
    }

    @Test
    public void requestRules () throws Exception
    {
	HttpURLConnection head = request("HEAD", "/dir_file/a.txt", null);
	assertEquals(5, head.getContentLength());
	assertEquals("", body(head));
	// getContentLengthLong is needed because getContentLength returns -1 once the length exceeds
	// Integer.MAX_VALUE.
	assertEquals(4294967301L, request("HEAD", "/dir_file/big.bin", null).getContentLengthLong());
	assertEquals(501, request("DELETE", "/dir/Dir.html", null).getResponseCode());
	// %2F is an encoded slash; the request must not reach sec/pwd.txt through the unauthenticated
	// dir_file path.
	assertEquals(403, request("GET", "/dir_file/sec%2Fpwd.txt", null).getResponseCode());
    }

    @Test
    public void authorisationRules () throws Exception
    {
	HttpURLConnection none = request("GET", "/dir_dir/sec/", null);
	assertEquals(401, none.getResponseCode());
	assertEquals("Basic realm=\"sec\"", none.getHeaderField("WWW-Authenticate"));
	assertEquals(401, request("GET", "/dir_dir/sec/", basic("alice:wrong")).getResponseCode());
	// Any scheme other than Basic gets 503, while a Basic value that is not valid Base64 gets 400.
	assertEquals(503, request("GET", "/dir_dir/sec/", "Digest abc").getResponseCode());
	assertEquals(400, request("GET", "/dir_dir/sec/", "Basic !!!").getResponseCode());
	// Valid credentials do not open a folder lacking pwd.txt, and the password file itself stays
	// unreadable whatever its letter case.
	assertEquals(403, request("GET", "/dir_dir/open/", basic("alice:secret")).getResponseCode());
	assertEquals(403, request("GET", "/dir_dir_file/sec/pwd.txt", basic("alice:secret")).getResponseCode());
	assertEquals(403, request("GET", "/dir_dir_file/sec/PWD.TXT", basic("alice:secret")).getResponseCode());
    }
}
