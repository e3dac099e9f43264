/*
 * Maps an XML element named "kronologi" onto four optional text fields through Simple XML
 * annotations; unknown child elements are skipped because strict is false, and the getters and
 * toString expose the values exactly as parsed.
 */
package com.norridex.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Выписка с датами событий по транзакции. Используется для конвертации xml ответа сервера в объект
 */
@Root(name = "kronologi", strict = false)
public class BOTransactionDates implements Serializable {

  /**
   * Every field here is optional, so an absent child element leaves it null, and toString then
   * prints null.
   */
  @Element(name = "pemesanan", required = false)
  private String pemesanan;

  @Element(name = "pembayaran", required = false)
  private String pembayaran;

  @Element(name = "proses", required = false)
  private String proses;

  @Element(name = "berangkat", required = false)
  private String berangkat;

  public String getPemesanan() {
    return pemesanan;
  }

  public String getPembayaran() {
    return pembayaran;
  }

  public String getProses() {
    return proses;
  }

  public String getBerangkat() {
    return berangkat;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("BOTransactionDates");
    sb.append("{pemesanan='").append(pemesanan).append('\'');
    sb.append(", pembayaran='").append(pembayaran).append('\'');
    sb.append(", proses='").append(proses).append('\'');
    sb.append(", berangkat='").append(berangkat).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
