/* Stand-in of webMethods Integration Server (the host, which cannot be had here): not the real class. */
package com.wm.app.b2b.server;

/** the class loader of the server's classes */
public class ServerClassLoader {

    public static ClassLoader getCurrent() {
        return ServerClassLoader.class.getClassLoader();
    }
}
