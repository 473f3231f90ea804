/*
 * Checked exception with a message and an optional cause, thrown when round counts or unplayed
 * games break the file rules.
 */
package app.report.io;

public class TrfFormatException extends Exception
{
// --------------------------- CONSTRUCTORS ---------------------------

    public TrfFormatException(String message)
    {
        super(message);
    }

    public TrfFormatException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
