/*
 * Shows the user's id together with an agreement prompt. Tapping the agreement text opens the
 * privacy policy in a web view, in the device language. The two buttons end the activity with
 * result code 2 for agree or 3 for cancel, which the calling activity reads.
 */
package net.quarino.kream.mylocker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;

import net.quarino.kream.mylocker.LKAppManager;
import net.quarino.kream.mylocker.LKServerIOUtils;
import net.quarino.kream.mylocker.R;
import net.quarino.kream.util.HNKActionTracker;
import net.quarino.kream.util.HNKActivity;
import net.quarino.kream.util.activity.HNKWebViewActivity;
import net.quarino.kream.util.transform.HNKTextView;

public class LKAgreementSplashActivity extends HNKActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ui_splash_agreement);


        HNKTextView txtMyId = (HNKTextView) findViewById(R.id.txt_my_id);
        final HNKTextView txtAgreement = (HNKTextView) findViewById(R.id.txt_agreement);
        txtMyId.setText(getString(R.string.tm_splash_activity_my_id) + " " + LKAppManager.USER_ID);
        txtAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matches on contains, so "ko" gives ko and "ja" gives ja, while any other
                // language, such as "fr", falls back to en.
                String lang = Locale.getDefault().getLanguage();
                if (lang.contains("ko")) {
                    lang = "ko";
                } else if (lang.contains("ja")) {
                    lang = "ja";
                } else {
                    lang = "en";
                }
                Intent i = new Intent(LKAgreementSplashActivity.this, HNKWebViewActivity.class);
                // The language is passed as a query parameter, giving a URL such as the policy
                // path plus "?lang=ja".
                i.putExtra("URL", LKServerIOUtils.getServerConfig().PRIVACY_POLISH_SERVER_PATH + "?lang=" + lang);
                startActivity(i);
            }
        });


        HNKTextView btnAgree = (HNKTextView) findViewById(R.id.btn_proceed);
        HNKTextView btnCancel = (HNKTextView) findViewById(R.id.btn_cancel);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tracking item is pushed before the result is set and the activity finishes.
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                // Result code 2 means the user agreed; the cancel button returns 3 instead.
                setResult(2);
                finish();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HNKActionTracker.pushTrackingItem(Thread.currentThread());
                setResult(3);
                finish();
            }
        });
    }
}
