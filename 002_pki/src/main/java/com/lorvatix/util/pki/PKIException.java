/*
 * Checked exception used across the toolkit that pairs an error code with a description and can
 * wrap a cause. Both code and description are also joined into the message as "code desc".
 * getHistory walks the cause chain from this exception outward, while toString adds only the
 * direct cause, so callers can log either the full chain or a one-line summary.
 */
package com.lorvatix.util.pki;

import java.util.ArrayList;
import java.util.List;

/**
 * 工具包异常：错误码 + 错误描述，可带引起它的异常。
 */
public class PKIException extends Exception {
    private static final long serialVersionUID = 1L;

    private String errCode;
    private String errDesc;

    public PKIException(String errCode) {
        // With only a code, the code is reused as the description, so the message reads e.g.
        // "850004 850004".
        this(errCode, errCode);
    }

    public PKIException(String errCode, String errDesc) {
        super(errCode + " " + errDesc);
        this.errCode = errCode;
        this.errDesc = errDesc;
    }

    public PKIException(String errCode, String errDesc, Throwable cause) {
        super(errCode + " " + errDesc, cause);
        this.errCode = errCode;
        this.errDesc = errDesc;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrDesc() {
        return errDesc;
    }

    /**
     * 异常链：本异常及其各层原因的描述。
     */
    public String[] getHistory() {
        List<String> history = new ArrayList<String>();
        // Follows getCause() until null. For a chain PKIException -> IOException the array has two
        // entries: the first from this toString, which already includes the cause, and the second
        // the class name plus message.
        for (Throwable t = this; t != null; t = t.getCause()) {
            history.add(t instanceof PKIException ? t.toString() : t.getClass().getName() + ": " + t.getMessage());
        }
        return history.toArray(new String[history.size()]);
    }

    public String toString() {
        // Only the direct cause is appended; deeper causes appear only through that cause's own
        // toString.
        return "PKIException: 错误码=" + errCode + " 错误信息=" + errDesc
                + (getCause() == null ? "" : " 原因=" + getCause());
    }
}
