/*
 * Stand-in for Google+ sign-in (not rebuilt). The client never connects, so there is no account
 * name and no current person.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public class Plus {

	public static final Api API = new Api();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("plus.login");
	public static final Accounts AccountApi = new Accounts();
	public static final People PeopleApi = new People();

	public static class Accounts {
		public void clearDefaultAccount(GoogleApiClient client) {
		}

		public String getAccountName(GoogleApiClient client) {
			return null;
		}
	}

	public static class People {
		public Person getCurrentPerson(GoogleApiClient client) {
			return null;
		}
	}

	public static class Person {
		public Image getImage() {
			return null;
		}

		public static class Image {
			public String getUrl() {
				return null;
			}
		}
	}
}
