/*
 * Answers every request, whatever its HTTP method, by redirecting to the single target fixed at
 * construction; sendRedirect sends status 302 with a Location header.
 */
package net.os10000.bldsys.mod_webserver;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectServlet extends HttpServlet
{
    private String target;

    public RedirectServlet (String target)
    {
	this.target = target;
    }
    public void service (HttpServletRequest req, HttpServletResponse res)
	throws IOException
    {
	res.sendRedirect (target);
    }
}
