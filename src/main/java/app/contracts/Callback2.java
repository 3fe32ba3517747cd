/*
 * Empty interface that declares no methods.
 */
package app.contracts;

public interface Callback2 {
}
