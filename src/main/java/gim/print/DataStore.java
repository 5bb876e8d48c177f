/*
 * Declares no methods, serving only as a common type for implementers.
 */
package gim.print;

public interface DataStore {

}
