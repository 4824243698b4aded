// Stand-in for the JetWhale QA agent (a headless debuggee driven over HTTP), which is not rebuilt
// here: it prints the jar it was loaded from and its arguments, then exits.
package com.kitakkun.jetwhale.tools.qaagent;

import java.util.Arrays;

public final class MainKt {
    public static void main(String[] args) {
        System.out.println("QA agent stand-in from " + MainKt.class.getProtectionDomain().getCodeSource().getLocation()
            + " with arguments " + Arrays.toString(args));
    }
}
