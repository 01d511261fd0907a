/* Stand-in of webMethods Integration Server (the host, which cannot be had here): not the real class. */
package com.wm.lang.flow;

/** the state of a running flow service */
public class FlowState {

    public void invokeNode(FlowElement node) {
    }

    public void pop() {
    }
}
