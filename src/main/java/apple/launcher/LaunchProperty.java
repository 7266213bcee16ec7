/*
 * Supplies the main class name and arguments from JVM system properties rather than a native
 * dictionary. The main class comes from kPropMainClassName, and the arguments come from
 * kPropParameters split on whitespace. The runner is built with verbose logging off.
 */
package apple.launcher;

import java.util.ArrayList;
import java.util.StringTokenizer;

class LaunchProperty extends LaunchRunner
{
    public static final String kPropMainClassName           = "com.apple.mrj.application.main";
    public static final String kPropParameters              = "com.apple.mrj.application.parameters";
    public static final String kPropGrowBoxIntrudes         = "com.apple.mrj.application.growbox.intrudes";
    public static final String kPropAddQuitCommand          = "com.apple.mrj.application.apple.menu.quit";

    private static final String console_window   = "$CONSOLE";
    private static final String system_console   = "$SYSTEM";
    
    public LaunchProperty() {
        super(false);
    }

    String getMainClassName() {
        return getProperty(kPropMainClassName);
    }

    /**
     * A missing property yields an empty array; tokens are not expanded, and quoting is not
     * supported.
     */
    String[] getArguments() {
        ArrayList params = new ArrayList();

        String paramStr = getProperty(kPropParameters);
        if (paramStr != null) {
            StringTokenizer tok = new StringTokenizer(paramStr);
            while (tok.hasMoreTokens()) {
                params.add(tok.nextToken());
            }
        }
            
        return (String[])params.toArray(new String[params.size()]);
    }

    private String getProperty(String name) {
        return System.getProperty(name);
    }
    
    private String getProperty(String name, String dfault) {
        return System.getProperty(name, dfault);
    }
        
    /**
     * Only the exact text "false" gives false when the property is set, so "FALSE" or "no" yields
     * true.
     */
    private boolean getBooleanProperty(String name, boolean dfault) {
        String value = getProperty(name);
        if (value == null)
            return dfault;
        return !value.equals("false");   // explicit request for false
    }
    
}
