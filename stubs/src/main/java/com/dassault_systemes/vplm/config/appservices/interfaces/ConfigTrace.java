package com.dassault_systemes.vplm.config.appservices.interfaces;

/**
 * Stand-in for the host server's trace utility. Writes each call as one line to System.err,
 * indented by nesting depth: TraceIn opens a level, TraceOut closes it.
 */
public class ConfigTrace
{
    private static int _iDepth = 0;

    public static synchronized void TraceIn(String component, String method)
    {
        write("> " + component + "." + method);
        _iDepth++;
    } // --- fin TraceIn

    public static synchronized void Trace(String component, String message)
    {
        write(component + ": " + message);
    } // --- fin Trace

    public static synchronized void TraceOut(String component)
    {
        _iDepth--;
        write("< " + component);
    } // --- fin TraceOut

    private static void write(String sLine)
    {
        StringBuilder sIndent = new StringBuilder();
        for (int i = 0; i < _iDepth; i++)
        {
            sIndent.append("  ");
        }
        System.err.println(sIndent + sLine);
    } // --- fin write
} // --- fin ConfigTrace
