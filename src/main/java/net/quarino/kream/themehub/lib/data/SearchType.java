package net.quarino.kream.themehub.lib.data;

/**
 * 테마 검색 타입을 구분하는 Enum class
 */
public enum SearchType {
	/**
	 * Default set by the SearchParameter constructor.
	 */
	NORMAL,				// 일반적인 검색 (orderby 및 category 변경 가능)
	USER,				// 유저 전용 페이지 (orderby 변경 불가능, 최신으로 고정, category ALL 고정)
	THEME_INDEX,		// Theme Index 를 이용한 검색 ('index' 값은 mSearchValue에 담아 전달한다)
	THEME_HASH,		// Theme 파일 Hash를 이용한 검색 ('hash' 값은 mSearchValue에 담아 전달한다) 
	THEME_INDEX_WITH_ORDER, // Theme Index 기준으로 한 페이지를 출력한다
}
