/*
 * Defines the checked exception the text module throws for configuration and runtime failures, on
 * top of PiscesException. Each public String[] constant is a two-element key pairing a message set
 * name, "PiscesText_Configuration" or "PiscesText_Runtime", with a code. Callers pass a key plus
 * message arguments to the String[] constructors. The static block registers this module's message
 * XML with ExceptionRegistry when the class is initialised, which happens before any instance is
 * built. Every constructor only delegates to PiscesException, and a thrower may attach the running
 * TextExecuteController afterwards.
 */
package com.dalverix.pisces.text;

import com.dalverix.commons.lang.ExceptionInfo;
import com.dalverix.commons.lang.ExceptionRegistry;
import com.dalverix.pisces.PiscesException;

/**
 * PiscesText Exception for apiscesHandle
 */
public class PiscesTextException extends PiscesException {

    /**
     * Thrown by TagRepositoryConfig when ConfigFactory returns no config; the single message
     * argument is the requested url.
     */
    public static final String[] CONFIG_NOTFOUND = new String[] {
            "PiscesText_Configuration", "44500"
    };

    public static final String[] ELEMENT_MISSORNOUNIQUE = new String[] {
            "PiscesText_Configuration", "42500"
    };

    public static final String[] TRANFORMER_NODE_MUST_REF = new String[] {
            "PiscesText_Configuration", "42501"
    };

    public static final String[] REF_DEADLOCK = new String[] {
            "PiscesText_Configuration", "42502"
    };

    public static final String[] DUPLICATE_TAG_NAME = new String[] {
            "PiscesText_Configuration", "42503"
    };

    /**
     * Thrown by TagElementConvertor.getTagElement when ClassUtil.newInstance returns null;
     * arguments are class name, tag and path.
     */
    public static final String[] CLS_NOFIND = new String[] {
            "PiscesText_Configuration", "44300"
    };

    /**
     * Arguments are the tag name and the configuration path of the undefined tag.
     */
    public static final String[] TAG_NODEFINE = new String[] {
            "PiscesText_Configuration", "42504"
    };

    /**
     * Arguments are the tag, the bean's required-attribute rule string and the path.
     */
    public static final String[] TAG_ATTRIBUTE_MISS = new String[] {
            "PiscesText_Configuration", "42505"
    };

    /**
     * Arguments are the tag, the bean's allowed-children rule string and the path.
     */
    public static final String[] TAG_CHILDREN_NOT_ALLOW = new String[] {
            "PiscesText_Configuration", "42506"
    };

    /**
     * Thrown by the TagElementConvertor constructor with the repeated tag id and the tag file
     * location.
     */
    public static final String[] DUPLICATE_TAG_FILE = new String[] {
            "PiscesText_Configuration", "42507"
    };

    public static final String[] CONF_OCCURS_ERROR = new String[] {
            "PiscesText_Configuration", "42508"
    };

    public static final String[] CONF_RECORDSET_ATTRIBUTE = new String[] {
            "PiscesText_Configuration", "42509"
    };

    public static final String[] TXTELEMENT_FAIL = new String[] {
            "PiscesText_Runtime", "52300"
    };

    public static final String[] TRANSFORMER_INIT_FAIL = new String[] {
            "PiscesText_Runtime", "52301"
    };

    /**
     * Thrown by TextExecuteController.nextExecuteChild when a jump target falls outside the
     * children list; the argument is the parent path.
     */
    public static final String[] EXE_CONTROLLER_JUMP = new String[] {
            "PiscesText_Runtime", "50300"
    };

    public static final String[] EXE_REF_INFINITE = new String[] {
            "PiscesText_Runtime", "42300"
    };

    public static final String[] EXE_ClS_INVOKE = new String[] {
            "PiscesText_Runtime", "42301"
    };

    public static final String[] EXE_ENCODING_SUPPORT = new String[] {
            "PiscesText_Runtime", "42302"
    };

    public static final String[] EXE_USERBEAN_LOAD = new String[] {
            "PiscesText_Runtime", "42303"
    };

    public static final String[] EXE_LENGTH_LESS = new String[] {
            "PiscesText_Runtime", "50301"
    };

    public static final String[] EXE_VALUE_EMPTY = new String[] {
            "PiscesText_Runtime", "40300"
    };

    /**
     * Thrown by TextExecuteController.nextExecuteChild when the requested position is behind the
     * scan index; the argument is the parent path.
     */
    public static final String[] EXE_CONTROLLER_POSITION = new String[]{
            "PiscesText_Runtime", "50302" };

    public static final String[] EXE_LOOP_TIMES = new String[] {
            "PiscesText_Runtime", "50303" };

    public static final String[] EXE_EXPECTED_LINES = new String[] {
        "PiscesText_Runtime", "50304" };

    public static final String[] EXE_EXPECTED_LENGTHS = new String[] {
            "PiscesText_Runtime", "50305" };

    public static final String[] EXE_EXPECTED_PATTERN = new String[] {
        "PiscesText_Runtime", "50306" };

    static {
        // Runs once per class loader at class initialisation, so the message resource is
        // registered before the first exception of this type exists.
        ExceptionRegistry.register("/com/dalverix/pisces/text/PiscesTextExceptionInfo.xml");
    }

    /**
     * Null unless setController is called, because no constructor sets it.
     */
    private TextExecuteController controller;

    public TextExecuteController getController() {
	return controller;
    }

    public void setController(TextExecuteController controller) {
	this.controller = controller;
    }

    /**
     * constructor
     *
     * @param exInfo
     */
    public PiscesTextException(ExceptionInfo exInfo) {
	super(exInfo);
    }

    /**
     * constructor
     *
     * @param euid
     * @param setid
     * @param msgArgs
     */
    public PiscesTextException(String euid, String setid, String[] msgArgs) {
	super(euid, setid, msgArgs);
    }

    /**
     * constructor
     *
     * @param key
     * @param msgArgs
     */
    public PiscesTextException(String[] key, String[] msgArgs) {
	// The key is expected to be one of the two-element constants above, and msgArgs fills that
	// message's placeholders.
	super(key, msgArgs);
    }

    /**
     * constructor
     *
     * @param exInfo
     * @param t
     */
    public PiscesTextException(ExceptionInfo exInfo, Throwable t) {
	super(exInfo, t);
    }

    /**
     * constructor
     *
     * @param euid
     * @param setid
     * @param t
     */
    public PiscesTextException(String euid, String setid, Throwable t) {
	super(euid, setid, t);
    }

    /**
     * constructor
     *
     * @param euid
     * @param setid
     * @param msgArgs
     * @param t
     */
    public PiscesTextException(String euid, String setid, String[] msgArgs, Throwable t) {
	super(euid, setid, msgArgs, t);
    }

    /**
     * constructor
     *
     * @param key
     * @param msgArgs
     * @param t
     */
    public PiscesTextException(String[] key, String[] msgArgs, Throwable t) {
	super(key, msgArgs, t);
    }

    /**
     * constructor
     *
     * @param t
     */
    public PiscesTextException(Throwable t) {
	super(t);
    }

    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = -8150643565679178289L;
}
