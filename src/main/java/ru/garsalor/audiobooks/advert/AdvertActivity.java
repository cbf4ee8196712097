/*
 * Shows a screen with a banner ad and a set of tappable links, and offers rating and sharing
 * actions. onCreate loads the ad and turns each labelled text view into a link through
 * setLinkText. MakeRate opens the store page, trying a market URL and then a web URL through
 * tryStartActivity, and shows a toast if neither opens. MakeShare hands a text message to the
 * system share chooser.
 */
package ru.garsalor.audiobooks.advert;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ru.garsalor.audiobooks.R;

public class AdvertActivity extends AppCompatActivity {

    /**
     * Returns false instead of throwing when no installed app can handle the intent, so callers
     * can try a fallback.
     */
    private boolean tryStartActivity(Intent intent) {

        try {

            startActivity(intent);

            return true;

        } catch (ActivityNotFoundException e) {

            return false;

        }

    }


    /**
     * Wraps the label in an anchor tag and renders it with Html.fromHtml; LinkMovementMethod makes
     * the link open on tap. The label is inserted without escaping, so any markup characters in it
     * are read as HTML.
     */
    void setLinkText(String url, String text, TextView textView) {
            String text_web_site = "<a href='" + url + "'>" + text + "</a>";
            textView.setClickable(true);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(Html.fromHtml(text_web_site));
    }


    /**
     * The View parameter is not used; the method only opens the rating page.
     */
    public void MakeRate(View view) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);

        goToMarket.setData(Uri.parse(String.valueOf(getText(R.string.url_market))));

        // Tries to open market app first

        boolean tryResult = tryStartActivity(goToMarket);

        // The same intent is reused with the second URL, so only its data changes.
        if (!tryResult) {

            goToMarket.setData(Uri.parse(String.valueOf(getText(R.string.url_google_play))));

            tryResult = tryStartActivity(goToMarket);

        }

        // Reached only when both attempts found no app to handle the intent.
        if (!tryResult)

            Toast.makeText(AdvertActivity.this,

                    "Could not open Android market, please check if the market app installed or not. Try again later",

                    Toast.LENGTH_SHORT).show();

    }

    public void MakeShare(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The message joins the share text and the app link from string resources with a space.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content)+ " "+ getString(R.string.share_app_url));
        sendIntent.setType("text/plain");
        // The chooser title joins the share label and the app name.
        startActivity(Intent.createChooser(sendIntent,  getString(R.string.share_text) + " " + getString(R.string.app_name)));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advert);



        AdView adView = findViewById(R.id.adView);
        // A default request built with no extra options.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Each block pairs a fixed URL with a label from string resources. The cast expects
        // getText to return a String, which holds for resources without styling markup.
        String url_web_site = "http://www.audiobooks.example/";
        String text_web_site = (String) getText(R.string.adverts_link_text_web_site);
        TextView webSiteTextView = findViewById(R.id.web_site_text_view);
        setLinkText(url_web_site, text_web_site, webSiteTextView);

        String url_vk = "https://vk.com/examplebooks";
        String text_vk = (String) getText(R.string.adverts_link_text_vk);
        TextView vkTextView = findViewById(R.id.vk_text_view);
        setLinkText(url_vk, text_vk, vkTextView);

        String url_vk_audio = "https://vk.com/examplebooks_audio";
        String text_vk_audio = (String) getText(R.string.adverts_link_text_vk_audio);
        TextView vkAudioTextView = findViewById(R.id.vk_audio_text_view);
        setLinkText(url_vk_audio, text_vk_audio, vkAudioTextView);

        String url_twitter = "https://twitter.com/examplebooks";
        String text_twitter = (String) getText(R.string.adverts_link_text_twitter);
        TextView twitterTextView = findViewById(R.id.twitter_text_view);
        setLinkText(url_twitter, text_twitter, twitterTextView);

        String url_YouTube = "http://www.youtube.com/user/examplebooks";
        String text_YouTube = (String) getText(R.string.adverts_link_text_YouTube);
        TextView youTubeTextView = findViewById(R.id.youtube_text_view);
        setLinkText(url_YouTube, text_YouTube, youTubeTextView);

        String url_google_play = "https://play.google.com/store/apps/details?id=com.example.audiobooks";
        String text_google_play = (String) getText(R.string.adverts_link_text_google_play);
        TextView googlePlayTextView = findViewById(R.id.google_play_text_view);
        setLinkText(url_google_play, text_google_play, googlePlayTextView);

        String url_huawei_appgallery = "https://appgallery.huawei.com/#/app/C000000000";
        String text_huawei_appgallery = (String) getText(R.string.adverts_link_text_huawei_appgallery);
        TextView huaweiAppGalleryTextView = findViewById(R.id.huawei_appgallery_text_view);
        setLinkText(url_huawei_appgallery, text_huawei_appgallery, huaweiAppGalleryTextView);

        String url_litmarket = "https://litmarket.ru/examplebooks";
        String text_litmarket = (String) getText(R.string.adverts_link_text_litmarket);
        TextView litmarketTextView = findViewById(R.id.litmarket_text_view);
        setLinkText(url_litmarket, text_litmarket, litmarketTextView);

    }
}
