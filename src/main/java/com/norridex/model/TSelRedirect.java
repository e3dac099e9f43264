/*
 * Maps the payment server's xml reply. Both elements are optional and unknown elements are
 * ignored, so whichever one the server omits stays null.
 */
package com.norridex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Ответ сервера T-Sel/XL: адрес страницы оплаты либо сообщение об ошибке.
 */
@Root(name = "xml", strict = false)
public class TSelRedirect {

  @Element(name = "redirect_url", required = false)
  private String redirectURL;

  @Element(name = "message", required = false)
  private String message;

  public String getRedirectURL() {
    return redirectURL;
  }

  public String getMessage() {
    return message;
  }
}
