/*
 * Tracks battery state from Android battery-change broadcasts and answers the +CBC command from
 * that cached state. The constructor registers the command with the parser and registers a
 * receiver for ACTION_BATTERY_CHANGED. handleBatteryIntent reduces each broadcast to two integers,
 * stored in the modem's shared data under KEY_BCS and KEY_BCL. The action and read handlers only
 * read those two keys back, so a query never asks the battery service directly. Because the
 * battery broadcast is sticky, registering also delivers the latest battery state straight away.
 */
package com.motorola.atcmd.Extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.base.ModemBase.ShareDataKey;

public class AtCBC extends AtCommandHandler {

    @Override
    public void cleanUp() {
        // Undoes the registration made in the constructor, so it must run at most once per
        // registration, since Android throws IllegalArgumentException when unregistering an
        // unknown receiver.
        modembase.appcontext.unregisterReceiver(mIntentReceiver);
    }

    public AtCBC(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register("+CBC", this);

        // Register Intent receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        modembase.appcontext.registerReceiver(mIntentReceiver, intentFilter);
    }

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                handleBatteryIntent(intent);
            }
        }
    };

    /**
     * Maps one battery intent to the +CBC pair, where bcl is the charge in percent and bcs is
     * chosen as follows. It is 0 on battery, and 1 on battery while on AC or USB. Without a
     * battery it is 2 when plugged and 3 when unplugged. Extras missing from the intent keep the
     * defaults set here.
     */
    private void handleBatteryIntent(Intent intent) {
        int plugged = 0;
        int health = BatteryManager.BATTERY_HEALTH_UNKNOWN;
        boolean present = false;
        int level = 0;
        int scale = 100;
        int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
        int bcs = 0;
        int bcl = 0;

        // Get Intent Extras
        plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, health);
        present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT,
                present);
        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, level);
        scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, scale);
        status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, status);

        AtCommandLogUtil.logd("ATCMD", "Battery info:");
        AtCommandLogUtil.logd("ATCMD", "plugged: " + plugged);
        AtCommandLogUtil.logd("ATCMD", "health: " + health);
        AtCommandLogUtil.logd("ATCMD", "present: " + present);
        AtCommandLogUtil.logd("ATCMD", "level: " + level);
        AtCommandLogUtil.logd("ATCMD", "scale: " + scale);
        AtCommandLogUtil.logd("ATCMD", "status: " + status);

        // ME power operation status
        if (true == present) {
            // Scales the raw level to percent with integer division, e.g. level 50 on scale 200
            // gives 25 and level 1 on scale 3 gives 33.
            bcl = (level * 100) / scale;

            // a dead battery reports 0 percent
            if (BatteryManager.BATTERY_HEALTH_DEAD == health) {
                bcl = 0;
            }

            // 1 when plugged to AC or USB, otherwise 0
            if((BatteryManager.BATTERY_PLUGGED_AC == plugged) || 
                    (BatteryManager.BATTERY_PLUGGED_USB == plugged)) {
                bcs = 1;
            }
        }
        else {
            // no battery: 2 when plugged to AC or USB, otherwise 3
            bcl = 0;
            bcs = 2;

            if((BatteryManager.BATTERY_PLUGGED_AC != plugged) && 
                    (BatteryManager.BATTERY_PLUGGED_USB != plugged)) {
                bcs = 3;
            }
        }
        modembase.setShareData(ShareDataKey.KEY_BCS, bcs);
        modembase.setShareData(ShareDataKey.KEY_BCL, bcl);        
        return;
    }
    
    public AtCommandResult handleActionCommand() {
        AtCommandLogUtil.logd("ATCMD", "Enter handleActionCommand");
        // Until the first battery broadcast has been stored, these defaults answer +CBC: 3,0, the
        // no-battery, unplugged case.
        Integer bcs = (Integer) modembase.getShareData(ShareDataKey.KEY_BCS, 3);
        Integer bcl = (Integer) modembase.getShareData(ShareDataKey.KEY_BCL, 0);
        return new AtCommandResult("+CBC: " + bcs + "," + bcl);
    }

    public AtCommandResult handleReadCommand() {
        AtCommandLogUtil.logd("ATCMD", "Enter handleReadCommand");
        // Gives the same answer as the action form.
        Integer bcs = (Integer) modembase.getShareData(ShareDataKey.KEY_BCS, 3);
        Integer bcl = (Integer) modembase.getShareData(ShareDataKey.KEY_BCL, 0);
        return new AtCommandResult("+CBC: " + bcs + "," + bcl);
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CBC: (0-3),(0-100)");
    }

}
