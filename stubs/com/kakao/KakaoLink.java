/*
 * Stand-in for the Kakao link SDK: hands a built link message to KakaoTalk with a VIEW intent,
 * or throws KakaoParameterException when KakaoTalk isn't installed.
 */
package com.kakao;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class KakaoLink {

	static final String KAKAOTALK_PACKAGE = "com.kakao.talk";

	private KakaoLink() {
	}

	public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
		if (context == null) {
			throw new KakaoParameterException("no context");
		}
		return new KakaoLink();
	}

	public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
		return new KakaoTalkLinkMessageBuilder();
	}

	public void sendMessage(String message, Context context) throws KakaoParameterException {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message));
		intent.setPackage(KAKAOTALK_PACKAGE);
		if (context.getPackageManager().resolveActivity(intent, 0) == null) {
			throw new KakaoParameterException("KakaoTalk is not installed");
		}
		context.startActivity(intent);
	}
}
