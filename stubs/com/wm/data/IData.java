/* Stand-in of webMethods Integration Server (the host, which cannot be had here): not the real class. */
package com.wm.data;

/** the pipeline of a flow service */
public interface IData {
}
