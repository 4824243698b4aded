// Stand-in for the JetWhale host application, which is not rebuilt here: it prints what it was
// started with (arguments, dev plugins dir and the files in it, sandbox dir, JVM input arguments).
package com.kitakkun.jetwhale.host;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

public final class MainKt {
    public static void main(String[] args) {
        System.out.println("JetWhale host stand-in started with arguments " + Arrays.toString(args));
        String devPluginsDir = System.getProperty("jetwhale.devPluginsDir");
        String[] devPlugins = devPluginsDir == null ? new String[0] : new File(devPluginsDir).list();
        System.out.println("jetwhale.devPluginsDir=" + devPluginsDir + " holds " + Arrays.toString(devPlugins));
        System.out.println("jetwhale.sandboxDir=" + System.getProperty("jetwhale.sandboxDir"));
        System.out.println("JVM input arguments " + ManagementFactory.getRuntimeMXBean().getInputArguments());
    }
}
