/*
 * Rewrites the bytecode of a fixed list of flow classes by inserting template code into selected
 * methods with Javassist. The template string is split on "-". Element 0 is a code skeleton with a
 * __PARAMS__ placeholder, and the other elements are substituted into it for specific methods.
 * transform parses the class, widens the class pool with server class loaders, and matches each
 * declared method by name and exact parameter list against hookMap. It inserts code before, and
 * for two methods also after, the matched methods and returns the new bytes. A static list records
 * each processed class name, so a class is handled at most once per JVM even if processing failed.
 */
package iw.test.agent.coverage;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

public final class CoverageTransformer implements ClassFileTransformer {

    /** maps [fq class name]|[method name] to the hooked method name and its parameter types */
    private final static Map<String, List<String>> hookMap;
        
    // set the map
    static {
        hookMap = new HashMap<String, List<String>>();
        hookMap.put("com.wm.lang.flow.FlowState|invokeNode", Arrays.asList("invokeNode", "com.wm.lang.flow.FlowElement"));
        hookMap.put("com.wm.lang.flow.FlowState|pop", Arrays.asList("pop", ""));
        hookMap.put("com.wm.lang.flow.FlowState|push", Arrays.asList("push", ""));
        hookMap.put("com.wm.lang.flow.FlowRetry|invoke", Arrays.asList("invoke", "com.wm.lang.flow.FlowState"));
        hookMap.put("com.wm.lang.flow.FlowInvoke|invoke", Arrays.asList("invoke", "com.wm.lang.flow.FlowState"));
        hookMap.put("com.wm.lang.flow.FlowMapInvoke|invokeService", Arrays.asList("invokeService", "com.wm.data.IData;com.wm.lang.flow.FlowState"));
        hookMap.put("com.wm.lang.flow.FlowMapSet|set", Arrays.asList("set", "com.wm.data.IData;com.wm.data.IData;com.wm.lang.flow.FlowState"));
        hookMap.put("com.wm.lang.flow.FlowMapCopy|copy", Arrays.asList("copy", "com.wm.data.IData;com.wm.data.IData;com.wm.data.IData"));
        hookMap.put("com.wm.lang.flow.FlowMapDelete|markDelete", Arrays.asList("markDelete", "com.wm.data.IData"));
        hookMap.put("com.wm.lang.flow.FlowMapForEach|loop", Arrays.asList("loop", "com.wm.lang.flow.FlowState"));
    }
    
    /**
     * Holds slash-separated internal names, as received by transform.
     */
    private final static List<String> transformedClasses = new ArrayList<String>();
    /**
     * Must be set through setTemplates before the transformer is registered; while null, every
     * target class fails in transform and keeps its original bytes.
     */
    private String[] templates;
    
    /** returns the fully qualified names of the classes this agent will transform */
    public static List<String> getTargetClassNames() {
        // Names are dot-separated, so transform converts its slash-separated className before the
        // lookup.
        return Arrays.asList("com.wm.lang.flow.FlowState", 
                "com.wm.lang.flow.FlowRetry", 
                "com.wm.lang.flow.FlowInvoke", 
                "com.wm.lang.flow.FlowMapInvoke", 
                "com.wm.lang.flow.FlowMapSet", 
                "com.wm.lang.flow.FlowMapCopy", 
                "com.wm.lang.flow.FlowMapDelete", 
                "com.wm.lang.flow.FlowMapForEach");
    }
    
    /** looks up the contents of the parameters to hook */
    private static String lookupParamTypes(String classAndMethodName, String methodName) {
        // Callers must pass a key present in hookMap, otherwise the loop throws
        // NullPointerException. The entry's parameter string is returned when methodName matches
        // any element of the entry, in practice element 0.
        List<String> result = hookMap.get(classAndMethodName);
        for(String next : result) {
            if (next.equals(methodName)) {
                return result.get(1);
            }
        }
        return null;
    }
    
    /** Sets the templates */
    public final void setTemplates(String allTemplates) {
        // Splitting on "-" means no template may contain a hyphen, such as a minus sign, or the
        // indexes shift. transform reads indexes 0 to 10, so at least 11 parts are needed; fewer
        // raise an index exception that transform catches, leaving the class unchanged.
        this.templates = allTemplates.split("-");
        for(String next : this.templates) {
           CoverageLogger.logger.finest("Using template: \n" + next); 
        }
    }

