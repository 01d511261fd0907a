/* Stand-in of webMethods Integration Server (the host, which cannot be had here): not the real class. */
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowMapSet extends FlowElement {

    public FlowMapSet(String name) {
        super(name);
    }

    public void set(IData pipeline, IData values, FlowState state) {
    }
}
