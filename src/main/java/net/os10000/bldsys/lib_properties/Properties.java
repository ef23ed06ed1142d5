package net.os10000.bldsys.lib_properties;

import java.io.FileInputStream;

public class Properties
{
    private static java.util.Properties props = new java.util.Properties();

    // a missing or unreadable file leaves every default in place
    public static void load (String file)
    {
	try (FileInputStream in = new FileInputStream (file)) {
	    props.load (in);
	} catch (Exception e) { }
    }
    // the value of "<full class name>.<key>"; where there is none, dflt is stored and returned
    public static String get (Class c, String key, String dflt)
    {
	String name = c.getName() + "." + key;
	String res  = props.getProperty (name);
	if (res == null && dflt != null) {
	    props.setProperty (name, dflt);
	    res = dflt;
	}
	return res;
    }
}
