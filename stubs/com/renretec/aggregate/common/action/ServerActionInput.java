// Stand-in for the server's action input.
package com.renretec.aggregate.common.action;

public class ServerActionInput {
}
