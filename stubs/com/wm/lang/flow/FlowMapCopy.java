/* Stand-in of webMethods Integration Server (the host, which cannot be had here): not the real class. */
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowMapCopy extends FlowElement {

    public FlowMapCopy(String name) {
        super(name);
    }

    public void copy(IData pipeline, IData from, IData to) {
    }
}
