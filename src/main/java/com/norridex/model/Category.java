/*
 * Holds a category for either magazines or books and compares by both id and name, so book
 * categories without an id still differ by name. The name is what list adapters display and what
 * the nested comparator sorts on.
 */
package com.norridex.model;

import java.io.Serializable;

/**
 * Категория журналов или книг.
 * Magazine categories come from JSON (Gson, keys "id" and "name"); book categories carry only a name.
 */
public class Category implements Serializable {

  private static final long serialVersionUID = 1L;

  private String id;

  private String name;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  /**
   * Same class, id and name: book categories have no id, so the name tells them apart.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }

    final Category other = (Category) o;
    return (id != null ? id.equals(other.id) : other.id == null)
        && (name != null ? name.equals(other.name) : other.name == null);
  }

  @Override
  public int hashCode() {
    // Combines the fields as 31 × hash(id) + hash(name), each null counting as 0. A book category
    // without an id therefore hashes to its name's hash alone, and equal objects always hash
    // equally.
    return 31 * (id != null ? id.hashCode() : 0) + (name != null ? name.hashCode() : 0);
  }

  /**
   * The name, as shown by list adapters.
   */
  @Override
  public String toString() {
    return name;
  }

  /**
   * Sorts categories by name, ignoring case.
   */
  public static class Comparator implements java.util.Comparator<Category> {

    @Override
    public int compare(final Category lhs, final Category rhs) {
      // Both names must be non-null. For example, "art" sorts before "Biology" because case is
      // ignored.
      return lhs.getName().compareToIgnoreCase(rhs.getName());
    }
  }
}
