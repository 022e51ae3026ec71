/*
 * Implements a modem over a loopback UDP socket instead of a serial device, so AT commands can be
 * exercised by sending datagrams. startEventThread binds the socket and starts a thread that polls
 * readLine and passes each datagram's text to handleInput. readLine records the sender of the
 * latest datagram in shared fields, and sendURC sends replies to that address and port.
 * initializeAtParser fills the command table in a fixed order, and commands from plugin packages,
 * loaded by reflection, come last.
 */
package com.motorola.atcmd;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.pluginMgr.AtPluginInfo;
import com.motorola.atcmd.pluginMgr.AtPluginMgr;

import dalvik.system.PathClassLoader;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

public class TestModem extends ModemBase {
    private DatagramSocket mSocket = null;
    /**
     * Address and port of the most recent sender, written by readLine on the event thread and read
     * by sendURC. They hold null and 0 until the first datagram arrives.
     */
    private InetAddress mRemoteAddr;
    private int mRemoteport;

    public TestModem(Context context, PowerManager pm, Handler handler) {
        super(context, pm, handler);
    }

    @Override
    public void startEventThread() {
        try {
            // The port comes from the atcmd.testmodem.port system property, with 7777 as the
            // default. The socket binds to the loopback address only, so only processes on the
            // device can reach it.
            mSocket = new DatagramSocket(Integer.parseInt(SystemProperties.get("atcmd.testmodem.port", "7777")),
                    InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            AtCommandLogUtil.loge("ATCMD", "Can't open the test modem socket", e);
            // Without a socket no event thread is started, so this modem never reads input.
            return;
        }
        mEventThread = new Thread("ModemBase Event Thread") {
            @Override
            public void run() {
                for(;;) {
                    try {
                        if (mEventThreadInterrupted) {
                            break;
                        }
                        // With the 500 ms receive timeout, readLine returns null regularly even
                        // when nothing is sent, so the interrupt flag is checked again about every
                        // half second.
                        String s = readLine(500);
                        if (s != null) {
                            handleInput(s);
                        }
                    } catch (Exception e) {
                        // Any read or handling error ends the loop, and the owner handler gets
                        // message what=1 so it can react to the failure.
                        AtCommandLogUtil.loge("ATCMD", "headset read error ", e);
                        // notify the owner handler of the device error
                        if (mOwnerHandler != null) {
                            Message m = mOwnerHandler.obtainMessage(1);
                            m.sendToTarget();
                        }
                        break;
                    }
                }
                // Reached on both exits from the loop, whether interrupted or failed, so the
                // socket is always released by the thread that used it.
                mSocket.close();
            }
        };
        mEventThreadInterrupted = false;
        mEventThread.start();
        AtCommandLogUtil.logd("ATCMD", "Start the EventThread");
    }

    /**
     * Blocks up to timeout_ms for one datagram and returns its payload as a string, or null on
     * timeout. The buffer holds 256 bytes, so a longer datagram is cut to its first 256 bytes.
     * Bytes are decoded with the platform default charset.
     */
    protected String readLine(int timeout_ms) throws IOException {
        byte[] buf = new byte[256];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
            mSocket.setSoTimeout(timeout_ms);
            mSocket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        // remember the sender so responses go back to it
        mRemoteAddr = packet.getAddress();
        mRemoteport = packet.getPort();
        String input = new String(packet.getData(),0,packet.getLength());
        AtCommandLogUtil.logd("ATCMD", "Received: '" + input + "'");
        return input;
    }

    protected byte[] readRawData(int timeout_ms) {

        return null;
    }

    @Override
    public boolean sendURC(String raw) {
        try {
            if(raw.length() > 0) {
                DatagramPacket packet = new DatagramPacket(raw.getBytes(),
                        raw.getBytes().length, mRemoteAddr, mRemoteport);
                AtCommandLogUtil.logd("ATCMD", "Send: '" + raw + "'");
                mSocket.send(packet);
            }
        }catch (Exception e) {
            AtCommandLogUtil.loge("ATCMD", "Send response Fail", e);
            return false;
        }
        return true;
    }

    protected void initBasicATCommand() {
         //need to add the basic commands
    }

    protected void initExtensionATCommand() {
         //need to add the extended commands
    }

    /**
     * For each plugin found, maps command names to class names and loads each class with a
     * PathClassLoader over the plugin's mSrcPath, using the app class loader as parent. Each class
     * is built through its public ModemBase constructor with this modem and put under its command
     * name, replacing any handler already there. Reflection errors are logged per entry, so one
     * bad class does not stop the rest.
     */
    protected void initPlugInATCommand() {
         Class commandClass;
         AtPluginMgr plugInMgr = new AtPluginMgr(appcontext);
         List<AtPluginInfo> plugInSet;
         plugInSet = plugInMgr.findAvaiablePlugins();

         // With no parser, no plugin command is registered at all.
         if (getAtParser() == null) {
             AtCommandLogUtil.loge("ATCMD", "Can't get the parser, break, fatal error.");
         } else {
             // load the plugins and register their commands
             for (AtPluginInfo info : plugInSet) {
                 Map<String, String> plugInMap;
                 plugInMap = plugInMgr.getCommandMapFromPlugin(info);

                 if (plugInMap == null) {
                     AtCommandLogUtil.loge("ATCMD", "Ignore bad AtCmd plugin");
                 } else {
                     PathClassLoader loader = new PathClassLoader(info.mSrcPath,
                             appcontext.getClassLoader());

                     for (Map.Entry<String, String> entry : plugInMap.entrySet()) {
                         try {
                             commandClass = loader.loadClass(entry.getValue());
                             Constructor cons = commandClass
                                     .getConstructor(new Class[] {
                                             com.motorola.atcmd.base.ModemBase.class });

                             mAtCmds.put(entry.getKey(), (AtCommandHandler) cons
                                     .newInstance(new Object[] { this }));
                         } catch (ClassNotFoundException ex) {
                             AtCommandLogUtil.loge("ATCMD", "Could not find plugin class", ex);
                         } catch (IllegalAccessException ex) {
                             AtCommandLogUtil.loge("ATCMD", "Could not create plugin instance", ex);
                         } catch (InstantiationException ex) {
                             AtCommandLogUtil.loge("ATCMD", "Could not create plugin instance", ex);
                         } catch (SecurityException ex) {
                             AtCommandLogUtil.loge("ATCMD", "Could not access to the plugin", ex);
                         } catch (NoSuchMethodException ex) {
                             AtCommandLogUtil.loge("ATCMD", "Could not find the onBind method from the plugin", ex);
                         } catch (IllegalArgumentException ex) {
                               AtCommandLogUtil.loge("ATCMD", "Invalid argument from the plugin", ex);
                         } catch (InvocationTargetException ex){
                              AtCommandLogUtil.loge("ATCMD", "exception plugin", ex);
                         }
                     }
                 }
             }
        }
    }

    @Override
    protected void initializeAtParser() {
        // The base setup runs first, then basic, extension and plugin commands are added in that
        // order. A later step's entry under the same name replaces an earlier one.
        super.initializeAtParser();

        initBasicATCommand();

        initExtensionATCommand();

        initPlugInATCommand();
    }
}