    /** instruments the passed class */
    @Override
    public final byte[] transform(
            ClassLoader loader,
            String className,
            Class classBeingRedefined,
            ProtectionDomain protectionDomain,
            byte[] classfileBuffer) {

        // The incoming bytes are returned unchanged whenever the class does not qualify or any
        // step below fails.
        byte[] instrumentedClass = classfileBuffer;
        
        if (CoverageTransformer.getTargetClassNames().contains(className.replace("/", ".")) && !CoverageTransformer.transformedClasses.contains(className)) {
            ClassPool cp = ClassPool.getDefault();
            // Adding the defining loader lets Javassist resolve the types referenced by the class,
            // such as FlowElement and IData, when parameter types are compared.
            cp.appendClassPath(new LoaderClassPath(loader));
            try {
                CoverageTransformer.extendClassPath(cp);
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                CoverageLogger.logger.severe("Could not extend server class loader class path: " + cause.getClass().getName() + ": " + cause.getMessage());
            }
            try {
                // The class is built from the bytes passed in rather than looked up by name, so
                // instrumentation applies to the bytes currently being defined.
                CtClass clazz = cp.makeClass(new ByteArrayInputStream(classfileBuffer));
                CoverageLogger.logger.fine("=== " + clazz.getName());
                
                if (this.templates == null) {
                    // Thrown inside the try so that the catch below logs it and the original bytes
                    // are returned.
                    throw new Exception("Could not read template");
                }
                
                for (CtMethod method : clazz.getDeclaredMethods()) {
                 // Only "class|method" keys with a case here receive code; for example, copy on
                 // FlowMapCopy matches "com.wm.lang.flow.FlowMapCopy|copy".
                 switch (clazz.getName() + "|" + method.getName() ) {
                  case "com.wm.lang.flow.FlowState|invokeNode":  
                   // Overloads share a name, so isHookedMethod also compares the exact parameter
                   // list; only invokeNode(FlowElement) is changed.
                   if (CoverageTransformer.isHookedMethod(method, "com.wm.lang.flow.FlowState" )) {
                       // insertBefore compiles the source against the pool; a compile error throws
                       // and aborts the whole class, not just this method.
                       method.insertBefore(this.templates[0].replace("__PARAMS__", this.templates[1]));
                       CoverageLogger.logger.fine("Method enhanced: " + method.getLongName());
                   }
                   break;
                 case "com.wm.lang.flow.FlowState|pop":  
                   if (CoverageTransformer.isHookedMethod(method, "com.wm.lang.flow.FlowState" )) {
                       method.insertBefore(this.templates[0].replace("__PARAMS__", this.templates[2]));
                       CoverageLogger.logger.fine("Method enhanced: " + method.getLongName());
                   }
                   break;
                 case "com.wm.lang.flow.FlowInvoke|invoke":
                     if (CoverageTransformer.isHookedMethod(method, "com.wm.lang.flow.FlowInvoke" )) {
                         CoverageLogger.logger.fine("Enhancing method: " + method.getLongName());
                         method.insertBefore(this.templates[0].replace("__PARAMS__", this.templates[3]));
                         CoverageLogger.logger.fine("Method enhanced: " + method.getLongName());
                     }
                 break;
                 case "com.wm.lang.flow.FlowMapInvoke|invokeService":
                     if (CoverageTransformer.isHookedMethod(method, "com.wm.lang.flow.FlowMapInvoke" )) {
                         method.insertBefore(this.templates[0].replace("__PARAMS__", this.templates[4]));
                         // The snippet from templates[5] runs when invokeService returns normally,
                         // so the method gets one snippet on entry and another on exit;
                         // FlowMapForEach.loop is handled the same way with 9 and 10.
                         method.insertAfter(this.templates[0].replace("__PARAMS__", this.templates[5]));
                         CoverageLogger.logger.fine("Method enhanced: " + method.getLongName());
                     }
                     break;
                 case "com.wm.lang.flow.FlowMapSet|set":
                     if (CoverageTransformer.isHookedMethod(method, "com.wm.lang.flow.FlowMapSet" )) {
                         method.insertBefore(this.templates[0].replace("__PARAMS__", this.templates[6]));
                         CoverageLogger.logger.fine("Method enhanced: " + method.getLongName());
                     }
                     break;
                 case "com.wm.lang.flow.FlowMapCopy|copy":
                     if (CoverageTransformer.isHookedMethod(method, "com.wm.lang.flow.FlowMapCopy" )) {
                         method.insertBefore(this.templates[0].replace("__PARAMS__", this.templates[7]));
                         CoverageLogger.logger.fine("Method enhanced: " + method.getLongName());
                     }
                     break;
                 case "com.wm.lang.flow.FlowMapDelete|markDelete":
                     if (CoverageTransformer.isHookedMethod(method, "com.wm.lang.flow.FlowMapDelete" )) {
                         method.insertBefore(this.templates[0].replace("__PARAMS__", this.templates[8]));
                         CoverageLogger.logger.fine("Method enhanced: " + method.getLongName());
                     }
                     break;
                 case "com.wm.lang.flow.FlowMapForEach|loop":
                     if (CoverageTransformer.isHookedMethod(method, "com.wm.lang.flow.FlowMapForEach" )) {
                         method.insertBefore(this.templates[0].replace("__PARAMS__", this.templates[9]));
                         method.insertAfter(this.templates[0].replace("__PARAMS__", this.templates[10]));
                         CoverageLogger.logger.fine("Method enhanced: " + method.getLongName());
                     }
                     break;
                 }
                }
                // toBytecode freezes the CtClass, and detach then drops it from the shared default
                // pool so it is not kept there after this call.
                instrumentedClass = clazz.toBytecode();
                clazz.detach();            
            } catch (Exception e) {
                CoverageLogger.logger.log(Level.SEVERE, className + " processing failed .. " + e.getClass().getName() + ": " + e.getMessage(), e.getCause());
                e.printStackTrace();
            }
            // Recorded even after a failure, so a class that failed is not retried in this JVM.
            CoverageTransformer.transformedClasses.add(className);
            CoverageLogger.logger.fine("=== " + className.replace("/", ".") + " transformation complete");            
        } else {
            CoverageLogger.logger.fine("Class did not qualify: " + className);
        }
        
        return instrumentedClass;
    }

