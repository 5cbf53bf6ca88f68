/*
 * Holds a billing response code and debug message, plus a kind tag that records how the object was
 * made: 0 by the two-argument constructor, 1 by createEmpty and 2 by copy.
 */
package billing;

public final class BillingResult {
    public final int kind;
    public String debugMessage;
    public int responseCode;

    public BillingResult(int kind) {
        this.kind = kind;
    }

    public BillingResult(int responseCode, String debugMessage) {
        this.kind = 0;
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public static BillingResult createEmpty() {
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
        // Only kind 2 is formatted. For example, a copy of code 3 with message x prints "Response
        // Code: 3, Debug Message: x"; the other kinds use Object.toString.
        switch (this.kind) {
            case 2: {
                int code = this.responseCode;
                return "Response Code: " + code + ", Debug Message: " + debugMessage;
            }
            default:
                return super.toString();
        }
    }
}
