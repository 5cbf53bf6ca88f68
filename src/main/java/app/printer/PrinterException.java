/*
 * Exception carrying an integer error code; toString() gives a fixed not-supported message for
 * code 0 and the default text for any other code.
 */
package app.printer;

public class PrinterException extends Exception{

    public final int errorCode;

    public PrinterException(int errCode){
        this.errorCode = errCode;
    }

    public String toString(){
        switch (errorCode){
            case 0:
                return "Bluetooth Not Supported on this device";
            default:
                return super.toString();
        }
    }

}
