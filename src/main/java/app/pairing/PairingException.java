/*
 * Checked exception that carries either a message or an integer error code, the code held in a
 * small mutable info record.
 */
package app.pairing;

public class PairingException extends Exception {
    private ErrorInfo info=new ErrorInfo();
    public ErrorInfo getInfo() { return info; }
    
    public PairingException(int errorCode) { info.code=errorCode; }
    public PairingException(String msg) { super(msg); }

    static class ErrorInfo {
	int code=0;
	int index=0;
	int count=0;
    }
    
}
