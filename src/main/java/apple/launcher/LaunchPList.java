/*
 * Supplies the main class name and main arguments for a launch described by a native dictionary
 * handle and an optional native argument-array handle, both passed as ints. The constructor wraps
 * the dictionary and then calls initMacros once to resolve the $JAVAROOT and $APP_PACKAGE
 * prefixes. expandVariables later rewrites those prefixes in jar paths and argument strings.
 * getMainClassName tries the JNLP, Jar and MainClass keys in turn, while getArguments prefers the
 * command-line array, then a JNLP URL property, then the Arguments key. The nested CFDictionary
 * and CFArray classes only forward their int references to native methods.
 */
package apple.launcher;

import java.util.StringTokenizer;
import java.util.Vector;

class LaunchPList extends LaunchRunner 
{
    static {
        // Loads the native library from the apple.launcher.library property, or else from the
        // fixed default path, when the class initializes; every native method below depends on
        // this load.
        System.load(System.getProperty("apple.launcher.library", "/System/Library/PrivateFrameworks/JavaApplicationLauncher.framework/Versions/A/Resources/liblauncher.jnilib"));
    }
    
    private LaunchPList.CFDictionary fDictionary = null;
    /**
     * Native reference to the command-line argument array; zero means none was supplied.
     */
    private int fArgsArray;
    
    /**
     * Starts as a $APP_PACKAGE-relative default and is made absolute by initMacros.
     */
    private String fJavaRoot;
    private String fAppPackage;
    
    public LaunchPList(int javaDictionary, int argsCFArray, boolean verbose) {
        super(verbose);
        fJavaRoot = "$APP_PACKAGE/Contents/Resources/Java";  // default
        fDictionary = new CFDictionary(javaDictionary);
        fArgsArray = argsCFArray;
        // This must run after fDictionary is assigned, because initMacros reads the $JAVAROOT key
        // from it.
        initMacros();
    }
    
    /**
     * Returns null when no key yields a name; LaunchRunner then reports "no main class specified"
     * through its NullPointerException handler.
     */
    String getMainClassName() {
        // Any JNLP value, whatever its type, selects the fixed Web Start main class and skips the
        // Jar and MainClass keys.
        Object javaJNLP = fDictionary.get("JNLP");
        if (javaJNLP != null)
                return "com.sun.javaws.Main";
        
        Object javaJar = fDictionary.get("Jar");
        if (javaJar != null) {
            if (javaJar instanceof String) {
                String jarPath = (String)javaJar;
                if (jarPath.length() == 0)
                    log("'Jar' key of sub-dictionary 'Java' of Info.plist key is empty");
                else {
                    String expandedJarPath = expandVariables(jarPath);
                    String main;
                    // An empty, non-string or unreadable Jar value, or one without Main-Class,
                    // falls through to the MainClass key instead of ending the lookup.
                    if ((main = getMainFromManifest(expandedJarPath)) != null) {
                        log(new StringBuffer().append("Main class ").append(main).append(
                                " found in jar manifest").toString());
                        return main;
                    }
                    else
                        logError(new StringBuffer().append("jar file '").append(expandedJarPath).append(
                                "' does not have Main-Class: attribute in its manifest").toString());
                }
            }
            else
                logError("'Jar' key in 'Java' sub-dictionary of Info.plist requires a string value");
        }
        
        Object javaMain = fDictionary.get("MainClass");
        if (javaMain != null) {
            if (javaMain instanceof String) {
                String main = (String)javaMain;
                if (main.length() != 0) {
                    log(new StringBuffer().append("Main class ").append(main).append(
                            " found via 'MainClass' key of sub-dictionary 'Java' of Info.plist key").toString());
                    return main;
                }
                else
                    log("'MainClass' key of sub-dictionary 'Java' of Info.plist key is empty");
            }
            else
                logError("'MainClass' key in 'Java' sub-dictionary of Info.plist requires a string value");
        }
            
        return null;
    }
    
