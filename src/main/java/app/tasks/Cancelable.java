/*
 * Empty interface that declares no methods.
 */
package app.tasks;

public interface Cancelable {
}
