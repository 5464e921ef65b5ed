package eu.quavaza.service;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads the two Spring contexts as every caller does.
 */
public abstract class ContextSupport {
    protected static ClassPathXmlApplicationContext context;

    @BeforeClass
    public static void startContexts() throws Exception {
        // a fresh RDF store folder for each run
        System.setProperty("quavaza.annotation.dataDir", Files.createTempDirectory("annotation").toString());
        context = new ClassPathXmlApplicationContext("quavaza-services.xml", "quavaza-stubs.xml");
    }

    @AfterClass
    public static void closeContexts() throws Exception {
        context.close();
    }

    protected static <T> T bean(String id, Class<T> type) {
        return context.getBean(id, type);
    }

    protected interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * The message of the exception the call throws; fails when it throws none.
     */
    protected static String message(ThrowingRunnable call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        throw new AssertionError("no exception");
    }
}
