package com.ironsource.mobilcore;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * One banner page: the offer's icon and title on the page background, with the arrow. A click
 * selects the offer.
 */
final class StickeezSimpleBanner extends LinearLayout {

    public StickeezSimpleBanner(Context context, StickeezPageFactory.StickeePageData pageData, final StickeezLayout.LayoutListener listener) {
        super(context);
        final JSONObject offer = pageData.getOffer();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        DisplayUtils.setBackground(this, pageData.getBackground());

        // The icon is the cached copy of the offer's image, if the feed's banners were loaded.
        ImageView icon = new ImageView(context);
        String img = offer.optString("img");
        if (!TextUtils.isEmpty(img)) {
            // decodeFile returns null when the file is missing or cannot be decoded, which leaves
            // the icon empty.
            icon.setImageBitmap(BitmapFactory.decodeFile(ResourceManager.buildResourcePath(ResourceManager.getCacheDirectory(), img)));
        }
        addView(icon);

        TextView title = new TextView(context);
        // optString gives an empty string when the offer has no title.
        title.setText(offer.optString("title"));
        // Zero width with weight 1 lets the title take all the space left between the icon and the
        // arrow.
        addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        ImageView arrow = new ImageView(context);
        arrow.setImageDrawable(pageData.getArrow());
        addView(arrow);

        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                listener.onOfferSelected(offer);
            }
        });
    }
}
