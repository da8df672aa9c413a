/*
 * Pairs each theme category with an integer id; PRO and EDIT take negative ids.
 */
package net.quarino.kream.themehub.lib.data;

/**
 * 테마의 카테고리를 정의하는 Enum class
 */

public enum Category {
	ALL(0),
	PRO(-1),
	EDIT(-2),
	HUMAN(1),
	LANDSCAPE(2),
	ANIMAL(3),
	CUTE(4),
	COOL(5);

	private int mId;

	Category(int id) {
		this.mId = id;
	}

	public int getId() {
		return mId;
	}
}
