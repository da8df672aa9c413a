/*
 * Holds the settings of one theme search, which default to INDEX, ALL, NORMAL and page 0. clone
 * copies all five fields into a new instance, while equals compares only the search type and
 * search value.
 */
package net.quarino.kream.themehub.lib.data;

public class SearchParameter {
	
	public OrderType mOrder;
	public Category mCategory;
	public SearchType mSearchType;
	public int mPage;
	public String mSearchValue;
	
	public SearchParameter() {
		this.mOrder = OrderType.INDEX;
		this.mCategory = Category.ALL;
		this.mSearchType = SearchType.NORMAL;
		this.mPage = 0;
	}

	public void setSearchValue(String value, SearchType searchType) {
		this.mSearchType = searchType;
		this.mSearchValue = value;
	}
	
	public SearchType getSearchType() {
		return mSearchType;
	}
	
	public String getSearchValue() {
		return mSearchValue;
	}
	
	public SearchParameter clone() {
		SearchParameter params = new SearchParameter();
		params.mSearchValue = mSearchValue;
		params.mSearchType = mSearchType;

		params.mOrder = mOrder;
		params.mCategory = mCategory;
		params.mPage = mPage;
		return params;
	}
	
	/**
	 * Order, category and page are ignored, and null and empty values count as equal, so null and
	 * "" match under the same type.
	 */
	public boolean equals(Object param) {
		SearchParameter sp = (SearchParameter) param;
		
		if (sp == null) return false;
		if (mSearchType == sp.mSearchType) {
			if ((mSearchValue == null || mSearchValue.equals("")) &&
				(sp.mSearchValue == null || sp.mSearchValue.equals("")))
				return true;
			
			if (mSearchValue != null && mSearchValue.equals(sp.mSearchValue)) {
				return true;
			}
		}
		
		return false;
	}
}
