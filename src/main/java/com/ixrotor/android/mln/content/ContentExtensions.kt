/*
 * Extension functions that filter and reshape content from the mlndata library: nullable sequences
 * of categories, subcategories and articles, and RxJava observables of articles. Sequence variants
 * drop nulls with filterNotNull first, while the Observable variants apply the same predicate to
 * each emitted article. Feed providers become article streams through a ContentRetriever and are
 * combined with Observable.merge, and URIs resolve to content through MlnUris.
 */
package com.ixrotor.android.mln.content

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.ContentStructureElement
import com.obdaro.mlndata.content.FeedPathProvider
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.MediaItem.MediaType
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import com.obdaro.mlndata.content.util.Articles
import org.joda.time.DateTime
import rx.Observable
import rx.lang.kotlin.toObservable

/**
 * Keeps non-null categories whose type matches one of the given integer codes; an empty vararg
 * yields an empty sequence.
 */
fun Sequence<Category?>.filterType(@Category.CategoryType vararg type: Int) = filterNotNull().filter { it.type in type }

fun Sequence<Subcategory?>.filterType(vararg type: SubcategoryType) = filterNotNull().filter { it.subcategoryType in type }

fun <C : ContentStructureElement>
Sequence<C?>.filterId(vararg id: String) = filterNotNull().filter { it.id in id }

/**
 * Flattens each category's subcategories in category order, keeping any duplicates across
 * categories.
 */
fun Sequence<Category>.toSubcategories() = flatMap { it.subcategories.asSequence() }

fun Sequence<Article?>.filterId(articleId: String) = filterNotNull().filter { it.guid == articleId }

fun Observable<Article>.filterId(articleId: String) = filter { it.guid == articleId }

/**
 * A missing pubEpoch counts as 0: with epoch 100, an article lacking pubEpoch gives 0 > 100, which
 * is false, so it is dropped.
 */
fun Sequence<Article?>.filterNewerThan(epoch: Long) = filterNotNull().filter { (it.pubEpoch ?: 0L) > epoch }

fun Observable<Article>.filterNewerThan(epoch: Long) = filter { (it.pubEpoch ?: 0L) > epoch }

/**
 * Joda's DateTime.parse throws on a malformed end-display string; articles with no end-display
 * value are excluded.
 */
fun Sequence<Article?>.filterDisplayEndingBefore(time: DateTime) = filterNotNull().filter {
    val endDisplay = it.getEndDisplay()
    if (endDisplay != null) {
        val endTime = DateTime.parse(endDisplay)
        endTime != null && endTime.isBefore(time)
    }
    else {
        false
    }
}

fun Observable<Article>.filterDisplayEndingBefore(time: DateTime) = filter {
    val endDisplay = it.getEndDisplay()
    if (endDisplay != null) {
        val endTime = DateTime.parse(endDisplay)
        endTime != null && endTime.isBefore(time)
    }
    else {
        false
    }
}

/**
 * The Joda DateTime constructor reads the epoch as milliseconds since 1970; articles with no
 * pubEpoch are excluded here and in the after variants.
 */
fun Sequence<Article?>.filterPubEpochBefore(time: DateTime) = filterNotNull().filter {
    it.pubEpoch?.let { epoch ->
        DateTime(epoch).isBefore(time)
    } ?: false
}

fun Observable<Article>.filterPubEpochBefore(time: DateTime) = filter {
    it.pubEpoch?.let { epoch ->
        DateTime(epoch).isBefore(time)
    } ?: false
}

fun Sequence<Article?>.filterPubEpochAfter(time: DateTime) = filterNotNull().filter {
    it.pubEpoch?.let { epoch ->
        DateTime(epoch).isAfter(time)
    } ?: false
}

fun Observable<Article>.filterPubEpochAfter(time: DateTime) = filter {
    it.pubEpoch?.let { epoch ->
        DateTime(epoch).isAfter(time)
    } ?: false
}

/**
 * Lets Article.getMedia pick the types, whereas the Observable version below filters the media
 * list itself.
 */
fun Sequence<Article?>.toMediaItems(vararg types: MediaType) =
        filterNotNull().flatMap { it.getMedia(*types).asSequence() }

/**
 * flatMap expands each article into its matching media items; an article with no match contributes
 * nothing.
 */
fun Observable<Article>.toMediaItems(vararg types: MediaType) = flatMap { article ->
    article.media.asSequence()
            .filter { it.type in types }
            .toObservable()
}

fun Sequence<Article?>.filterWithMediaTypes(vararg types: MediaType) =
        filterNotNull().filter { article -> article.media.asSequence().any { it.type in types } }

fun Observable<Article>.filterWithMediaTypes(vararg types: MediaType) =
        filter { article -> article.media.asSequence().any { it.type in types } }

/**
 * Calls getContent on every provider up front, then merges, so articles from different feeds
 * interleave in arrival order, not provider order.
 */
fun Sequence<FeedPathProvider>.mergeContent(retriever: ContentRetriever) =
        Observable.merge(map(retriever::getContent).toList())

fun Iterable<FeedPathProvider>.mergeContent(retriever: ContentRetriever) =
        Observable.merge(map(retriever::getContent).toList())


/**
 * Gives false for a null argument, otherwise whatever Articles.compare returns.
 */
fun Article.compareTo(article: Article?) = article?.let { Articles.compare(this, it) } ?: false


/**
 * Wraps the MlnUris result as a lazy sequence so the filters above can be chained onto it.
 */
fun ContentRetriever.resolveCategory(uri: MlnUri) =
        MlnUris.getCategory(this, uri)
                .asSequence()


fun ContentRetriever.resolveSubcategory(uri: MlnUri) =
        MlnUris.getSubcategory(this, uri)
                .asSequence()

fun ContentRetriever.resolveContent(uri: MlnUri) =
        MlnUris.getArticle(this, uri)

/**
 * @return Merged stream of [ResolvedContent], one per [FeedPathProvider].
 */
fun <PROVIDER : FeedPathProvider> Sequence<PROVIDER>.resolveContent(content: ContentRetriever) =
        map { provider: PROVIDER ->
            content.getContent(provider).toList().map { ResolvedContent(provider, it) }
        }
                .toList()
                .let { Observable.merge(it) }

/**
 * @return A [ResolvedContent] wrapping [PROVIDER] and its articles.
 */
fun <PROVIDER : FeedPathProvider> PROVIDER.resolveContent(content: ContentRetriever) =
        content.getContent(this)
                .toList()
                .map { articles: List<Article> -> ResolvedContent(this, articles) }


/**
 * Converts to a sequence and reuses the sequence version.
 */
fun Iterable<Category>.toSubcategories() = asSequence().toSubcategories()
