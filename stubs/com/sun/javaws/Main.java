/*
 * Plain stand-in for Java Web Start, a host program that Java 17 lacks:
 * it only says which JNLP it would open.
 */
package com.sun.javaws;

public class Main
{
    public static void main(String[] args) {
        // Only prints the JNLP, unlike Java Web Start, which runs it.
        System.out.println(new StringBuffer("Java Web Start stand-in: would open ").append(String.join(" ", args)).toString());
    }
}
