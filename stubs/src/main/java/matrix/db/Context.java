package matrix.db;

/**
 * Stand-in for the host server's connection context. The program class calls none of its
 * members, so it holds nothing.
 */
public class Context
{
    public Context()
    {
    }
} // --- fin Context
