/*
 * An empty interface with no members, usable only as a type marker.
 */
package com.jalrolia.interfaces;

public interface ControllerInterface {
}
