/*
 * Stand-in for the maker's commons library, written from this project's calls.
 */
package com.dalverix.commons.lang;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * A set, a code and the arguments of one error.
 */
public class ExceptionInfo {

    private String setId;
    private String code;
    private String[] msgArgs;

    public ExceptionInfo(String setId, String code, String[] msgArgs) {
        this.setId = setId;
        this.code = code;
        this.msgArgs = msgArgs;
    }

    public String getSetId() {
        return setId;
    }

    public String getCode() {
        return code;
    }

    /**
     * @return the registered template formatted with the arguments, or the set, the code and the
     *         arguments when no template is registered
     */
    public String getMessage() {
        String template = ExceptionRegistry.getTemplate(setId, code);
        if (template == null) {
            StringBuffer buf = new StringBuffer(String.valueOf(setId)).append(" ").append(code);
            if (msgArgs != null) {
                buf.append(" ").append(Arrays.asList(msgArgs));
            }
            return buf.toString();
        }
        return MessageFormat.format(template, msgArgs == null ? new Object[0] : (Object[]) msgArgs);
    }
}
