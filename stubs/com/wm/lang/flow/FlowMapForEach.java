/* Stand-in of webMethods Integration Server (the host, which cannot be had here): not the real class. */
package com.wm.lang.flow;

public class FlowMapForEach extends FlowElement {

    public FlowMapForEach(String name) {
        super(name);
    }

    public void loop(FlowState state) {
    }
}
