/*
 * Read-only holder with no setters, so its values come only from deserialization. The cost stays a
 * string and must be parsed before any arithmetic.
 */
package com.norridex.model;

/**
 * Продукт пополнения баланса; элемент JSON-массива, который возвращает сервер (ключи id, name, cost).
 */
public class TopUpProduct {

  private String id;
  private String name;
  /**
   * Цена в рупиях.
   */
  private String cost;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getCost() {
    return cost;
  }
}
