/*
 * Scans the installed applications for the command meta-data entry and turns each declared string
 * into an ordered command-to-handler map. findAvaiablePlugins builds one AtPluginInfo per
 * declaring package, and getCommandMapFromPlugin then parses that record's string, so the scan
 * comes first. The only shared state is the Context used to reach the package manager.
 */
package com.motorola.atcmd.pluginMgr;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.motorola.atcmd.base.AtCommandLogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the installed packages that declare AT command handlers. A plugin declares them in its
 * manifest with one application meta-data entry:
 * <meta-data android:name="com.motorola.atcmd.PLUGIN_COMMANDS"
 *     android:value="+CMD=handler.Class;+CMD2=other.Class" />
 * Each handler class extends AtCommandHandler, has a public (ModemBase) constructor and
 * registers its command with the modem's parser.
 */
public class AtPluginMgr {
    public static final String META_COMMANDS = "com.motorola.atcmd.PLUGIN_COMMANDS";

    private Context mContext;

    public AtPluginMgr(Context context) {
        mContext = context;
    }

    public List<AtPluginInfo> findAvaiablePlugins() {
        List<AtPluginInfo> plugins = new ArrayList<AtPluginInfo>();
        // Without GET_META_DATA the metaData bundles stay null, and no plugin would be found.
        List<ApplicationInfo> apps = mContext.getPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app : apps) {
            if (app.metaData != null && app.metaData.containsKey(META_COMMANDS)) {
                AtPluginInfo info = new AtPluginInfo();
                info.mPackageName = app.packageName;
                info.mSrcPath = app.sourceDir;
                // getString yields null when the value is not a string, and
                // getCommandMapFromPlugin rejects that record.
                info.mCommands = app.metaData.getString(META_COMMANDS);
                AtCommandLogUtil.logd("ATCMD", "Found AtCmd plugin " + app.packageName);
                plugins.add(info);
            }
        }
        return plugins;
    }

    /** The command -> handler class map of the plugin, or null if it is badly declared. */
    public Map<String, String> getCommandMapFromPlugin(AtPluginInfo info) {
        if (info.mCommands == null) {
            AtCommandLogUtil.loge("ATCMD", "No command map string in " + info.mPackageName);
            return null;
        }
        // LinkedHashMap keeps declaration order; a repeated command keeps its first position but
        // takes the last handler.
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String entry : info.mCommands.split(";")) {
            String[] pair = entry.split("=");
            // One bad entry discards the whole map. For example, "+A=x.Y;+B" fails on "+B" because
            // its split gives one part, and "a=b=c" gives three. A trailing ";" is harmless
            // because split drops trailing empty strings, but ";;" in the middle makes an empty
            // entry that fails.
            if (pair.length != 2 || pair[0].trim().length() == 0 || pair[1].trim().length() == 0) {
                AtCommandLogUtil.loge("ATCMD", "Bad entry '" + entry + "' in " + info.mPackageName);
                return null;
            }
            map.put(pair[0].trim(), pair[1].trim());
        }
        return map;
    }
}
