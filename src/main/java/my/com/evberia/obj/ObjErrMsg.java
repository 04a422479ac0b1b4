package my.com.evberia.obj;

/**
 * Result of a web service call: strReturn ("1" for success, "0" for an error) with the service's
 * message. A bean, so both property access and setX()/getX() calls work from Kotlin. Every field
 * starts null.
 */
public class ObjErrMsg {
    private String strReturn;
    private String strErrMsg;
    private String errCode;
    private String errMsg;

    public String getStrReturn() {
        return strReturn;
    }

    public void setStrReturn(String strReturn) {
        this.strReturn = strReturn;
    }

    public String getStrErrMsg() {
        return strErrMsg;
    }

    public void setStrErrMsg(String strErrMsg) {
        this.strErrMsg = strErrMsg;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
