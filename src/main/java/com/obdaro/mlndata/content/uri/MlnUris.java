package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * Reads and resolves MlnUris. The string form has one of these shapes, each part URL-encoded:
 * <ul>
 * <li>{@code mln://nav/<categoryId>} a category,</li>
 * <li>{@code mln://nav/<categoryId>/<subcategoryId>} a subcategory,</li>
 * <li>{@code mln://nav/<categoryId>/<subcategoryId>/<articleGuid>} an article,</li>
 * <li>{@code mln://jump/<subcategoryTypeId>/<articleGuid>} an article in the subcategory of that
 * type, where the type id is the one {@link SubcategoryType#getTypeId} gives (35 for PUSH).</li>
 * </ul>
 */
public final class MlnUris {

    static final String SCHEME = "mln://";
    static final String NAV = "nav";
    static final String JUMP = "jump";

    private MlnUris() {
    }

    /**
     * @throws IllegalArgumentException when the string is not an MlnUri
     */
    @NotNull
    public static MlnUri parseUri(String uri) {
        // Null and strings without the scheme fail the same way, so tryParseUri maps both to
        // absent.
        if (uri == null || !uri.startsWith(SCHEME)) {
            throw new IllegalArgumentException("Not an mln uri: " + uri);
        }
        final List<String> parts = new ArrayList<>();
        for (String part : uri.substring(SCHEME.length()).split("/", -1)) {
            // Each part is decoded after splitting, so an encoded slash (%2F) stays inside its
            // part. A malformed %-escape makes URLDecoder throw IllegalArgumentException.
            parts.add(decode(part));
        }
        for (String part : parts) {
            if (part.isEmpty()) {
                throw new IllegalArgumentException("Empty part in mln uri: " + uri);
            }
        }
        final String kind = parts.get(0);
        if (NAV.equals(kind) && parts.size() >= 2 && parts.size() <= 4) {
            return new MlnNavUri(parts.get(1),
                    parts.size() > 2 ? parts.get(2) : null,
                    parts.size() > 3 ? parts.get(3) : null);
        }
        if (JUMP.equals(kind) && parts.size() == 3) {
            final SubcategoryType type = SubcategoryType.getType(parts.get(1));
            // A type id that getType does not know gives UNKNOWN and falls through to the error.
            if (type != SubcategoryType.UNKNOWN) {
                return new MlnJumpUri(type, parts.get(2));
            }
        }
        throw new IllegalArgumentException("Not an mln uri: " + uri);
    }

    /**
     * Absent for null, for every rejected shape and for malformed escapes, since all of them throw
     * IllegalArgumentException.
     */
    public static Optional<MlnUri> tryParseUri(@Nullable String uri) {
        try {
            return Optional.of(parseUri(uri));
        } catch (IllegalArgumentException e) {
            return Optional.absent();
        }
    }

    /**
     * The categories that the uri's category filter lets through; all of them when it has none.
     */
    public static Iterable<Category> getCategory(ContentRetriever retriever, MlnUri uri) {
        // The categories are fetched once here, but the filter runs lazily each time the result is
        // iterated.
        return FluentIterable.from(retriever.getCategories())
                .filter(RxDataUtils.filterAsPredicate(uri.getCategoryFilter()));
    }

    /**
     * The subcategories of the uri's categories that its subcategory filter lets through.
     */
    public static Iterable<Subcategory> getSubcategory(ContentRetriever retriever, MlnUri uri) {
        return FluentIterable.from(getCategory(retriever, uri))
                .transformAndConcat(Categories.TO_SUBCATS)
                .filter(RxDataUtils.filterAsPredicate(uri.getSubcategoryFilter()));
    }

    /**
     * The articles of the uri's subcategories, one subcategory after the other, that its article
     * filter lets through.
     */
    public static Observable<Article> getArticle(final ContentRetriever retriever, MlnUri uri) {
        final Func1<Article, Boolean> articleFilter = uri.getArticleFilter();
        // concatMap subscribes to the next subcategory's content only after the previous one
        // completes. The articles therefore follow the subcategories' order, as the doc states.
        Observable<Article> articles = Observable.from(getSubcategory(retriever, uri))
                .concatMap(new Func1<Subcategory, Observable<Article>>() {
                    @Override
                    public Observable<Article> call(Subcategory subcategory) {
                        return retriever.getContent(subcategory);
                    }
                });
        return articleFilter == null ? articles : articles.filter(articleFilter);
    }

    static String toString(String kind, String first, @Nullable String second, @Nullable String third) {
        final StringBuilder builder = new StringBuilder(SCHEME).append(kind).append('/').append(encode(first));
        if (second != null) {
            builder.append('/').append(encode(second));
            if (third != null) {
                builder.append('/').append(encode(third));
            }
        }
        return builder.toString();
    }

    /**
     * URLEncoder uses form encoding, so a space becomes '+'. URLDecoder turns '+' back into a
     * space in parseUri.
     */
    private static String encode(String part) {
        try {
            return URLEncoder.encode(part, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this cannot be reached.
            throw new AssertionError(e);
        }
    }

    private static String decode(String part) {
        try {
            return URLDecoder.decode(part, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
