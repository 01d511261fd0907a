/* Stand-in of webMethods Integration Server (the host, which cannot be had here): not the real class. */
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowMapDelete extends FlowElement {

    public FlowMapDelete(String name) {
        super(name);
    }

    public void markDelete(IData pipeline) {
    }
}
