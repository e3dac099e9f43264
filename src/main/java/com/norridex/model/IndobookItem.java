package com.norridex.model;

import java.io.Serializable;

/**
 * Интерфейс книги либо журнала.
 */
public interface IndobookItem extends Serializable {
  /**
   * Возвращает ean или bid код книги
   */
  public String getItemId();

  /**
   * Возвращает полный URL-путь к файлу обложки
   */
  public String getCover();

  /**
   * Implementations may ignore the new address. Magazine does, because it builds its cover from
   * the thumbnail path.
   */
  public void setCover(String newCoverAdress);

  /**
   * Возвращает название книги или журнала
   */
  public String getTitle();

  /**
   * Возвращает автора книги
   */
  public String getAuthor();

  /**
   * Возвращает цену товара уже подготовленную к выводу пользователю
   */
  public String getPrice();
}
