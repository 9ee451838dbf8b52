package com.dalvavik.mynotes.data.data;

/** Common interface for categories and documents of views. */
public interface CategoryItem extends Comparable<CategoryItem>{
	/** Position of item for sorting */
	public int getPosition();
	/**	Item name */
	public String getCategoryName();
	/** Is item is category or document */
	public boolean isCategory();
}
