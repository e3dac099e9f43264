/*
 * Generic base class that holds one id of type T, set and read through the Identificator methods,
 * with equals comparing ids only.
 */
package com.norridex.model;

import org.simpleframework.xml.Transient;

/**
 * Base class for objects identified by an id.
 */
@Transient
public class Entity<T> implements Identificator<T> {

  private T id;

  @Override
  public T getId() {
    return id;
  }

  @Override
  public void setId(final T newID) {
    id = newID;
  }

  @Override
  public boolean equals(Object obj) {
    boolean result = false;
    if (obj instanceof Entity) {
      // Two null ids match, and a null id against a set one does not; set ids compare with equals,
      // so any two Entity objects with id 5L are equal.
      if (this.getId() == null || ((Entity) obj).getId() == null) {
        if (this.getId() == ((Entity) obj).getId()) {
          result = true;
        }
        else {
          result = false;
        }
      }
      else {
        result = getId().equals(((Entity) obj).getId());
      }
    }
    return result;
  }
}
