/*
 * Adds per-directory HTTP Basic authentication on top of Serv for the subdirectories of the shared
 * root. ensure_authorisation takes the last two URI segments as directory and file name. It
 * rejects names containing slashes, any request for pwd.txt, and directories without a readable
 * pwd.txt. It then checks the decoded Authorization header against the lines of that pwd.txt. Each
 * failure sends an error response and returns false. On success the names are left in the auth_dir
 * and auth_file instance fields for the subclass, so the check and every later use of those fields
 * must run under the same lock.
 */
package net.os10000.bldsys.app_share;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;

public class ServAuth extends Serv {
    /**
     * Overwritten by every call to ensure_authorisation; they hold raw URL-decoded names, not
     * paths.
     */
    public String auth_dir;
    public String auth_file;
    /**
     * For "/dir_dir_file/photos/a%20b.jpg" group 1 is "photos" and group 2 is "a%20b.jpg"; for
     * "/dir_dir/photos/" group 2 is empty.
     */
    private Pattern dir_file = Pattern
            .compile("^.*/([^/]+)/([^/]*)$");

    public ServAuth(Logger logger, String jar_prefix, String fn, int depth) {
        super(logger, jar_prefix, fn, depth);
    }

    /**
     * Returns the lines of the file as a set; on a read error it returns whatever was read so far,
     * possibly nothing, and every credential not in that set is rejected.
     */
    public Set fetch(File pwf) {
        Set res = new HashSet();
        try {
            LineNumberReader lnr = new LineNumberReader(new FileReader(pwf));
            String uid_pwd = lnr.readLine();
            while (uid_pwd != null) {
                res.add(uid_pwd);
                uid_pwd = lnr.readLine();
            }
            lnr.close();
        } catch (Exception e) {
            logger.log_stacktrace(e);
        }
        return res;
    }

    public boolean ensure_authorisation(HttpServletRequest req,
            HttpServletResponse res) throws ServletException, IOException {
        boolean rc = true;

        // parse request URI
        String uri = req.getRequestURI().replace(File.separatorChar, '/');
        Matcher m = dir_file.matcher(uri);
        if (!m.matches()) {
            logger.logln("error 404 for uri '" + uri + "'.");
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            rc = false;
        }
        // authorisation for which dir and file?
        if (rc) {
            char fs = '/';
            char bs = '\\';
            // Decoding happens after matching, so an encoded "%2F" only turns into a slash here,
            // and the following check catches it.
            auth_dir = URL_Decode(m.group(1));
            auth_file = URL_Decode(m.group(2));
            if (auth_dir.indexOf(fs) > -1 || auth_file.indexOf(fs) > -1
                    || auth_dir.indexOf(bs) > -1
                    || auth_file.indexOf(bs) > -1) {
                logger.logln("error 403 for dir='" + auth_dir + "', "
                        + "file='" + auth_file + "'.");
                res.sendError(HttpServletResponse.SC_FORBIDDEN);
                rc = false;
            }
        }

        // are we allowed to read the requested auth_file?
        if (rc && (auth_file.toLowerCase().indexOf("pwd.txt") > -1)) {
            logger.logln("error 403 for dir='" + auth_dir + "', "
                    + "file='" + auth_file + "' (not allowed to read 'pwd.txt')."
                    );
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            rc = false;
        }

        // is there a pwd.txt in this directory?
        File pwf = null;
        if (rc) {
            // A directory counts as shared only if it has a readable pwd.txt.
            File d = new File(pfx_files + File.separator + auth_dir);
            pwf = new File(d, "pwd.txt");
            if (!pwf.canRead()) {
                logger.logln("error 403 for dir='" + auth_dir + "', "
                        + "file='" + auth_file + "'; "
                        + "there is no file 'pwd.txt' in this directory.");
                res.sendError(HttpServletResponse.SC_FORBIDDEN);
                rc = false;
            }
        }

        // was there any authorisation passed?
        String auth = "";
        if (rc) {
            auth = req.getHeader("Authorization");
            if (auth == null) {
                logger.logln("error 401 for dir='" + auth_dir + "', "
                        + "file='" + auth_file + "'; "
                        + "there is no authentication header.");
                // The realm is the directory name, which makes the browser prompt for credentials
                // for that directory.
                res.setHeader("WWW-Authenticate", "Basic realm=\"" + auth_dir
                        + "\"");
                res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                rc = false;
            }
        }

        // does it start with 'Basic '
        if (rc && (!auth.startsWith("Basic "))) {
            logger.logln("error 503 for dir='" + auth_dir + "', "
                    + "file='" + auth_file + "'; "
                    + "(only basic authentication).");
            res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            rc = false;
        }

        // does it contain something
        if (rc && (auth.length() < 7)) {
            logger.logln("error 404 for dir='" + auth_dir + "', "
                    + "file='" + auth_file + "'; "
                    + "(nothing after 'Basic'.");
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            rc = false;
        }

        // is it base64
        String both = "";
        if (rc) {
            String enc = auth.substring(6);
            try {
                byte[] buf = Base64.getDecoder().decode(enc);
                // Basic credentials decode to "user:password"; they are decoded with the platform
                // default charset.
                both = new String(buf);
            } catch (Exception e) {
                logger.logln("error 404 for dir='" + auth_dir + "', "
                        + "file='" + auth_file + "'; "
                        + "(argument not BASE64.");
                res.sendError(HttpServletResponse.SC_BAD_REQUEST);
                rc = false;
            }
        }

        // are both uid and password correct?
        if (rc) {
            // pwd.txt is read again on every request, so edits apply at once; a match must equal
            // one whole line exactly, including whitespace.
            if (!fetch(pwf).contains(both)) {
                logger.logln("error 401 for dir='" + auth_dir + "', "
                        + "file='" + auth_file + "'; "
                        + "(uid/pwd don't in 'pwd.txt').");
                res.setHeader("WWW-Authenticate", "Basic realm=\"" + auth_dir
                        + "\"");
                res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                rc = false;
            }
        }
        return rc;
    }
}
