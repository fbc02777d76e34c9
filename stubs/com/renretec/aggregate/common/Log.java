// Stand-in for the server's log categories.
package com.renretec.aggregate.common;

import org.apache.log4j.Logger;

public class Log {
    public static final Logger CCM = Logger.getLogger("ag.ccm");
}
