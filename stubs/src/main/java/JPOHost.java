import java.io.BufferedReader;
import java.io.InputStreamReader;

import matrix.db.Context;

/**
 * Stand-in for the host server: it does the server's part and no more. Each line of standard
 * input, split on white space, is one call, made as the server makes it: a new instance of the
 * program class, then mxMain with the same arguments. The result, TRUE or FALSE, is printed on a
 * line of its own; an exception prints one ERROR line and reading goes on. Sessions live as long
 * as the process.
 */
public class JPOHost
{
    public static void main(String[] args) throws Exception
    {
        Context        context = new Context();
        BufferedReader reader  = new BufferedReader(new InputStreamReader(System.in));
        String         sLine   = null;
        while (null != (sLine = reader.readLine()))
        {
            String   sCall     = sLine.trim();
            String[] callArgs  = sCall.isEmpty() ? new String[0] : sCall.split("\\s+");
            try
            {
                System.out.println(new CfgDynFiltering_mxJPO(context, callArgs).mxMain(context, callArgs));
            }
            catch (Exception e)
            {
                System.out.println("ERROR: " + e.getClass().getName() + ": " + e.getMessage());
            }
            System.out.flush();
        }
    } // --- fin main
} // --- fin JPOHost
