package com.ser.blueline;

/**
 * Stand-in for the document server's session, which the host hands in; the drivers only pass it on.
 */
public interface ISession {
}
