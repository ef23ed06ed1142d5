/*
 * Serves HTML pages built from a template resource that is loaded once per servlet, with its
 * _HEADER_, _FOOTER_ and _BODY_ placeholders filled in on each request. service accepts GET, POST
 * and HEAD, answers anything else with 501, then calls make_page and writes the bytes with
 * no-cache headers, leaving out the body for HEAD. Subclasses supply the body through make_body or
 * replace service entirely. The static pfx_files root directory is shared by all subclasses and is
 * set by whichever instance is constructed first.
 */
package net.os10000.bldsys.app_share;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

public abstract class Serv extends HttpServlet
{
	/**
	 * Number of "../" steps make_header puts in front of jar/ links, so the stylesheet and image
	 * resolve from the servlet's URL depth.
	 */
	protected int my_dir_depth;
	protected String title;
	protected String page;
	protected String jar_prefix;
	protected String content_type;
	protected Logger logger;
	/**
	 * Static, so every servlet subclass serves from the same root directory; it stays null until
	 * the first constructor runs.
	 */
	protected static String pfx_files = null;
	protected static final String quote = "\"";

	/**
	 * On an encoding exception the stack trace is logged and an empty string is returned.
	 */
	protected String URL_Encode (String x)
	{
        String res = "";
		try {
			res = URLEncoder.encode (x, "UTF-8");
		} catch (Exception e) { logger.log_stacktrace(e); }
		return res;
	}
	protected String URL_Decode (String x)
	{
        String res = "";
		try {
			res = URLDecoder.decode (x, "UTF-8");
		} catch (Exception e) { logger.log_stacktrace(e); }
		return res;
	}
	/**
	 * Returns the entry names sorted ascending, or null if listing fails, for example when the
	 * path is not a readable directory.
	 */
	protected List file_list(String path)
	{
		List res = null;
		try {
			res = Arrays.asList(new File(path).list());
			Collections.sort(res);
        } catch (Exception e) { logger.log_stacktrace(e); }
		return res;
	}
	/**
	 * Reads the resource jar_prefix/fn through the context class loader, decoding with the
	 * platform default charset; at most 10000 characters are kept and any further content is
	 * dropped.
	 */
	public String fetch (String fn)
	{
		String filename = "" + jar_prefix + "/" + fn;
		int cnt = 0;
		char[] buf = new char[10000];
		try {
		    ClassLoader loader = Thread.currentThread().getContextClassLoader();
		    URL u = loader.getResource(filename);
		    InputStreamReader in = new InputStreamReader (u.openStream());
		    int n;
		    while (cnt < buf.length && (n = in.read (buf, cnt, buf.length - cnt)) > 0) cnt += n;
		    in.close();
		} catch (Exception e) {
		    logger.logln ("Serv.java/fetch(" + filename + "): " +
			"exception (streamreader didn't work).");
		    logger.log_stacktrace(e);
		    logger.loop_indefinitely();
		}
		return new String (buf, 0, cnt);
	}
	/**
	 * With depth 2, up becomes "../../", so the stylesheet link is "../../jar/format.css".
	 */
	protected String make_header (String title, int depth)
	{
	    String up = "";
	    while (depth-- > 0) up += "../";
	    return ""
		+ "<"+"!DOCTYPE HTML PUBLIC "+quote+"-//W3C//DTD HTML 3.2//EN"+quote+">\n"
		+ "<html>\n"
		+ "<head>\n"
		+ "<meta http-equiv="+quote+"expires"+quote+" content="+quote+"0"+quote+">\n"
		+ "<title> " + title + " </title>\n"
		+ "<link rel="+quote+"stylesheet"+quote+" type="+quote+"text/css"+quote+" "
		+ "href="+quote+up+"jar/format.css"+quote+">\n"
		+ "</head>\n"
	    	+ "<body>\n"
	    	+ "<table width="+quote+"100%"+quote+">\n"
	    	+ "        <tr>\n"
		+ "\t\t<td width="+quote+"20%"+quote+" align="+quote+"center"+quote+">"
		+ "<a href="+quote+"http://www.share-home.example/fs/java/app_share/index.html"+quote+">"
		+ "<img src="+quote+up+"jar/copyleft.gif"+quote+"></img></a></td>\n"
	    	+ "\t\t<td width="+quote+"60%"+quote+" align="+quote+"center"+quote+">"
		+ "<h1>The Share</h1>"
		+ "</td>\n"
	    	+ "\t\t<td width="+quote+"20%"+quote+" align="+quote+"center"+quote+"></td>\n"
	    	+ "</table>\n"
	    	+ "<hr>\n"
		+ ""
                +"";
	}
	protected String make_footer ()
	{
	    return ""
	     	+ "<hr>\n"
	     	+ "</body>\n"
	     	+ "</html>\n";
	}
	public Serv (Logger logger, String jar_prefix, String fn, int depth)
	{
		this.logger     = logger;
		this.jar_prefix = jar_prefix;
	        this.title      = fn;
	        // The template is fetched once here, so each instance keeps serving the page text it
	        // read at construction.
	        this.page       = fetch(fn+".html");
	        this.my_dir_depth = depth;
	        // Only the first instance reads the "files" property, falling back to the process
	        // working directory.
	        if (pfx_files == null) {
			pfx_files  = Properties.get (Serv.class, "files", 
						System.getProperty("user.dir"));
		}
	}
    public String getServletInfo ()
    {
	return "servlet to provide Infopack Wiki functionality";
    }
    public void service (HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	String method = req.getMethod();
	boolean headOnly = false;

	// Set header and body only flags
	if (method.equalsIgnoreCase("get")) {
	} else if (method.equalsIgnoreCase("post")) {
	} else if (method.equalsIgnoreCase("head")) {
	    headOnly = true;
	} else {
	    res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
	    return;
	}
	// The MIME type is guessed from the request URI; make_body may overwrite content_type during
	// make_page, before it is sent at the setContentType call.
	this.content_type = getServletContext().getMimeType(req.getRequestURI());

	byte[] output = make_page(req);
	if (output != null) {
	    // The modification time is always the current time, which together with no-cache makes
	    // every response look fresh.
	    long  lastModified = System.currentTimeMillis();
	    res.setStatus(res.SC_OK);
	    res.setContentLength(output.length);
	    res.setHeader("Cache-Control", "no-cache");
	    res.setDateHeader("Last-modified", lastModified);
	    res.setContentType(this.content_type);
	    if (!headOnly) {
		OutputStream out = res.getOutputStream();
		out.write( output );
		out.close();
	    }
	}
    }
    public byte[] render_page ()
    {
	// The body is built first, so make_body side effects such as setting content_type happen
	// before the page is assembled.
	String body     = make_body();
    	String header   = make_header(title, my_dir_depth);
    	String footer   = make_footer();

    	String out_page = page;
    	out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_HEADER_", header);
    	out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_FOOTER_", footer);
    	// The body is substituted last, so placeholder-like text inside the generated body is not
    	// touched by the header and footer replacements.
    	out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_BODY_"  , body  );

        // Encoded with the platform default charset.
        return out_page.getBytes();
    }
    /**
     * Hook for subclasses that need the request; the default ignores it and renders the page.
     */
    public byte[] make_page (HttpServletRequest req)
            throws ServletException, IOException
    {
	return render_page();
    }
    /**
     * Fallback text, shown only by a subclass that does not override make_body.
     */
    public String make_body ()
    {
	return "you should never get here!";
    }
}
