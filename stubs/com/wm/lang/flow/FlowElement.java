/* Stand-in of webMethods Integration Server (the host, which cannot be had here): not the real class. */
package com.wm.lang.flow;

/** a named step of a flow service */
public class FlowElement {

    private final String name;

    public FlowElement(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
