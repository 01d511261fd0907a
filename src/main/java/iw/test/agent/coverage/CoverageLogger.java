/*
 * Provides the one logger the agent shares, giving it its own console handler with a custom
 * formatter unless a console handler is already attached.
 */
package iw.test.agent.coverage;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CoverageLogger {
    
    public final static Logger logger = Logger.getLogger(CoverageLogger.class.getName());
    
    static {
        // creating the console handler
        Handler consoleHandler = new ConsoleHandler();
        // The logger itself passes FINEST, but this handler prints only INFO and above, so fine
        // and finest records are not printed by it.
        consoleHandler.setLevel(Level.INFO);
        consoleHandler.setFormatter(new LogFormatter());
        boolean consoleHandlerPresent = false;
        // The check avoids adding a second console handler, which would print each record twice.
        for(Handler next : CoverageLogger.logger.getHandlers()) {
            if (next instanceof ConsoleHandler) {
                consoleHandlerPresent = true;
            }
        }
        System.out.println("ConsoleHandler already present: " + consoleHandlerPresent);
        if (!consoleHandlerPresent) {
            CoverageLogger.logger.addHandler(consoleHandler);
            CoverageLogger.logger.setLevel(Level.FINEST);
            // Stops records also reaching the parent handlers, which would print them again.
            CoverageLogger.logger.setUseParentHandlers(false);
        }
    }
}
