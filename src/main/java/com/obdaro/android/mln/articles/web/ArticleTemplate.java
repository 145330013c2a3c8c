/*
 * Builds the HTML shown for an article by downloading one or two HTML templates and later
 * injecting a script block into them. createInstance reads the template URLs from settings. It
 * fetches the regular template and, only when some subcategory has type ARTICLE_STREAM, the stream
 * template too, and it emits one ArticleTemplate holding both contents and their base URLs.
 * Callers then pick the template and base URL by subcategory type, and getDisplayableContent fills
 * in app settings and the article JSON.
 */
package com.obdaro.android.mln.articles.web;

import android.content.Context;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.util.Subcategories;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

import java.net.MalformedURLException;
import java.net.URL;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

import timber.log.Timber;

public class ArticleTemplate {

    private static final boolean SUPPORTS_NATIVE_AUDIO = true;
    /**
     * Marker searched for in the downloaded HTML; String.replace swaps every occurrence, and if
     * the marker is absent the template comes back unchanged.
     */
    private static final String ARTICLE_INSERTION_TAG = "<!--MLN_ARTICLE-->";
    /**
     * Script text defining three JavaScript variables; the placeholders receive, in order, the app
     * settings as JSON, the audio preroll URL and the article's raw JSON.
     */
    private static final String ARTICLE_INSERTION_FMT = "" +
        "var application=%s;\n" +
        " var ad_options=%s;\n" +
        " var article=%s;\n";

    /**
     * Both stream fields stay null when no ARTICLE_STREAM subcategory existed at creation time,
     * and the stream getters then fail their null checks.
     */
    @Nullable
    private final String articleStreamTemplateContent;
    @Nullable
    private final String articleStreamTemplateBaseUrl;
    private final String articleTemplateContent;
    private final String articleTemplateBaseUrl;

