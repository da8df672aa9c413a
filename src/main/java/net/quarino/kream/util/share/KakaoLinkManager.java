/*
 * Sends a KakaoTalk link message built from optional text, an image and a web link, ending with
 * either an app-launch button or a web button. Both methods create one KakaoLink from the first
 * activity passed and reuse it on later calls. Each optional part is added only when its value is
 * non-empty, and the image only when both dimensions are non-zero. A KakaoParameterException from
 * building or sending is caught and dropped, so the caller gets no signal that a send failed.
 */
package net.quarino.kream.util.share;

import android.app.Activity;

import com.kakao.AppActionBuilder;
import com.kakao.AppActionInfoBuilder;
import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;

import net.quarino.kream.util.R;

public class KakaoLinkManager {

    /**
     * Cached across calls and activities; it is set from whichever activity is passed first.
     */
    private static KakaoLink kakaoLink = null;

    /**
     * Differs from sendKakaoWebLink by adding the web link as a text link and by always adding an
     * app button that carries appLinkParams unchecked as its execute parameter.
     */
    public static void sendKakaoAppLink(Activity activity, String msg, String imgUrl, int imageWidth, int imageHeight, String webLink, String appLinkParams) {

        try {

            if (kakaoLink == null) {
                kakaoLink = KakaoLink.getKakaoLink(activity);
            }

            final KakaoTalkLinkMessageBuilder kakaoLinkBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();

            if (msg != null && !msg.equals("")) {
                kakaoLinkBuilder.addText(msg);
            }

            // A zero width or height drops the image even when a URL is given; negative sizes are
            // not filtered out.
            if(imgUrl != null && !imgUrl.equals("") && imageWidth != 0 && imageHeight != 0) {
                kakaoLinkBuilder.addImage(imgUrl, imageWidth, imageHeight);
            }

            if (webLink != null && !webLink.equals("")) {
                kakaoLinkBuilder.addWebLink(activity.getString(R.string.hnk_weblink), webLink);
            }

            kakaoLinkBuilder.addAppButton(
                    activity.getString(R.string.hnk_applink),
                    new AppActionBuilder()
                            .addActionInfo(AppActionInfoBuilder
                                    .createAndroidActionInfoBuilder()
                                    .setExecuteParam(appLinkParams)
                                    .build())
                            .build());

            kakaoLink.sendMessage(kakaoLinkBuilder.build(), activity);

        } catch (KakaoParameterException ignore) {
        }

    }

    public static void sendKakaoWebLink(Activity activity, String msg, String imgUrl, int imageWidth, int imageHeight, String webLink) {

        try {

            if (kakaoLink == null) {
                kakaoLink = KakaoLink.getKakaoLink(activity);
            }

            final KakaoTalkLinkMessageBuilder kakaoLinkBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();

            if (msg != null && !msg.equals("")) {
                kakaoLinkBuilder.addText(msg);
            }

            if(imgUrl != null && !imgUrl.equals("") && imageWidth != 0 && imageHeight != 0) {
                kakaoLinkBuilder.addImage(imgUrl, imageWidth, imageHeight);
            }

            if (webLink != null && !webLink.equals("")) {
                // Here the link becomes a button, and no app button is added.
                kakaoLinkBuilder.addWebButton(activity.getString(R.string.hnk_weblink), webLink);
            }

            kakaoLink.sendMessage(kakaoLinkBuilder.build(), activity);

        } catch (KakaoParameterException ignore) {
        }

    }

}
