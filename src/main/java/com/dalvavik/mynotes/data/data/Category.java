/*
 * Builds view categories either from the server's JSON or from a stored cursor row, and derives a
 * parent by trimming the last backslash-separated segment of the name. Equality and hashing use
 * the name and ignore case, while sorting follows position only.
 */
package com.dalvavik.mynotes.data.data;

import android.database.Cursor;

import com.dalvavik.mynotes.util.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/** Category of a view. Subcategories are separated by "\" in the name and
 *  "CountChild" holds the count of direct child categories. */

public class Category implements CategoryItem, Serializable{
	
	private long id;
	private String name;
	private int position;
	private String categoryType;
	private long countChild;	
	
	private long viewId;
	private long parentCategory;
	
	
	public Category(){}
	
	public Category(String categoryname){
		super();
		name = categoryname;
	}
	
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCategoryName(){
		return name;
	}
	
	public void setParentCategory(long id){
		parentCategory = id;
	}

	public void setViewId(long id){
		viewId = id;
	}

	@Override
	public int getPosition() {
		return position;
	}

	public String getCategoryType(){
		return categoryType;
	}
	
	@Override
	public boolean isCategory() {
		return true;
	}

	public long getCountChild(){
		return countChild;
	}
	
	/**
	 * For "A\B\C" the last backslash is at index 3, which gives a new Category "A\B" with only its
	 * name set. A top-level name with no backslash yields null.
	 */
	public Category getParent(){
		Category parent = null;
		int lastpos = name.lastIndexOf("\\"); //get position just before last subcategory
		if (lastpos!=-1){
			String parentName = name.substring(0,lastpos);
			parent = new Category(parentName);
		}
		return parent;
	}
	
	
	public static Category build(JSONObject json)throws JSONException{
		Category c = new Category();
		c.name = json.getString("ViewCategory");
		c.countChild = json.getLong("CountChild");
		c.position = json.getInt("Position");
		// The null fallback leaves categoryType null when the key is absent. The other three keys
		// are required, and a missing one throws JSONException.
		c.categoryType = json.optString("ViewCategoryType",null); 
		return c;
	}
	
	public static Category build(Cursor c){
		Category cat = new Category();
		cat.id = c.getLong(c.getColumnIndexOrThrow("_id"));
		cat.name = c.getString(c.getColumnIndexOrThrow("name"));
		cat.position = c.getInt(c.getColumnIndexOrThrow("position"));
		cat.categoryType = c.getString(c.getColumnIndexOrThrow("type"));
		cat.countChild = c.getInt(c.getColumnIndexOrThrow("childCount"));
		cat.parentCategory = c.getLong(c.getColumnIndexOrThrow("parentCategory"));
		cat.viewId = c.getLong(c.getColumnIndexOrThrow("viewId"));
		return cat;
	}
	
	@Override
	public boolean equals(Object o){
		Category cat;
		if (o instanceof Category){
			cat = (Category)o;
		}else
			return super.equals(o);
		
		return this.name.equalsIgnoreCase(cat.name);
	}	
	
	@Override
	public int hashCode(){
		return Utils.hashCodeIgnoreCase(name);
	}
	
	@Override
	public int compareTo(CategoryItem another) {
		// Returns the difference of positions: position 2 against 5 gives -3, so this item sorts
		// first. This works against any CategoryItem, category or not.
		int pos = this.getPosition() - another.getPosition();
		return pos;
	}
	
}
