/*
 * Read-only holder with no setters, so its values come only from deserializing the reply. Every
 * value, the balances included, stays a string as sent.
 */
package com.norridex.model;

/**
 * JSON-ответ сервера на пополнение баланса: error ("false" when there is none), success ("ok"),
 * balance and balance2.
 */
public class TopUPResponse {

  private String error;
  private String success;
  private String balance;
  private String balance2;

  public String getError() {
    return error;
  }

  public String getSuccess() {
    return success;
  }

  public String getBalance() {
    return balance;
  }

  public String getBalance2() {
    return balance2;
  }
}
