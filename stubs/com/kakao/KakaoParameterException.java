/* Stand-in for the Kakao link SDK: a link that can't be built or sent. */
package com.kakao;

public class KakaoParameterException extends Exception {

	public KakaoParameterException(String message) {
		super(message);
	}
}
