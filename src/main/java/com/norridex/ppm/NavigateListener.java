package com.norridex.ppm;

import com.norridex.model.Category;

/**
 * Universal interface for navigation between tabs, MainActivity handles it in it method
 * 
 * @see MainActivity#navigateToCategory(Category)
 * 
 */
public interface NavigateListener {
	// it dispatch GUI event to concrete fragment specified in Tab
	public void navigateToCategory(Category category);
}
