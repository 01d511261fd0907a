/*
 * Attaches a Javassist-based class transformer to a running JVM so that a fixed set of flow
 * classes receive template code. agentmain first checks a system property so that a repeated
 * attach does nothing. It then reads the template file from the server home directory, undoes a
 * byte swap and Base64-decodes the result. It hands the text to the transformer, registers the
 * transformer with retransformation enabled and retransforms the target classes that are already
 * loaded. The property is set only after the template loaded, so a failed load leaves a later
 * attach free to try again.
 */
package iw.test.agent.coverage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;

public class Agent {

    /**
     * premain method that is called when adding via JVM argument "-javaagent".
     * It does nothing.
     *
     * @param agentArgument      the agent argument
     * @param instrumentation the instrumentation
     */
    public static void premain(String agentArgument, Instrumentation instrumentation) {
    }

    /**
     * agentmain method that is called when the agent is attached to a running JVM.
     *
     * @param agentArgument      the agent argument
     * @param instrumentation the instrumentation
     */
    public static void agentmain(String agentArgument, Instrumentation instrumentation) {
        // The JVM-wide property marks a previous successful attach; without it, a second attach
        // would register a second transformer.
        if ("true".equals(System.getProperty("iw.test.agent.coverage.instrumented"))) {
            CoverageLogger.logger.info("=== Instrumentation already active");
            return;
        }
        CoverageLogger.logger.fine("Attaching Code Coverage Agent...");
        CoverageLogger.logger.fine("Class Redefinition   supported: " + instrumentation.isRedefineClassesSupported());
        CoverageLogger.logger.fine("Class Transformation supported: " + instrumentation.isRetransformClassesSupported());

        // prepare the transformer
        CoverageTransformer transformer = new CoverageTransformer();
        String templateRaw = Agent.loadTemplate();
        // loadTemplate returns null when the file is missing or cannot be decoded, and then no
        // transformer is registered at all.
        if (templateRaw == null) {
            return;
        }

        transformer.setTemplates(templateRaw);
        // Passing true makes the transformer retransformation-capable, which retransformClasses
        // requires before it will send already loaded classes through it.
        instrumentation.addTransformer(transformer, true);
        // Classes loaded before the attach keep their original bytecode unless retransformed here;
        // classes loaded later pass through the transformer anyway.
        Agent.retransformLoadedClasses(instrumentation);
        CoverageLogger.logger.fine("Code Coverage Agent attached.");
        System.out.println("Code Coverage Agent attached.");
        System.setProperty("iw.test.agent.coverage.instrumented", "true");
    }

    /** re-transforms loaded classes */
    private static void retransformLoadedClasses(Instrumentation instrumentation) {
        Class[] classes = instrumentation.getAllLoadedClasses();
        ArrayList<Class> targetClasses = new ArrayList<Class>();
        List<String> classList = CoverageTransformer.getTargetClassNames();
        for (Class nextClass : classes) {
            String className = nextClass.getName();
            // Classes are matched by dotted binary name, so a target class loaded by several
            // loaders is collected once per loader; an empty list makes retransformClasses do
            // nothing.
            if (classList.contains(className)) {
                targetClasses.add(nextClass);
                CoverageLogger.logger.fine("Added to list: " + className);
            }
        }
        try {
            Class[] classArray = targetClasses.toArray(new Class[targetClasses.size()]);
            instrumentation.retransformClasses(classArray);
        } catch (UnmodifiableClassException e) {
            CoverageLogger.logger.log(Level.SEVERE, "Could not transform classes:", e.getCause());
        }
    }

    /** loads and decodes the instrumentation template */
    private static String loadTemplate() {
        // If watt.server.homeDir is unset, string concatenation makes the path start with "null".
        File templateFile = new File(System.getProperty("watt.server.homeDir") + "/packages/IwTestAgent/resources/templates/template");
        if (!templateFile.exists()) {
            CoverageLogger.logger.severe("Cannot load Code Coverage Agent: template does not exist: " + templateFile);
            return null;
        }
        String template = null;
        try {
            byte[] templateBytes = Agent.readFileBytes(templateFile);
            // The stored text has its bytes swapped, so the swap must run before the MIME decoder,
            // which tolerates line breaks in the Base64 text.
            Agent.swapTemplateBytes(templateBytes);
            templateBytes = Base64.getMimeDecoder().decode(templateBytes);
            template = new String(templateBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            CoverageLogger.logger.severe("Cannot load Code Coverage Agent: " + e.getClass() + ": " + e.getMessage());
            e.printStackTrace();
        }
        return template;
    }

    /** loads the content from the specified file into a byte array ... */
    private static byte[] readFileBytes(File file) throws Exception {
        if (!file.exists()) {
            throw new Exception(file + " does not exist");
        }
        // The 5000-byte cap also keeps the int casts below from overflowing.
        if (file.length() > 5000) {
            throw new Exception("File too big: " + file.length());
        }
        try {
            byte[] fileBytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            in.read(fileBytes, 0, (int) file.length());
            in.close();
            return fileBytes;
        } catch (IOException ie) {
            ie.printStackTrace();
            throw new Exception(ie);
        }
    }

    /** swaps the first and third byte of each group of three bytes in the array */
    private static void swapTemplateBytes(byte[] bytes) {
        int stop = bytes.length - 1;
        // The loop runs while n < length - 3. For 9 bytes, n takes 0 and 3, so the last group of
        // three is left as is; for 10 bytes, n also takes 6. Arrays shorter than 4 bytes are
        // untouched.
        for (int n = 0; n < stop - 2; n+=3) {
            byte b = bytes[n];
            bytes[n] = bytes[n + 2];
            bytes[n+2] = b;
        }
    }

}
