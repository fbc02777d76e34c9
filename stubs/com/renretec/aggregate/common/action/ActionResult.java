// Stand-in for the server's action result.
package com.renretec.aggregate.common.action;

public class ActionResult {
}
