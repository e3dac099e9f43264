package com.norridex.model;

import android.content.Context;

/**
 * Слушатель обновления визуального отображения.
 */
public interface UpdateListener {

  /**
   * Distinct bit values, so both IDs can be combined in one mask.
   */
  public static final int BOOKS_UPDATE_ID = 1;
  public static final int MAGAZINES_UPDATE_ID = 1 << 1;

  /**
   * Updates the UI
   */
  void update(Context context);
}
