/*
 * Describes one stored payment: when it happened, the amount as text, whether the server has
 * confirmed it, which kind of purchase it was, and a purchase-specific payload. The payload is
 * typed Serializable, so whatever object goes there must itself serialize for the whole
 * transaction to serialize.
 */
package com.norridex.model;

import com.norridex.ppm.AppConstants;

import java.io.Serializable;
import java.util.Date;

/**
 * Платёж (PayPal, кредитная карта), сохраняемый в таблице PAY_PAL_TRANSACTION.
 * The type is "topUp", "magazine" or "bo"; the custom data is the product id, a
 * {@link PayPalMagazineData} or the book order.
 */
public class PaymentTransaction extends Entity<Long> {

  private static final long serialVersionUID = 1L;

  private Date date;
  private String amount;
  /**
   * true once the server has confirmed the payment.
   */
  private boolean status;
  private String type;
  private String payKey;
  private Serializable customData;
  private String description;

  public Date getDate() {
    return date;
  }

  public void setDate(final Date date) {
    this.date = date;
  }

  public String getAmount() {
    return amount;
  }

  public void setAmount(final String amount) {
    this.amount = amount;
  }

  /**
   * Puts the currency symbol in front of the raw amount string without reformatting it, so "25000"
   * shows as the symbol followed by 25000. A null amount yields the symbol followed by "null".
   */
  public String getAmountFormatted() {
    return AppConstants.CURRENCY_SYMBOL + amount;
  }

  public boolean getStatus() {
    return status;
  }

  public void setStatus(final boolean status) {
    this.status = status;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public String getPayKey() {
    return payKey;
  }

  public void setPayKey(final String payKey) {
    this.payKey = payKey;
  }

  public Serializable getCustomData() {
    return customData;
  }

  public void setCustomData(final Serializable customData) {
    this.customData = customData;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(final String description) {
    this.description = description;
  }
}
