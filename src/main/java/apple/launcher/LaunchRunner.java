/*
 * Defines the launch sequence that subclasses feed with a main class name and arguments. callMain
 * runs run on the calling thread. run loads the class through the system class loader, running its
 * static initializers, finds the declared main(String[]), and invokes it reflectively; if access
 * is denied, it falls back to the native invokeNonPublic. Each failure is written to stderr and
 * shown in a native alert with one of the kJavaFailure codes, while progress messages appear only
 * in verbose mode.
 */
package apple.launcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Locates the application's static main(String[]) method and invokes it,
 * reporting failures through the native failure alert.
 */

abstract class LaunchRunner implements Runnable
{
    static {
        // Loads the native library that provides invokeNonPublic and runJavaFailureAlert, using
        // the same property and default path as LaunchPList.
        System.load(System.getProperty("apple.launcher.library", "/System/Library/PrivateFrameworks/JavaApplicationLauncher.framework/Versions/A/Resources/liblauncher.jnilib"));
    }

    // Failure codes passed to the native failure alert.
    static final int kJavaFailureMainClassNotSpecified                  =0;
    static final int kJavaFailureMainClassNotFound                      =1;
    static final int kJavaFailureMainClassHasNoMain                     =2;
    static final int kJavaFailureMainClassMainNotStatic                 =3;
    static final int kJavaFailureMainThrewException                     =4;
    static final int kJavaFailureMainInitializerException               =5;

    /**
     * When true, log writes progress messages to stdout; errors are printed whatever its value.
     */
    private boolean fVerbose = false;
    
    public LaunchRunner(boolean verbose) {
        fVerbose = verbose;
    }
    
    abstract String  getMainClassName();
    abstract String[] getArguments();

    /** Runs the launch immediately on the calling thread. */
    public void callMain() {
        run();
    }

    /**
     * Because forName is called with initialize set to true, static initializers run here, which
     * is why ExceptionInInitializerError is caught. getDeclaredMethod sees only a main declared on
     * that class itself, not an inherited one. A null class name makes forName throw
     * NullPointerException, which maps to code 0. After any caught failure the method returns
     * null.
     */
    private Method loadMainMethod(String mainClassName) {
        try {
            Class mainClass = Class.forName(mainClassName, true, ClassLoader.getSystemClassLoader());

            Method mainMethod = mainClass.getDeclaredMethod("main", String[].class);

            if ((mainMethod.getModifiers() & java.lang.reflect.Modifier.STATIC) == 0)      {
                logError(new StringBuffer("The main(String[]) method of class ").append(mainClassName).append(" is not static!").toString());
                FailureAlert(kJavaFailureMainClassMainNotStatic, mainClassName);
            }
            return mainMethod;
        }        
        catch (ExceptionInInitializerError x) {
            logError(new StringBuffer("The main class \"").append(mainClassName).append("\" had a static initializer throw an exception.").toString());
            // The stack trace and alert text come from the exception the initializer threw, not
            // from the wrapping error.
            x.getException().printStackTrace();
            FailureAlert(kJavaFailureMainInitializerException, x.getException().toString());
        }
        catch (ClassNotFoundException x) {
            logError(new StringBuffer("The main class \"").append(mainClassName).append("\" could not be found.").toString());
            FailureAlert(kJavaFailureMainClassNotFound, mainClassName);
        }
        catch (NoSuchMethodException x) {
            logError(new StringBuffer("The main class \"").append(mainClassName).append("\" has no static main(String[]) method.").toString());
            FailureAlert(kJavaFailureMainClassHasNoMain, mainClassName);
        }
        catch (NullPointerException x) {
            logError("No main class specified");
            FailureAlert(kJavaFailureMainClassNotSpecified, null);
        }

        return null;
    }
    
    /**
     * getArguments is called only at the point of invocation, after the class has loaded, and
     * again in the fallback path.
     */
    public void run() {
        Method m = loadMainMethod(getMainClassName());
        String methodName = new StringBuffer().append(m.getDeclaringClass().getName()).append(".main(String[])").toString();
        try {
            log(new StringBuffer("Calling ").append(methodName).append(" method").toString());
            // The null target fits a static method; wrapping the String[] in an Object[] passes it
            // as main's single parameter rather than spreading its elements as separate arguments.
            m.invoke(null, new Object[] { getArguments() });
            log(new StringBuffer().append(methodName).append(" has returned").toString());
        }
        catch (IllegalAccessException x) {
            // main is not accessible through reflection; invoke it natively instead
            try {
                invokeNonPublic(m.getDeclaringClass(), m, getArguments());
            } catch (Throwable excpt) {
                logError(new StringBuffer().append(methodName).append(" threw an exception:").toString());
                // An UnsatisfiedLinkError whose message is exactly "invokeNonPublic" gets a fixed
                // alert text in place of a stack trace.
                if (excpt instanceof UnsatisfiedLinkError && excpt.getMessage().equals("invokeNonPublic")) {
                    FailureAlert(kJavaFailureMainThrewException, "invokeNonPublic not registered");
                }
                else {
                    excpt.printStackTrace();
                    FailureAlert(kJavaFailureMainThrewException, excpt.toString());
                }
            }
        }
        catch (InvocationTargetException invokeExcpt) {
            logError(new StringBuffer().append(methodName).append(" threw an exception:").toString());
            invokeExcpt.getTargetException().printStackTrace();
            FailureAlert(kJavaFailureMainThrewException, invokeExcpt.getTargetException().toString());
        }
    }

    /**
     * Prints to stdout with a "[LaunchRunner]" prefix, and only in verbose mode.
     */
    void log(String s) {
        if (fVerbose)
            System.out.println(new StringBuffer().append("[LaunchRunner] ").append(s).toString());
    }
    
    static native void invokeNonPublic(Class clazz, Method method, String argv[]);

    static void logError(String s) {
            System.err.println(new StringBuffer("[LaunchRunner Error] ").append(s).toString());
    }

    /**
     * Displays the launcher's failure alert.
     */
    static native void runJavaFailureAlert(int errorCode, String arg);
    
    // Calls runJavaFailureAlert, substituting a placeholder for a null argument.
    static void FailureAlert(int errorCode, String arg) {
        // Callers can pass null, as the no-main-class case does, so a visible placeholder replaces
        // it before the native call.
        if (arg == null)
            arg = "<<null>>";     // need something for displaying in failure alert
        runJavaFailureAlert(errorCode, arg);
    }
}