    /** extends the class path of the Javassist ClassPool to include the
     * context class loader of the main IS thread and the server class loader 
     */
    private static void extendClassPath(ClassPool cp) throws Exception {
        // Only threads of the current thread's group and its subgroups are searched.
        ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        int threadCount = threadMXBean.getThreadCount();
        Thread[] threads = null;
        int tries = 1;
        // grow the array until all threads fit
        do {
            // The array starts at twice the live thread count and doubles again while enumerate
            // fills it exactly, because a full array may mean threads were left out; for 50
            // threads it tries 100, then 200 if all 100 slots were filled.
            threads = new Thread[threadCount<<(tries++)];
        } while(currentGroup.enumerate(threads, true) == threads.length);
        
        Thread mainThread = null;
        for (Thread thread : threads) {
            // The main server thread is found by its exact name; its context class loader is the
            // one used below.
            if (thread != null && thread.getName().equals("webMethods Integration Server")) {
                mainThread = thread;
                break;
            }
        }        
        
        if (mainThread != null) {
            cp.appendClassPath(new LoaderClassPath(mainThread.getContextClassLoader()));
            // ServerClassLoader is reached by reflection through that loader, and the static
            // getCurrent is invoked; for a static method the target argument passed to invoke is
            // ignored.
            Class serverClassLoaderClass = mainThread.getContextClassLoader().loadClass("com.wm.app.b2b.server.ServerClassLoader");
            Method getCurrent = serverClassLoaderClass.getDeclaredMethod("getCurrent");
            ClassLoader serverClassLoader = (ClassLoader) getCurrent.invoke(serverClassLoaderClass);
            cp.appendClassPath(new LoaderClassPath(serverClassLoader));
        } else {
            // The caller in transform catches this, logs it and continues without the extra class
            // path entries.
            throw new Exception("Could not locate main IS thread: webMethods Integration Server");
        }
    }
    
    /**
     * The key is built from the className argument, not the method's declaring class, so each case
     * in transform passes the class it matched. A key missing from hookMap would raise
     * NullPointerException, which the catch here does not handle.
     */
    private static boolean isHookedMethod(CtMethod method, String className) {
        try {
            String classAndMethodName = className + "|" + method.getName(); 
            List<String> values = CoverageTransformer.hookMap.get(classAndMethodName);
            String targetMethodName = values.get(0);
            if (!method.getName().equals(targetMethodName)) {
                return false;
            }
            String targetParameterTypes = CoverageTransformer.lookupParamTypes(classAndMethodName, targetMethodName);
            if (targetParameterTypes == null) {
                return false;
            }
            CtClass[] parameterTypes = method.getParameterTypes();
            StringBuffer parameterTypesSb = new StringBuffer();
            // The types are joined in the same form as hookMap; for example, copy(IData, IData,
            // IData) gives "com.wm.data.IData;com.wm.data.IData;com.wm.data.IData", and a method
            // without parameters gives "".
            for (int n = 0; n < parameterTypes.length; n++) {
                CtClass parameterType = parameterTypes[n];
                parameterTypesSb.append(parameterType.getName());
                if (n != parameterTypes.length - 1) {
                    parameterTypesSb.append(";");
                }
            } 
            if (parameterTypesSb.toString().equals(targetParameterTypes)) {
                return true;
            }
        } catch (NotFoundException ne) {
            // getParameterTypes throws NotFoundException when a parameter type cannot be resolved
            // in the pool; the method is then reported as not hooked.
            CoverageLogger.logger.log(Level.SEVERE, ne.getMessage(), ne);
        }
        return false;
    }
    
}
