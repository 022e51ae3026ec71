/*
 * Plain record of one plugin package found by the scan: its name, code path and unparsed
 * command-map string.
 */
package com.motorola.atcmd.pluginMgr;

/**
 * An installed package that declares AT command handlers (see AtPluginMgr).
 */
public class AtPluginInfo {
    public String mPackageName;
    // the plugin's code path, for the class loader of its handlers
    public String mSrcPath;
    // the declared command map as written, "+CMD=handler.Class;..."
    public String mCommands;
}
