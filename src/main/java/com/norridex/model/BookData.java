package com.norridex.model;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * Класс хранящий информацию о книге.
 * Класс используется для конвертации xml информации полученной из сервера  в объект Java.
 */
@Root(strict = false)
public class BookData implements IndobookItem, Serializable {

  private static final long serialVersionUID = 1L;
  private static final String BOOK_PRICE_FORMAT = "Rp. %s";

  /**
   * EAN-код книги.
   */
  @Element(name = "ean")
  @Path("kode")
  private String ean;

  /**
   * Наименование категории в которой находится книга.
   */
  @Element(name = "kategori", required = false)
  private String categoryName;

  /**
   * Цена книги
   * */
  @Element(name = "harga")
  private String price;

  /**
   * URL-адрес картинки с изображением обложки книги.
   */
  @Element(name = "cover", required = false)
  private String cover;

  /**
   * Название книги
   */
  @Element(name = "judul")
  @Path("judul")
  private String title;

  /**
   * Автор книги
   */
  @Element(name = "pengarang", required = false)
  private String author;

  /**
   * Marks that getCover has already rewritten the host, so the rewrite happens once per instance;
   * setCover does not reset it, so a cover set later is returned unchanged.
   */
  private boolean coverHostNameReplaced;

  public String getEan() {
    return ean;
  }

  public void setEan(final String ean) {
    this.ean = ean;
  }

  public String getCategoryName() {
    // Never null: a missing category element yields an empty string.
    return categoryName == null ? "" : categoryName;
  }

  public void setCategoryName(final String categoryName) {
    this.categoryName = categoryName;
  }

  /**
   * Возвращает цену книги согласно {@link BookData#price}
   * @return Значение числом <code>0</code> вернется в том случае если цена не не установлена.
   * */
  public int getPriceInt() {
    int result = 0;
    String prc = price;
    // A null or blank price yields 0.
    if (prc != null && prc.trim().length() > 0) {
      // Drops a leading currency prefix in any case, e.g. "Rp 45000" becomes " 45000".
      if (prc.toLowerCase().startsWith("rp")) {
        prc = prc.substring(2);
      }
      // Only the digits count, so the dot of "Rp. 45000" and thousands separators such as
      // "45.000" are dropped.
      result = Integer.valueOf(prc.replaceAll("[^0-9]", ""));
    }
    return result;
  }

  @Override
  public String getPrice() {
    // TODO: надо установить нормальные префиксы-суффиксы с указанием типа валюты
    String prc = price;
    // Adds the prefix only when "rp" appears nowhere in any case, e.g. "45000" becomes "Rp. 45000"
    // while "Rp 45000" is kept as is. A null price stays null.
    if (prc != null && !prc.toLowerCase().contains("rp")) {
      prc = String.format(BOOK_PRICE_FORMAT, prc);
    }
    return prc;
  }

  public void setPrice(String price) {
    this.price = price;
  }

  /**
   * Возвращает адрес обложки, один раз заменив в нём хост "gramedia.com" на "grazera.com".
   */
  @Override
  public String getCover() {
    // A null cover is returned as null and leaves the flag unset, so a later non-null cover is
    // still rewritten.
    if (!coverHostNameReplaced && cover != null) {
      cover = cover.replace("gramedia.com", "grazera.com");
      coverHostNameReplaced = true;
    }
    return cover;
  }

  @Override
  public void setCover(@Nullable String newCoverPath) {
    this.cover = newCoverPath;
  }

  /**
   * Возвращает ean-код книги.
   */
  @Override
  public String getItemId() {
    return getEan();
  }

  @Override
  public String getTitle() {
    return title;
  }

  public void setTitle(final String title) {
    this.title = title;
  }

  @Override
  public String getAuthor() {
    return author;
  }

  public void setAuthor(final String author) {
    this.author = author;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }

    // Equality and hashCode depend only on the EAN, so books that differ in other fields still
    // compare equal, and two null EANs are equal.
    return ean != null ? ean.equals(((BookData) o).ean) : ((BookData) o).ean == null;
  }

  @Override
  public int hashCode() {
    return ean != null ? ean.hashCode() : 0;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("BookData");
    sb.append("{ean='").append(ean).append('\'');
    sb.append(", categoryName='").append(categoryName).append('\'');
    sb.append(", price='").append(price).append('\'');
    sb.append(", cover='").append(cover).append('\'');
    sb.append(", title='").append(title).append('\'');
    sb.append(", author='").append(author).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
