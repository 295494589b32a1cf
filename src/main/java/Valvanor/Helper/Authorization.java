/*
 * Builds and sends one request that MessageFactory creates under the name "Authorization". The
 * constructor opens the factory with the configuration path and creates the request, so every
 * accessor and execute work on that one MessageObject. Setters store named string attributes on it
 * and getters read them back. A few setters reformat card expiry or bank data before storing it.
 * Errors from setting or reading an attribute are swallowed rather than thrown.
 */
package Valvanor.Helper;

import Valvanor.MessageFactory;
import Valvanor.MessageObject;
import Valvanor.ModuleException;

public class Authorization {

    private MessageFactory mf;
    private String configurationPath = "";
    /**
     * The request shared by all setters, getters and execute. It is created once per instance, so
     * a second execute sends it again with whatever attributes are set by then.
     */
    private MessageObject request;

    /**
     * The factory must open before CreateRequest runs; if either step fails, a ModuleException is
     * thrown and no instance is made.
     */
    public Authorization(String configurationPath) throws ModuleException {
        this.configurationPath = configurationPath;
        mf = new MessageFactory();
        mf.Open(configurationPath);
        request = mf.CreateRequest("Authorization");
    }

    /**
     * Sends the request to the service as MessageObject.Execute does and returns its
     * AuthorizationResponse.
     */
    public MessageObject execute() throws ModuleException {
        return request.Execute();
    }

    public void setCVC(String cvc) {
        setAttribute("CVC",cvc);
    }

    public String getCVC() {
        return getAttribute("CVC");
    }

    public void setAmountCurrency(String amount, String currency) {
        setAmount(amount);
        setCurrency(currency);
    }

    public void setAmount(String amount) {
        setAttribute("AMOUNT",amount);
    }

    public String getAmount() {
        return getAttribute("AMOUNT");
    }

    public void setCurrency(String currency) {
        setAttribute("CURRENCY",currency);
    }

    public String getCurrency() {
        return getAttribute("CURRENCY");
    }

    public void setTolerance(String tolerance) {
        setAttribute("TOLERANCE",tolerance);
    }

    public String getTolerance() {
        return getAttribute("TOLERANCE");
    }

    public void setOrderId(String orderid) {
        setAttribute("ORDERID",orderid);
    }

    public String getOrderId() {
        return getAttribute("ORDERID");
    }

    public void setName(String name) {
        setAttribute("NAME",name);
    }

    public String getName() {
        return getAttribute("NAME");
    }

    public void setCardPAN(String pan) {
        setAttribute("PAN",pan);
    }

    public String getCardPAN() {
        return getAttribute("PAN");
    }

    public void setCardExpire(String exp) {
        setAttribute("EXP",exp);
    }

    public void setCardExpire(int month, int year) {
        setCardExpire(Integer.toString(month),Integer.toString(year));
    }

    /**
     * Normalises to MMYY: the month is zero-padded and keeps its last two digits, and the year is
     * taken modulo 100. Example: "3", "2027" gives m "03" and y "27", stored as EXP "0327".
     * Non-numeric input throws NumberFormatException from the Integer constructor.
     */
    public void setCardExpire(String month, String year) {
        String m = Integer.toString(new Integer(month).intValue());
        String y = Integer.toString(new Integer(year).intValue() % 100);

        m = new StringBuffer("00").append(m).toString();
        m = m.substring(m.length() - 2);

        y = new StringBuffer("00").append(y).toString();
        y = y.substring(y.length() - 2);
        setCardExpire(new StringBuffer(m).append(y).toString());
    }

    public String getCardExpire() {
        return getAttribute("EXP");
    }

    /**
     * Left-pads the account number to 10 characters and the bank code to 8, keeping only the last
     * characters if longer, and stores both as TRACK2. Example: konto "12345", blz "1234567" gives
     * ";5901234567=0000012345".
     */
    public void setDirectDebitELV(String konto, String blz) {
        konto = new StringBuffer("0000000000").append(konto).toString();
        konto = konto.substring(konto.length() - 10);

        blz = new StringBuffer("00000000").append(blz).toString();
        blz = blz.substring(blz.length() - 8);

        setAttribute("TRACK2",new StringBuffer(";59").append(blz).append("=").append(konto).toString());
    }

    public void setAccountId(String account) {
        setAttribute("ACCOUNTID",account);
    }

    public String getAccountId() {
        return getAttribute("ACCOUNTID");
    }

    public void setECI(String eci) {
        setAttribute("ECI",eci);
    }

    public String getECI() {
        return getAttribute("ECI");
    }


    public void setCAVV(String cavv) {
        setAttribute("CAVV",cavv);
    }

    public String getCAVV() {
        return getAttribute("CAVV");
    }

    public void setXID(String xid) {
        setAttribute("XID",xid);
    }

    public String getXID() {
        return getAttribute("XID");
    }

    public void setDebitTransaction() {
        setAttribute("ACTION","debit");
    }

    public void setCreditTransaction() {
        setAttribute("ACTION","credit");
    }

    /**
     * Shares AUTHFLAGS with setReferral and setAuthFlags, so whichever of them runs last decides
     * the stored value.
     */
    public void setOfflineTransaction() {
        setAttribute("AUTHFLAGS","16");
    }

    public String getAction() {
        return getAttribute("ACTION");
    }

    /**
     * Sets AUTHFLAGS and AUTHCODE together; a later setOfflineTransaction or setAuthFlags
     * overwrites only the flags.
     */
    public void setReferral(String authcode) {
        setAttribute("AUTHFLAGS","4");
        setAttribute("AUTHCODE", authcode);
    }

    public String getAuthCode() {
        return getAttribute("AUTHCODE");
    }

    public void setAuthFlags(String authflags) {
        setAttribute("AUTHFLAGS", authflags);
    }

    public String getAuthFlags() {
        return getAttribute("AUTHFLAGS");
    }


    /**
     * Any exception from the request is discarded, so the caller gets no sign that an attribute
     * was rejected.
     */
    public void setAttribute(String name, String value) {
        try {
            request.SetAttribute(name,value);
        } catch (Exception e) {}
    }

    /**
     * Returns "" when the read throws; otherwise it returns whatever the request gives back,
     * unchecked.
     */
    public String getAttribute(String name) {
        String value = "";
        try {
            value = request.GetAttribute(name);
        } catch (Exception e) {}
        return value;
    }

}
