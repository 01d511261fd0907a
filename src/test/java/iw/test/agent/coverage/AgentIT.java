/*
 * Runs the server class from the test classes in a separate JVM, writes flow steps to its standard
 * input and collects its combined output and error stream, attaching the agent jar through the
 * Attach API wherever a step reads "attach". The tests compare the resulting "Coverage: " log
 * lines in three cases: attaching with the current directory as server home, attaching with
 * "target" as home, and loading the jar with -javaagent.
 */
package iw.test.agent.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.tools.attach.VirtualMachine;

/** starts the Integration Server stand-in of stubs/ as its own JVM and attaches the packaged agent jar as users do */
public class AgentIT {

    /**
     * Read from the system property agent.jar; both attaching and the -javaagent option use this
     * path.
     */
    private static final String AGENT_JAR = System.getProperty("agent.jar");

    /**
     * Eight steps, one per hooked method. "invokeNode second" and "pop" run after the first
     * attach, so only calls made after instrumentation should be logged.
     */
    private static final String[] ALL_STEPS = {"invokeNode second", "pop", "invoke a", "invokeService b",
            "set c", "copy d", "markDelete e", "loop f"};

    @Test
    public void attachInstrumentsLoadedAndLaterFlowClasses() throws Exception {
        List<String> steps = new ArrayList<>(List.of("invokeNode first", "attach"));
        steps.addAll(List.of(ALL_STEPS));
        steps.add("attach");
        String out = runServer(new File(".").getAbsolutePath(), steps);

        // If no "Coverage: " line exists, its index is -1, so this check fails too.
        assertTrue(out.indexOf("Code Coverage Agent attached.") < out.indexOf("Coverage: "), out);
        // This step ran before the attach, so it must not produce a coverage line.
        assertFalse(out.contains("Coverage: FlowState.invokeNode first"), out);
        for (String hook : new String[] {"FlowState.invokeNode second", "FlowState.pop com.wm.lang.flow.FlowState@",
                "FlowInvoke.invoke a", "FlowMapInvoke.invokeService before b", "FlowMapInvoke.invokeService after b",
                "FlowMapSet.set c", "FlowMapCopy.copy d", "FlowMapDelete.markDelete e",
                "FlowMapForEach.loop before f", "FlowMapForEach.loop after f"}) {
            assertTrue(out.contains("INFO: Coverage: " + hook), hook + " missing in:\n" + out);
        }
        // Eight steps yield ten lines because invokeService and loop each log before and after.
        // The -1 limit keeps a trailing empty piece, so the piece count minus one equals the
        // number of matches.
        assertEquals(10, out.split("Coverage: ", -1).length - 1, out);
        // The second attach only reports that instrumentation is active; the count of ten shows it
        // added no duplicate hooks.
        assertTrue(out.contains("=== Instrumentation already active"), out);
    }

    @Test
    public void attachWithoutTemplateInstrumentsNothing() throws Exception {
        List<String> steps = new ArrayList<>(List.of("invokeNode first", "attach"));
        steps.addAll(List.of(ALL_STEPS));
        String out = runServer(new File("target").getAbsolutePath(), steps);

        assertTrue(out.contains("Cannot load Code Coverage Agent: template does not exist"), out);
        assertFalse(out.contains("Coverage: "), out);
        assertFalse(out.contains("Code Coverage Agent attached."), out);
        // The server still runs every step after the failed attach.
        assertTrue(out.contains("Step done: loop f"), out);
    }

    @Test
    public void javaagentStartRunsUninstrumented() throws Exception {
        // The agent is loaded at JVM start instead of by attach, and is expected to log no
        // coverage.
        String out = runServer(new File(".").getAbsolutePath(), List.of(ALL_STEPS), "-javaagent:" + AGENT_JAR);

        assertFalse(out.contains("Coverage: "), out);
        assertTrue(out.contains("Step done: loop f"), out);
    }

    /**
     * starts the stand-in with the given server home and JVM options, types the steps into it, one at a time
     * (a step "attach" attaches the agent jar) and returns all that it printed
     */
    private static String runServer(String homeDir, List<String> steps, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Dwatt.server.homeDir=" + homeDir, "-cp", "target/test-classes"));
        command.addAll(List.of(options));
        command.add("com.wm.app.b2b.server.Server");
        Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        PrintWriter in = new PrintWriter(server.getOutputStream(), true);
        // Reading the banner first ensures the JVM is up before any step or attach.
        StringBuilder printed = new StringBuilder(out.readLine()).append('\n');
        for (String step : steps) {
            if (step.equals("attach")) {
                VirtualMachine vm = VirtualMachine.attach(String.valueOf(server.pid()));
                vm.loadAgent(AGENT_JAR);
                vm.detach();
                continue;
            }
            in.println(step);
            String line;
            // Waits for the echo of this exact step, or stops if the stream ends.
            do {
                line = out.readLine();
                printed.append(line).append('\n');
            } while (line != null && !line.equals("Step done: " + step));
        }
        // Closing stdin ends the server's input loop. The rest of the output is drained before
        // waitFor, so the child cannot block on a full pipe.
        in.close();
        out.lines().forEach(line -> printed.append(line).append('\n'));
        server.waitFor();
        return printed.toString();
    }
}
