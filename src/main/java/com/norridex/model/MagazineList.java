/*
 * Serializable holder for a list of Magazine objects that starts empty; getBooklist returns the
 * field itself, so changes made through it change this object.
 */
package com.norridex.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MagazineList implements Serializable {

  private List<Magazine> booklist = new ArrayList<Magazine>();

  public List<Magazine> getBooklist() {
    return booklist;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("MagazineList");
    sb.append("{booklist=").append(booklist);
    sb.append('}');
    return sb.toString();
  }
}
