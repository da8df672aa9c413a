/*
 * Base for tasks that load one page of user themes: the constructor stores the search parameters,
 * share flag and page size, and doJob passes them to getUserThemes with false as the third
 * argument.
 */
package net.quarino.kream.themehub.lib.task;

import java.util.ArrayList;

import net.quarino.kream.themehub.lib.ThemeHubServerIOUtils;
import net.quarino.kream.themehub.lib.data.SearchParameter;
import net.quarino.kream.themehub.lib.data.UserThemeInfoContainer;
import net.quarino.kream.util.task.BaseAsyncTask;

/**
 * 자신/타인을 위한 페이지 Loading 은 이 클래스를 상속받습니다.
 * */
public abstract class PageLoaderTask extends BaseAsyncTask<ArrayList<UserThemeInfoContainer>> {
	
	private SearchParameter mSearchParams;
	private boolean mShareMySearch;
	private int mItemCountPerPage;
	
	public PageLoaderTask(SearchParameter params, boolean shareMySearch, int itemCountPerPage) {
		this.mSearchParams = params;
		this.mShareMySearch = shareMySearch;
		this.mItemCountPerPage = itemCountPerPage;
	}
	
	/**
	 * Final, so subclasses cannot replace how the page is fetched.
	 */
	@Override
	public final ArrayList<UserThemeInfoContainer> doJob() {
		return ThemeHubServerIOUtils.getUserThemes(mSearchParams, mShareMySearch, false, mItemCountPerPage);
	}

}
