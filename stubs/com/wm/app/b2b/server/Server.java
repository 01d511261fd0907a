/* Stand-in of webMethods Integration Server (the host, which cannot be had here): not the real server. */
package com.wm.app.b2b.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import com.wm.data.IData;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapForEach;
import com.wm.lang.flow.FlowMapInvoke;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowState;

/**
 * runs the flow steps typed on standard input, one a line: the hooked method's name
 * and a flow element's name, such as "invokeNode step1" or "loop items", until the input ends.
 */
public class Server {

    public static void main(String[] args) throws IOException {
        Thread.currentThread().setName("webMethods Integration Server");
        FlowState state = new FlowState();
        IData pipeline = new IData() { };
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("Integration Server stand-in started: type flow steps, one a line");
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] step = (line.trim() + " ").split(" ", 2);
            String name = step[1].trim();
            switch (step[0]) {
                case "invokeNode": state.invokeNode(new FlowElement(name)); break;
                case "pop": state.pop(); break;
                case "invoke": new FlowInvoke(name).invoke(state); break;
                case "invokeService": new FlowMapInvoke(name).invokeService(pipeline, state); break;
                case "set": new FlowMapSet(name).set(pipeline, pipeline, state); break;
                case "copy": new FlowMapCopy(name).copy(pipeline, pipeline, pipeline); break;
                case "markDelete": new FlowMapDelete(name).markDelete(pipeline); break;
                case "loop": new FlowMapForEach(name).loop(state); break;
                default: System.out.println("Unknown step: " + line); continue;
            }
            System.out.println("Step done: " + line);
        }
    }
}
