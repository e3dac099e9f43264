package com.norridex.ppm.book_ordering.model;

import com.norridex.model.Category;

/**
 * Represents other categories except newest.
 */
public class OtherCategory extends Category {
}