    /**
     * Returns an Observable that emits the template object once the needed downloads finish; an
     * error from either download reaches the subscriber through the returned Observable.
     */
    public static Observable<ArticleTemplate> createInstance(OkNetwork network,
                                                             SettingRetriever settingRetriever,
                                                             ContentRetriever retriever)
            throws MalformedURLException {
        // Optional.get throws if the setting is missing, and the base URL is computed right away,
        // so a missing or malformed URL fails here, before any Observable is returned.
        final String htmlTemplateUrl =
                settingRetriever.getSettingForKey("ARTICLE_HTML_TEMPLATE_URL").get();
        final String htmlTemplateBaseUrl = findBaseUrlForTemplate(htmlTemplateUrl);
        Observable<String> articleTemplateRequest = network
                .getUrl(htmlTemplateUrl)
                .compose(OkNetwork.AS_STRING);

        // Flattens every category's subcategories and takes the first one whose type is
        // ARTICLE_STREAM; only its presence decides whether the stream template is fetched.
        Optional<Subcategory> streamSubcategory =
                FluentIterable.from(retriever.getCategories())
                        .transformAndConcat(Categories.TO_SUBCATS)
                        .firstMatch(RxDataUtils
                                .filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.ARTICLE_STREAM)));

        Observable<ArticleTemplate> request;
        if (!streamSubcategory.isPresent()) {
            Timber.d("Skipping download of Stream Article Template because " +
                    "no subcategory of type %s was found", SubcategoryType.ARTICLE_STREAM);
            request = articleTemplateRequest.map(new Func1<String, ArticleTemplate>() {
                @Override
                public ArticleTemplate call(String template) {
                    return new ArticleTemplate(htmlTemplateBaseUrl, template, null, null);
                }
            });
        } else {
            Subcategory subcategory = streamSubcategory.get();
            Category category = subcategory.getParent();

            Timber.d("Downloading stream template because " +
                            "(%s) %s/(%s) %s is of type %s",
                    category.getId(), category.getName(),
                    subcategory.getId(), subcategory.getName(),
                    SubcategoryType.ARTICLE_STREAM);

            final String streamTemplateUrl =
                    settingRetriever
                            .getSettingForKey("ARTICLE_STREAM_HTML_TEMPLATE_URL")
                            .orNull();
            final String streamTemplateBaseUrl = findBaseUrlForTemplate(streamTemplateUrl);
            final Observable<String> streamTemplateRequest = network
                    .getUrl(streamTemplateUrl)
                    .compose(OkNetwork.AS_STRING);

            // zip waits until both downloads have emitted and pairs the two results, so the
            // template object is built only when the regular and stream contents are both
            // available.
            request = Observable.zip(articleTemplateRequest, streamTemplateRequest,
                    new Func2<String, String, ArticleTemplate>() {
                        @Override
                        public ArticleTemplate call(String template, String streamTemplate) {
                            return new ArticleTemplate(htmlTemplateBaseUrl, template, streamTemplateBaseUrl, streamTemplate);
                        }
                    });
        }
        return request;
    }

    private ArticleTemplate(String articleTemplateBaseUrl, String articleTemplateContent,
                            @Nullable String articleStreamTemplateBaseUrl, @Nullable String articleStreamTemplateContent) {
        this.articleStreamTemplateContent = articleStreamTemplateContent;
        this.articleStreamTemplateBaseUrl = articleStreamTemplateBaseUrl;
        this.articleTemplateContent = articleTemplateContent;
        this.articleTemplateBaseUrl = articleTemplateBaseUrl;
    }

    /**
     * Choice made only by subcategory type: ARTICLE_STREAM gets the stream base URL, and any other
     * type gets the regular one.
     */
    public String getTemplateBaseUrlForSubcategory(Subcategory subcategory) {
        if (subcategory.getSubcategoryType().equals(SubcategoryType.ARTICLE_STREAM)) {
            return Preconditions.checkNotNull(articleStreamTemplateBaseUrl,
                    "Skipped stream template download but was asked for a stream template base url");
        } else {
            return articleTemplateBaseUrl;
        }
    }

    private String getTemplateForSubcategory(Subcategory subcategory) {
        if (subcategory.getSubcategoryType().equals(SubcategoryType.ARTICLE_STREAM)) {
            return Preconditions.checkNotNull(articleStreamTemplateContent,
                    "Skipped stream template download but was asked for a stream template");
        } else {
            return articleTemplateContent;
        }
    }

    /**
     * Picks the template for the subcategory and builds the settings from the saved font size
     * index, the theme tint and build values. It formats them with the article JSON into the
     * script block and puts that block in place of the marker.
     */
    public String getDisplayableContent(Subcategory subcategory, Article article, Context context) {
        Preconditions.checkNotNull(article);
        Preconditions.checkNotNull(subcategory);
        Preconditions.checkNotNull(context);
        String template = getTemplateForSubcategory(subcategory);
        int fontLevel = Persistence.getArticleFontSizeIndex(MobileLocalNews.getSharedPreferences(context));
        boolean testMode = BuildConfig.TEST_MODE;
        AppThemeTinter appThemeTinter = MobileLocalNews.getAppThemeTinter();
        // Masking keeps only the low 24 bits, dropping alpha; for example a color of 0xFF3366CC
        // gives 0x3366CC and then the string "#3366CC".
        ArticleTemplateAppSettings appSettings = new ArticleTemplateAppSettings(
            String.format("#%06X", (0xFFFFFF & appThemeTinter.getColor())),
            appThemeTinter.isInverted(),
            fontLevel,
            SUPPORTS_NATIVE_AUDIO, testMode,
            MobileLocalNews.getAppId(), "CNR",
            "v" + BuildConfig.VERSION_NAME);

        String audioPrerollUrl = null;
        // String.format renders a null argument as the text null, so the ad_options variable is
        // written as null in the script.
        String replacementText = String.format(
                ARTICLE_INSERTION_FMT,
                DataUtils.gson().toJson(appSettings),
                audioPrerollUrl,
                article.getRawJson()
        );
        String displayable = Preconditions.checkNotNull(template).replace(ARTICLE_INSERTION_TAG, replacementText);
        Timber.d("Adding the following to the article: %s", replacementText);
        return displayable;
    }

    private String getBaseUrlForTemplateUrl(String templateUrl) {
        if (Strings.isNullOrEmpty(templateUrl)) {
            return "";
        } else {
            try {
                return findBaseUrlForTemplate(templateUrl);
            } catch (Exception e) {
                return "";
            }
        }
    }

    private static String findBaseUrlForTemplate(String templateUrl) throws MalformedURLException {
        URL url = new URL(templateUrl);
        String path = url.getFile();
        path = path.substring(0, path.lastIndexOf('/'));
        return url.getProtocol() + "://" + url.getAuthority() + path + "/";
    }

}
