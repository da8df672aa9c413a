/* Stand-in for the IGAWorks display-ad SDK (not rebuilt): the empty place of a banner. */
package com.igaworks.displayad.view;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerContainerView extends FrameLayout {

	public BannerContainerView(Context context) {
		super(context);
	}
}
