/*
 * Serializable contract for reading and replacing an id of type T.
 */
package com.norridex.model;

import java.io.Serializable;

public interface Identificator<T> extends Serializable {

  T getId();

  void setId(T id);
}
