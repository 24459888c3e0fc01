package matrix.util;

/**
 * Stand-in for the host server's checked exception: an exception with a message.
 */
public class MatrixException extends Exception
{
    public MatrixException(String message)
    {
        super(message);
    }
} // --- fin MatrixException
