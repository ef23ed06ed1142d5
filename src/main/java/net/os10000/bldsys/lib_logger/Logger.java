/*
 * Writes log lines and stack traces to standard output, each prefixed with the logger's name in
 * brackets.
 */
package net.os10000.bldsys.lib_logger;

public class Logger
{
    private String name;

    public Logger (String name)
    {
	this.name = name;
    }
    public synchronized void logln (String line)
    {
	System.out.println ("[" + name + "] " + line);
    }
    public synchronized void log_stacktrace (Exception e)
    {
	System.out.print ("[" + name + "] ");
	e.printStackTrace (System.out);
    }
    public void loop_indefinitely ()
    {
	logln ("cannot go on; waiting forever.");
	// Sleeps a minute at a time and ignores interrupts, so it never returns.
	while (true) {
	    try {
		Thread.sleep (60000);
	    } catch (InterruptedException e) { }
	}
    }
}
