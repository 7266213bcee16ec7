/*
 * Two entry points build a launch source, from native dictionary and array handles or from system
 * properties, and run its main method.
 */
package apple.launcher;

class JavaApplicationLauncher 
{
    
    static void launch(int javaDictionary, int argsCFArray, boolean verbose){
        new LaunchPList(javaDictionary, argsCFArray, verbose).callMain();
    }
    
    static void main() {
        new LaunchProperty().callMain();
    }

}
