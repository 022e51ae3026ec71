// Stand-in for AT command plugin packages installed on the phone: installs an example plugin
// and a badly declared one into Robolectric's PackageManager. Their handler classes are on the
// class path, which PathClassLoader reaches through its parent loader.
package com.motorola.atcmd.host;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.motorola.atcmd.pluginMgr.AtPluginMgr;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public class PluginStandIn {
    public static PluginStandIn install() {
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // an entry without a handler class: the whole plugin is ignored
        pm.installPackage(plugin("com.motorola.atcmd.plugin.bad",
                "+XBAD=" + AtXPLUG.Bad.class.getName() + ";+XJUNK"));
        // +XGONE names a class that does not exist: logged and skipped
        pm.installPackage(plugin("com.motorola.atcmd.plugin.example",
                "+XGONE=com.motorola.atcmd.host.AtXGONE;+XPLUG=" + AtXPLUG.class.getName()
                + ";+CUSD=" + AtXPLUG.Cusd.class.getName()));
        return new PluginStandIn();
    }

    private static PackageInfo plugin(String name, String commands) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = name;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = name;
        pkg.applicationInfo.sourceDir = "/data/app/" + name + "/base.apk";
        pkg.applicationInfo.metaData = new Bundle();
        pkg.applicationInfo.metaData.putString(AtPluginMgr.META_COMMANDS, commands);
        return pkg;
    }
}
