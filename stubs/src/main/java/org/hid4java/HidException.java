/* Stand-in for the hid4java library (old API shape): the exception getHidServices declares. */
package org.hid4java;

public class HidException extends RuntimeException {
}
