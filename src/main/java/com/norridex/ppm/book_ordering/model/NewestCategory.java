package com.norridex.ppm.book_ordering.model;

import com.norridex.model.Category;

/**
 * Representation class of newest book category.
 */
public class NewestCategory extends Category {
}
