/*
 * Stand-in for the Android system that hosts the service: under Robolectric it registers the
 * stand-in phone services and providers, starts AtCommandService with its start intent, keeps
 * the main looper turning and passes the user's lines (the events the system would send) on.
 * Run by the README's start command; the tests start the service through it too.
 */
package com.motorola.atcmd.host;

import android.content.Intent;
import android.os.Looper;

import com.motorola.atcmd.AtCommandService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public static final String USB_START = "com.motorola.intent.action.USB_ATCMD_SERVICE_START";
    public static final String BT_START = "com.motorola.intent.action.BT_ATCMD_SERVICE_START";
    public static final String TEST_START = "com.motorola.intent.action.TEST_ATCMD_SERVICE_START";

    /** What `command(String[])` of each stand-in is offered. */
    public interface Events {
        boolean command(String[] words);
    }

    private final List<Events> mStandIns = new ArrayList<Events>();
    private final NetworkStandIn mNetwork = NetworkStandIn.install();
    private ServiceController<AtCommandService> mService;

    /** Registers every stand-in, as the phone would have them before the service starts. */
    public Host() {
        PhoneStandIn phone = PhoneStandIn.install();
        CallsStandIn calls = CallsStandIn.install();
        phone.setCalls(calls);
        calls.setPhone(phone);
        mStandIns.add(phone);
        mStandIns.add(calls);
        mStandIns.add(SmsStandIn.install());
        mStandIns.add(mNetwork);
        PhonebookStandIn.install();
        PluginStandIn.install();
    }

    /** Starts the service with a start intent: "usb", "test", or "bt" with the device path. */
    public void start(String type, String devPath) {
        Intent intent = new Intent(type.equals("bt") ? BT_START : type.equals("test") ? TEST_START : USB_START);
        if (devPath != null) {
            intent.putExtra("DEVPATH", devPath);
            mNetwork.setDevicePath(devPath);
        }
        // The service class is built directly, so whatever action the intent carries reaches
        // onStartCommand. Android would resolve an implicit start intent through the manifest's
        // filters, and from API 21 it refuses an implicit service intent outright for apps that
        // target that level.
        mService = Robolectric.buildService(AtCommandService.class, intent).create();
        mService.startCommand(0, 1);
    }

    /** Lets the main looper run for ms of real time, with the clock following. */
    public void turn(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    public boolean stopped() {
        return shadowOf(mService.get()).isStoppedBySelf();
    }

    /** Destroys the service, as the system does after stopSelf. */
    public void destroy() {
        if (mService != null) {
            mService.destroy();
            mService = null;
        }
    }

    /** One user line: "stop usb|bt" sends the stop broadcast; the stand-ins take the rest. */
    public boolean event(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("stop") && words.length == 2) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.motorola.intent.action."
                    + (words[1].equals("bt") ? "BT" : "USB") + "_ATCMD_SERVICE_STOP_OR_CLOSEDEV"));
            return true;
        }
        for (Events standIn : mStandIns) {
            if (standIn.command(words)) {
                return true;
            }
        }
        return false;
    }

    /** The service run by the start command, inside Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = {ShadowDunConnectivityManager.class, ShadowSmsNetwork.class,
            ShadowPhoneRegistry.class})
    public static class Run {
        @Test
        public void run() throws Exception {
            final ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<String>();
            Thread reader = new Thread("stdin") {
                public void run() {
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                        for (String l = in.readLine(); l != null; l = in.readLine()) {
                            lines.add(l);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            reader.setDaemon(true);
            reader.start();

            // the Java property is the test modem's system property on the phone
            String port = System.getProperty("atcmd.testmodem.port");
            if (port != null) {
                ShadowSystemProperties.override("atcmd.testmodem.port", port);
            }
            // the start type, the BT device path, then events that come before the start
            String[] args = System.getProperty("atcmd.args").split(" ");
            int events = args[0].equals("bt") ? 2 : 1;
            Host host = new Host();
            for (int i = events; i < args.length; i++) {
                if (!host.event(args[i])) {
                    System.out.println("unknown event: " + args[i]);
                }
            }
            host.start(args[0], events == 2 ? args[1] : null);
            System.out.println("AT command service running; type events, e.g. 'stop usb'");
            while (!host.stopped()) {
                for (String l = lines.poll(); l != null; l = lines.poll()) {
                    if (l.trim().length() > 0 && !host.event(l)) {
                        System.out.println("unknown event: " + l);
                    }
                }
                host.turn(50);
            }
            host.destroy();
            System.out.println("AT command service stopped");
        }
    }

    /** Host usb|test [cdma] [tablet] | Host bt DEVPATH [cdma] [tablet] */
    public static void main(String[] args) {
        System.setProperty("atcmd.args", args.length > 0 ? String.join(" ", args) : "usb");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
