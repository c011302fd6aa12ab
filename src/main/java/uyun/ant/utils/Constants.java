/*
 * Key names used for emitting, fetching events and RPC replies; the %s entries are String.format
 * templates.
 */
package uyun.ant.utils;

public class Constants {
    public static final String EMIT_KEY = "antcom:schedule:control";
    public static final String GET_KEY = "antcom:event:%s";
    public static final String RPC_REPLY_KEY = "antcom:reply:%s";
    public static final String IP_NODE_PATH_KEY = "_core.path.query_by_ips";
}
