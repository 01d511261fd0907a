/* Stand-in of webMethods Integration Server (the host, which cannot be had here): not the real class. */
package com.wm.lang.flow;

public class FlowInvoke extends FlowElement {

    public FlowInvoke(String name) {
        super(name);
    }

    public void invoke(FlowState state) {
    }
}
