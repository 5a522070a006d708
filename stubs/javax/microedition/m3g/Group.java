/* Stand-in for the JSR-184 (M3G) renderer: an empty group, the blank placeholder for every model. */
package javax.microedition.m3g;

public class Group extends Node {
}
