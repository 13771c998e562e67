/*
 * Classifies the running operating system once, in the static initializer, by lowercasing the
 * os.name property and matching substrings. getOs then returns the cached result.
 */
package com.garribex.ariane.tools;

import java.io.IOException;
import java.util.Locale;

public class OSInfo {

    public enum OS {
        WINDOWS, UNIX, POSIX_UNIX, MAC, OTHER
    }

    private static OS os = null;

    static {
        os = OS.OTHER;
        try {
            String osName = System.getProperty("os.name");

            if (osName == null) {
                // A missing property is thrown here and caught below, so the result falls back to
                // OTHER.
                throw new IOException("os.name not found");
            }

            // A fixed locale keeps lowercasing the same whatever the default locale is.
            osName = osName.toLowerCase(Locale.ENGLISH);
            // The first branch that matches wins. For example "Mac OS X" becomes "mac os x" and
            // reaches MAC, while any name containing "unix" stops at UNIX.
            if (osName.contains("windows")) {
                os = OS.WINDOWS;
            } else if (osName.contains("linux")
                    || osName.contains("mpe/ix")
                    || osName.contains("freebsd")
                    || osName.contains("irix")
                    || osName.contains("digital unix")
                    || osName.contains("unix")) {
                os = OS.UNIX;
            } else if (osName.contains("mac os x")) {
                os = OS.MAC;
            } else if (osName.contains("sun os")
                    || osName.contains("sunos")
                    || osName.contains("solaris")) {
                os = OS.POSIX_UNIX;
            } else if (osName.contains("hp-ux") || osName.contains("aix")) {
                os = OS.POSIX_UNIX;
            } else {
                os = OS.OTHER;
            }
        } catch (Exception ex) {
            os = OS.OTHER;
        }
    }

    public static OS getOs() {
        return os;
    }
}
