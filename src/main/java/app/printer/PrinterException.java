package app.printer;

import com.google.android.gms.common.api.Status;

public class PrinterException extends Exception{

    public final int errorCode;

    public PrinterException(int errCode){
        this.errorCode = errCode;
    }

    /**
     * Errors built from a status always carry code 2, with a message made from two status fields.
     */
    public PrinterException(Status status){
        super(status.o + ": " + (status.p == null ? "" : status.p));
        this.errorCode = 2;
    }

    /**
     * Only code 0 has fixed text; every other code uses the default exception text.
     */
    public String toString(){
        switch (errorCode){
            case 0:
                return "Bluetooth Not Supported on this device";
            default:
                return super.toString();
        }
    }

}
