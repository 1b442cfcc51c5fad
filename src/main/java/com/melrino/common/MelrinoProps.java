/*
 * Constants for server addresses built from one host, the HTTPS base overridable by a system
 * property.
 */
package com.melrino.common;

final public class MelrinoProps {
    public static final String host = "app.example";
    public static final String mainHost = System.getProperty("melrino.mainHost", "https://" + host);
    public static final String wsAddress = "wss://" + host;

    public static final Boolean startAppFromSplash = true;
}
