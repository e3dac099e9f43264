package com.norridex.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.norridex.ppm.AppConstants;

/**
 * Данные журнала.
 */
public class Magazine extends Entity<Long> implements IndobookItem {

  /**
   * Returned by getItemId; equality and hashCode also rest on this value.
   */
  private String bid;

  @SerializedName("pname")
  private String publisherName;

  @SerializedName("filepath")
  private String pdfFilePath;

  private String description;

  @SerializedName("auname")
  private String author;

  /**
   * Holds "1" when bought. isPurchased checks exactly that string, so any other value, null
   * included, reads as not purchased.
   */
  @SerializedName("purchase")
  private String purchased;

  /**
   * отображаемое значение цены журнала (с символом валюты)
   */
  private String formattedPrice;
  /**
   * Цена журнала; "0" означает бесплатный номер
   */
  private String price;
  private String title;
  private String thumbfilepath;

  private String rb1;
  private String rb2;
  private String rb3;
  private String rb4;

  public String getBid() {
    return bid;
  }

  public void setBid(final String bid) {
    this.bid = bid;
  }

  /**
   * {@inheritDoc}
   * Переопределено для возможности использования в контексте работы с {@link IndobookItem}
   */
  @Override
  public String getItemId() {
    return bid;
  }

  /**
   * {@inheritDoc}
   * Переопределено для возможности использования в контексте работы с {@link IndobookItem}
   */
  @Override
  public String getTitle() {
    return title;
  }

  /**
   * {@inheritDoc}
   * Переопределено для возможности использования в контексте работы с {@link IndobookItem}
   */
  @Override
  public String getAuthor() {
    return author;
  }

  public String getPublisherName() {
    return publisherName;
  }

  public String getPdfFilePath() {
    return pdfFilePath;
  }

  public String getPdfFileName() {
    // Strips the directory and the extension, e.g. "files/issue12.pdf" gives "issue12"; a null or
    // empty path yields null.
    return TextUtils.isEmpty(pdfFilePath) ? null
                                          : pdfFilePath
                                              .substring(pdfFilePath.lastIndexOf('/') + 1, pdfFilePath.lastIndexOf('.'));
  }

  public String getDescription() {
    return description;
  }

  /**
   * Free only when the raw price is exactly "0"; "0.00" or null return false.
   */
  public boolean isFree() {
    return "0".equals(price);
  }

  public boolean isPurchased() {
    return "1".equals(purchased);
  }

  public String getPurchased() {
    return purchased;
  }

  public void setPurchased(final String newPurchased) {
    purchased = newPurchased;
  }

  public String getOriginalPrice() {
    return price;
  }

  /**
   * {@inheritDoc}
   * Переопределено для возможности использования в контексте работы с {@link IndobookItem}
   */
  @Override
  public String getPrice() {
    // Built once and cached. Later setPrice calls do not refresh it, and a null price leaves it
    // null.
    if (formattedPrice == null && price != null) {
      // FIXME: Избавиться от AppConstants.CURRENCY_SYMBOL из-за того что получается захардкоженые данные в модели.
      formattedPrice = AppConstants.CURRENCY_SYMBOL + price;
    }
    return formattedPrice;
  }

  public String getThumbfilepath() {
    return thumbfilepath;
  }

  /**
   * {@inheritDoc}
   * Переопределено для возможности использования в контексте работы с {@link IndobookItem}
   */
  @Override
  public String getCover() {
    // Always adds the fixed host prefix, so a null thumbnail path yields an address ending in
    // "null".
    return "http://ppm.magazine-host.example/ppmadmin/" + thumbfilepath;
  }

  /**
   * {@inheritDoc}
   * Реализовано для возможности использования в контексте работы с {@link IndobookItem}
   */
  @Override
  public void setCover(final String newCoverAdress) {
  }

  public String getRb1() {
    return rb1;
  }

  public String getRb2() {
    return rb2;
  }

  public String getRb3() {
    return rb3;
  }

  public String getRb4() {
    return rb4;
  }

  public void setTitle(final String title) {
    this.title = title;
  }

  public void setPrice(String price) {
    this.price = price;
  }

  public void setThumbfilepath(final String thumbfilepath) {
    this.thumbfilepath = thumbfilepath;
  }

  public void setRb1(final String rb1) {
    this.rb1 = rb1;
  }

  public void setRb2(final String rb2) {
    this.rb2 = rb2;
  }

  public void setRb3(final String rb3) {
    this.rb3 = rb3;
  }

  public void setRb4(final String rb4) {
    this.rb4 = rb4;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }
    // Requires matching Entity ids as well as matching bids. hashCode uses only the bid, which
    // stays consistent because equal magazines always share a bid.
    if (!super.equals(o)) { return false; }

    final Magazine magazine = (Magazine) o;

    return bid != null ? bid.equals(magazine.bid) : magazine.bid == null;
  }

  @Override
  public int hashCode() {
    return bid != null ? bid.hashCode() : 0;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Magazine");
    sb.append("{bid='").append(bid).append('\'');
    sb.append(", title='").append(title).append('\'');
    sb.append(", price='").append(price).append('\'');
    sb.append(", purchased='").append(purchased).append('\'');
    sb.append(", thumbfilepath='").append(thumbfilepath).append('\'');
    sb.append(", rb1='").append(rb1).append('\'');
    sb.append(", rb2='").append(rb2).append('\'');
    sb.append(", rb3='").append(rb3).append('\'');
    sb.append(", rb4='").append(rb4).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
