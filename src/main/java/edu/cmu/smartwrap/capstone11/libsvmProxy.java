/*
 * Runs a class's static main(String[], JSONObject) by reflection while capturing what it prints to
 * System.out, then logs that text at debug level. The form without a map passes a fresh empty
 * JSONObject. main reads the class name from the CLASSNAME property and forwards its own
 * arguments.
 */
package edu.cmu.smartwrap.capstone11;

import edu.cmu.smartwrap.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class libsvmProxy {
    public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());
    
    public static void callMain(String className, String[] args) throws Exception {
        callMain(className, args, new JSONObject());
    }

    public static void callMain(String className, String[] args, JSONObject map) throws Exception {
        // capture stdout of the called class
        PrintStream original = System.out;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // System.out is process-wide, so output from other threads during the call is captured
        // too; finally restores the original stream even if the invoked main throws, in which case
        // the captured text is not logged.
        System.setOut(new PrintStream(baos));
        try {
            Class<?> clazz = Class.forName(className);

            // Only a public main taking exactly String[] and JSONObject is found; a class with
            // just the standard main(String[]) fails with NoSuchMethodException.
            Method mainMethod = clazz.getMethod("main", new Class[] { String[].class, JSONObject.class });
            mainMethod.setAccessible(true);
            // A null receiver works only because main is static; exceptions it throws arrive
            // wrapped in InvocationTargetException.
            mainMethod.invoke(null, args, map);

            baos.flush();
            LogUtil.log(LOGGER, LogUtil.DEBUG, "libsvm stdout {0}\n>>\n{1}\n<<\n", className, baos.toString());
        } finally {
            System.setOut(original);
        }
    }
    
    public static void main(String args[]) throws Exception {
        String className = System.getProperty("CLASSNAME");
        // Printed before the redirection, so it reaches the real standard output.
        System.out.println("CLASS: "+className);
        callMain(className, args);
    }
}
