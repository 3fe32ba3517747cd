/*
 * Empty interface that declares no methods.
 */
package app.options;

public interface Action {
}
