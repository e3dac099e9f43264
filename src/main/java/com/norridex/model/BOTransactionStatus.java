/*
 * Maps a root element named "xml" onto optional text fields and a nested BOTransactionDates, read
 * by Simple XML with unknown elements skipped because strict is false. Callers read the values
 * only through getters, and toString prints each of them, including the nested dates.
 */
package com.norridex.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Статус транзакции. Используется для конвертации xml ответа сервера в объект
 */
@Root(name = "xml", strict = false)
public class BOTransactionStatus implements Serializable {

  /**
   * Optional like every element here: a missing one leaves the field null instead of failing the
   * read.
   */
  @Element(name = "invoice", required = false)
  private String invoice;

  @Element(name = "penerima", required = false)
  private String penerima;

  @Element(name = "tujuan", required = false)
  private String tujuan;

  @Element(name = "kurir", required = false)
  private String kurir;

  @Element(name = "resi", required = false)
  private String resi;

  /**
   * Starts as an empty BOTransactionDates, so on a fresh instance getTransactionDates returns an
   * object whose four fields are null rather than null itself.
   */
  @Element(name = "kronologi", required = false)
  private BOTransactionDates transactionDates = new BOTransactionDates();

  @Element(name = "pesan", required = false)
  private String pesan;

  @Element(name = "perjalanan", required = false)
  private String perjalanan;

  public String getInvoice() {
    return invoice;
  }

  public String getPenerima() {
    return penerima;
  }

  public String getTujuan() {
    return tujuan;
  }

  public String getKurir() {
    return kurir;
  }

  public String getResi() {
    return resi;
  }

  public BOTransactionDates getTransactionDates() {
    return transactionDates;
  }

  public String getPerjalanan() {
    return perjalanan;
  }

  public String getPesan() {
    return pesan;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("BOTransactionStatus");
    sb.append("{invoice='").append(invoice).append('\'');
    sb.append(", penerima='").append(penerima).append('\'');
    sb.append(", tujuan='").append(tujuan).append('\'');
    sb.append(", kurir='").append(kurir).append('\'');
    sb.append(", resi='").append(resi).append('\'');
    // Appended through the nested object's own toString and without quotes, so the dates appear as
    // a braced block inside this text.
    sb.append(", transactionDates=").append(transactionDates);
    sb.append(", perjalanan='").append(perjalanan).append('\'');
    sb.append(", pesan='").append(pesan).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
