/*
 * Associates each of eleven theme levels with an icon drawable and a text string resource from the
 * library's R class, so one constant gives both the icon and the label for a level.
 */
package net.quarino.kream.themehub.lib.data;

import net.quarino.kream.themehub.lib.R;

/**
 * No numeric level is stored; ordinal() gives the position, LEVEL00 being 0 and LEVEL10 being 10.
 */
public enum Level {
	LEVEL00(R.drawable.icon_level_0, R.string.tm_server_theme_view_level_0),
	LEVEL01(R.drawable.icon_level_1, R.string.tm_server_theme_view_level_1),
	LEVEL02(R.drawable.icon_level_2, R.string.tm_server_theme_view_level_2),
	LEVEL03(R.drawable.icon_level_3, R.string.tm_server_theme_view_level_3),
	LEVEL04(R.drawable.icon_level_4, R.string.tm_server_theme_view_level_4),
	LEVEL05(R.drawable.icon_level_5, R.string.tm_server_theme_view_level_5),
	LEVEL06(R.drawable.icon_level_6, R.string.tm_server_theme_view_level_6),
	LEVEL07(R.drawable.icon_level_7, R.string.tm_server_theme_view_level_7),
	LEVEL08(R.drawable.icon_level_8, R.string.tm_server_theme_view_level_8),
	LEVEL09(R.drawable.icon_level_9, R.string.tm_server_theme_view_level_9),
	LEVEL10(R.drawable.icon_level_10, R.string.tm_server_theme_view_level_10),
	;
	private int mLevelIconResource;
	private int mLevelTextResource;

	/**
	 * Both arguments are Android resource ids, stored unchanged and returned by the two getters.
	 */
	Level(int icon, int text) {
		this.mLevelIconResource = icon;
		this.mLevelTextResource = text;
	}

	public int getLevelIconRsc() {
		return this.mLevelIconResource;
	}

	public int getLevelTextRsc() {
		return this.mLevelTextResource;
	}
}
