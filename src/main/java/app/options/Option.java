/*
 * Empty interface that only adds Serializable to its implementers.
 */
package app.options;

import java.io.Serializable;

public interface Option extends Serializable{
}
