/*
 * Static entry points for packet data calls. Both activation methods hand off to the single
 * PsdStateTracker, which is created with the given modem on first use. cleanUp tears it down only
 * if it exists. The two flags are process-wide state that the tracker reads and writes.
 */
package com.motorola.atcmd.psd;

import com.motorola.atcmd.base.ModemBase;

public class PsdAtManager {
	private static boolean online_data_mode=false;
	/**
	 * Set only while the tracker handles a hangup, so terminateConn skips its reset and NO CARRIER
	 * steps.
	 */
	private static boolean recv_sighup = false;
	
    public static int activateGPRSCall(ModemBase mb) {
    	return PsdStateTracker.getInstance(mb).activateGPRSCall(mb);
    }
    
    public static int activateCDMACall(ModemBase mb) {
    	return PsdStateTracker.getInstance(mb).activateCDMACall(mb);
    }   
    public static void cleanUp()
    {
		if (PsdStateTracker.getInstance() != null) {
			PsdStateTracker.getInstance().cleanUp();
		}
    }
    
    public static void setOnline_data_mode(
			boolean online_data_mode) {
		PsdAtManager.online_data_mode = online_data_mode;
	}
    
    public static boolean isOnline_data_mode() {
		return online_data_mode;
	}

	public static void setRecv_sighup(boolean recv_sighup) {
		PsdAtManager.recv_sighup = recv_sighup;
	}

	public static boolean isRecv_sighup() {
		return recv_sighup;
	}
}
