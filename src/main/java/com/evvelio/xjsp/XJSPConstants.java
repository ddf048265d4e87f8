/*
 * Shared protocol settings: the default port, the response timeout, and the XJSP prefix and
 * feature name.
 */
package com.evvelio.xjsp;

public class XJSPConstants {

    public static final int PORT = 2222;

    public static final int RESPONSE_TIMEOUT = 10000;

    public static final String XJSP_PREFIX = "xjsp";

    public static final String XJSP_FEATURE = "xjsp";

}
