/*
 * Stand-in for the Kakao link SDK: builds a KakaoTalk link message from its parts (text, image,
 * web link, buttons), as the query of a kakaolink://send URI.
 */
package com.kakao;

import android.net.Uri;

public class KakaoTalkLinkMessageBuilder {

	/**
	 * The query holds each part as its own plain parameter and carries no app key or app version.
	 * The Kakao SDK's link instead adds those and lists the parts as JSON.
	 */
	private final Uri.Builder mUri = new Uri.Builder().scheme("kakaolink").authority("send");
	private boolean mEmpty = true;

	KakaoTalkLinkMessageBuilder() {
	}

	private void put(String key, String value) throws KakaoParameterException {
		if (value == null || value.length() == 0) {
			throw new KakaoParameterException(key + " is empty");
		}
		mUri.appendQueryParameter(key, value);
		mEmpty = false;
	}

	public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
		put("text", text);
		return this;
	}

	public KakaoTalkLinkMessageBuilder addImage(String src, int width, int height) throws KakaoParameterException {
		if (width <= 0 || height <= 0) {
			throw new KakaoParameterException("image size is not positive");
		}
		put("image", src);
		mUri.appendQueryParameter("image_width", String.valueOf(width));
		mUri.appendQueryParameter("image_height", String.valueOf(height));
		return this;
	}

	public KakaoTalkLinkMessageBuilder addWebLink(String text, String url) throws KakaoParameterException {
		put("weblink_text", text);
		put("weblink_url", url);
		return this;
	}

	public KakaoTalkLinkMessageBuilder addWebButton(String text, String url) throws KakaoParameterException {
		put("webbutton_text", text);
		put("webbutton_url", url);
		return this;
	}

	public KakaoTalkLinkMessageBuilder addAppButton(String text, AppAction action) throws KakaoParameterException {
		put("appbutton_text", text);
		for (AppActionInfo info : action.mInfos) {
			mUri.appendQueryParameter("appbutton_" + info.mOs, info.mExecuteParam == null ? "" : info.mExecuteParam);
		}
		return this;
	}

	public String build() throws KakaoParameterException {
		if (mEmpty) {
			throw new KakaoParameterException("the message is empty");
		}
		return mUri.build().toString();
	}
}
