/*
 * Serializable holder for three strings about one magazine issue: its file name, its cover file
 * name and its id. Each is set and read through plain accessors, and toString prints all three.
 */
package com.norridex.model;

import java.io.Serializable;

/**
 * Класс хранящий информацию о номере журнала, приобретаемый через PayPal.
 */
public class PayPalMagazineData implements Serializable {

  /**
   * Kept fixed so that stored serialized copies stay readable while the fields stay compatible;
   * change it only with an incompatible field change.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Имя файла журнала
   */
  private String pdfFileName;
  /**
   * Имя файла обложки журнала
   */
  private String magazineCoverName;
  /**
   * Идентификатор покупаемого журнала
   */
  private String magazineID;

  public String getPdfFileName() {
    return pdfFileName;
  }

  public void setPdfFileName(final String pdfFileName) {
    this.pdfFileName = pdfFileName;
  }

  public String getMagazineCoverName() {
    return magazineCoverName;
  }

  public void setMagazineCoverName(final String magazineCoverName) {
    this.magazineCoverName = magazineCoverName;
  }

  public String getMagazineID() {
    return magazineID;
  }

  /**
   * No checks are made here: null or empty values are stored as given and toString prints null as
   * null.
   */
  public void setMagazineID(final String magazineID) {
    this.magazineID = magazineID;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("PayPalMagazineData");
    sb.append("{pdfFileName='").append(pdfFileName).append('\'');
    sb.append(", magazineCoverName='").append(magazineCoverName).append('\'');
    sb.append(", magazineID='").append(magazineID).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
