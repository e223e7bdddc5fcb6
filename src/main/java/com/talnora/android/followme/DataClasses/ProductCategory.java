package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's productCategories table: the category path (up to three levels) of one
 * product.
 */
public class ProductCategory {
	/**
	 * Levels that are not used read as null.
	 */
	public String category1;
	public String category2;
	public String category3;
}
