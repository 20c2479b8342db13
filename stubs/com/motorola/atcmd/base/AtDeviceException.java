/*
 * Stand-in for the AT command framework's error of a serial device operation.
 */
package com.motorola.atcmd.base;

public class AtDeviceException extends Exception {
}