    String[] getArguments() {

        // A nonzero command-line array wins over the dictionary; its strings are not passed
        // through expandVariables, and non-string elements stay null.
        if (fArgsArray != 0) {
            log("Arguments to main(String[]) supplied via command line");
            return new LaunchPList.CFArray(fArgsArray).toStringArray();
        }
        
        // When running JNLP with apple.jnlp.app.url set, that URL is the sole argument to main().
        String jobDescURL;
        // The URL replaces the Arguments key only when both the JNLP key and the property are
        // present; if the property is missing, the Arguments key is still used.
        if (fDictionary.get("JNLP")!=null && (jobDescURL = java.lang.System.getProperty("apple.jnlp.app.url"))!=null) {
            String[] rc = { jobDescURL };
            return rc;
        }
        else {
            Object javaArguments = fDictionary.get("Arguments");
            if (javaArguments != null) {
                if (javaArguments instanceof LaunchPList.CFArray) {
                    LaunchPList.CFArray args = (LaunchPList.CFArray)javaArguments;
                    int count = args.length();
                    log(new StringBuffer().append("Arguments to main(String[").append(count).append("]):").toString());
                    String[] result = new String[count];
                    for (int i = 0; i < count; i++) {
                        Object element = args.get(i);
                        // A non-string element leaves its slot null, which is then logged as
                        // "arg[i]=null".
                        if (element instanceof String)
                            result[i] = expandVariables((String)element);
                        else
                            logError("Found non-string in array");
                        log(new StringBuffer().append("   arg[").append(i).append("]=").append(result[i]).toString());
                    }
                    return result;
                } 
                else if (javaArguments instanceof String) {
                    // Splits on StringTokenizer's default whitespace and expands each token on its
                    // own, so "-d $JAVAROOT/data" becomes "-d" and fJavaRoot + "/data"; a single
                    // argument cannot contain spaces.
                    StringTokenizer tokenizer = new StringTokenizer((String)javaArguments);
                    Vector strings = new Vector();
                    while (tokenizer.hasMoreTokens())
                        strings.addElement(expandVariables(tokenizer.nextToken()));
                    String[] result = new String[strings.size()];
                    strings.copyInto(result);
                    log(new StringBuffer().append("Arguments to main(String[").append(result.length).append("]):").toString());
                    for (int i = 0; i < result.length; i++)
                        log(new StringBuffer().append("   arg[").append(i).append("]=").append(result[i]).toString());
                    return result;
                }
                else
                    logError("'Arguments' key in 'Java' sub-dictionary of Info.plist requires a string value or an array of strings");
            }
        }
        
        // This is reached when the Arguments key is missing or holds neither a string nor an
        // array; the result is an empty array, never null.
        log("No arguments for main(String[]) specified");
        return new String[0];
    }
    
    /**
     * A $JAVAROOT entry overrides the default only when it is a non-empty string. Then the
     * 12-character "$APP_PACKAGE" prefix is replaced with the bundle path, so the default becomes
     * bundlePath + "/Contents/Resources/Java". A root that begins with "$JAVAROOT" is not
     * expanded.
     */
    private void initMacros() {
        Object javaRootValue = fDictionary.get("$JAVAROOT");
        if (javaRootValue != null && javaRootValue instanceof String) {
            String javaRootString = ((String)javaRootValue);
            if (javaRootString.length() > 0)
                fJavaRoot = javaRootString;
        }
        fAppPackage = nativeGetBundleAsPath();
        if (fJavaRoot.startsWith("$APP_PACKAGE"))
            fJavaRoot = fAppPackage + fJavaRoot.substring(12);
    }
    
    private static native String nativeGetBundleAsPath();
    
    /**
     * Replaces only a leading prefix, and only once: 12 and 9 are the lengths of "$APP_PACKAGE"
     * and "$JAVAROOT". For example, "$JAVAROOT/lib/a.jar" becomes fJavaRoot + "/lib/a.jar", and a
     * variable in the middle of a string stays as written.
     */
    private String expandVariables(String in) {
        if (in.startsWith("$APP_PACKAGE"))
            return fAppPackage + in.substring(12);
        if (in.startsWith("$JAVAROOT"))
            return fJavaRoot + in.substring(9);
        return in;
    }
    
    /**
     * Returns the manifest's Main-Class value, or null when there is no manifest, no such
     * attribute, or an IOException, which is logged; the jar is closed in every case once it has
     * been opened.
     */
    private String getMainFromManifest(String jarpath) {
        String result = null;
        java.util.jar.JarFile jar = null;
        try {
            jar = new java.util.jar.JarFile(jarpath);
            java.util.jar.Manifest man = jar.getManifest();
            if (man != null) {
                java.util.jar.Attributes attr = man.getMainAttributes();
                result = attr.getValue("Main-Class");
            }
        } 
        catch (java.io.IOException x) {
            logError(new StringBuffer().append("jar file '").append(jarpath).append("' could not be read: ").append(x).toString());
        } 
        finally {
            if (jar != null) {
                try {
                    jar.close();
                } 
                catch (java.io.IOException x) {
                   // no place to report this, so swallow it
                }
            }
        }
        return result;
    }
    
    /**
     * Wraps an int dictionary reference; get returns whatever object the native side produces for
     * a key, and null when the key is absent, as the callers above assume.
     */
    private static class CFDictionary {
        private final int dictionaryRef;
        
        CFDictionary(int cfRef) {
            dictionaryRef = cfRef;
        }
      
        Object get(String key){
            return nativeGet(dictionaryRef, key);
        }
        
        int count() {
            return nativeCount(dictionaryRef);
        }
        
        private native Object nativeGet(int dictionaryRef, String key);
        
        private native int nativeCount(int dictionaryRef);
            
    }
    
    /**
     * Wraps an int array reference; length and get both delegate to native calls on each use.
     */
    private static class CFArray {
        private final int arrayRef;
        
        CFArray(int cfRef) {
            arrayRef = cfRef;
        }
        
        int length() {
            return nativeCount(arrayRef);
        }
        
        Object get(int index) {
            return nativeGet(arrayRef, index);
        }
        
        /**
         * Non-string elements leave null slots and are reported directly on System.err, not
         * through logError.
         */
        String[] toStringArray() {
            int len = length();
            String[] result = new String[len];
            for (int i = 0; i < len; i++) {
                Object element = get(i);
                if (element instanceof String)
                    result[i] = (String)element;
                else
                    System.err.println("Found non-string in array");
            }
            return result;
        }
        
        private native Object nativeGet(int arrayRef, int index);
        
        private native int nativeCount(int arrayRef);
    }
    
}
