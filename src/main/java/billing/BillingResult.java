package billing;

import com.google.android.gms.internal.play_billing.a_2;
import com.google.android.gms.internal.play_billing.m_2;
import com.google.android.gms.internal.play_billing.n_2;

/**
 * kind selects toString: only kind 2, made by copy, prints the code and message. Other kinds use
 * Object's form.
 */
public final class BillingResult {
    public final int kind;
    public String debugMessage;
    public int responseCode;

    public BillingResult(int kind) {
        this.kind = kind;
    }

    public BillingResult(int responseCode, String debugMessage) {
        // Always kind 0, so toString shows Object's form, not the response code.
        this.kind = 0;
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public static BillingResult createEmpty() {
        // Kind 1 starts with response code 0 and an empty message.
        BillingResult result = new BillingResult(1);
        result.debugMessage = "";
        return result;
    }

    public BillingResult copy() {
        BillingResult copy = new BillingResult(2);
        copy.responseCode = this.responseCode;
        copy.debugMessage = this.debugMessage;
        return copy;
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 2: {
                int code = this.responseCode;
                int ignored = n_2.a;
                m_2 responseCodeMap = a_2.q;
                Integer key = code;
                // Codes missing from the map print as RESPONSE_CODE_UNSPECIFIED instead of
                // failing.
                return "Response Code: " + (responseCodeMap.containsKey(key) ? (a_2) responseCodeMap.get(key) : a_2.RESPONSE_CODE_UNSPECIFIED).toString() + ", Debug Message: " + debugMessage;
            }
            default:
                return super.toString();
        }
    }
}
