/*
 * Binds a CategoryTileData to a tile view. On attach it pushes the category's name, description,
 * image and width, and on a tap it sends the tile's uri to the view. The Factory's stretch flag
 * splits tiles by width: a factory built with true takes only wide tiles, one built with false
 * only narrow ones.
 */
package com.obdaro.android.mln.app.ui.stream.presenters

import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * Shows a category tile: name, description and image, wide or not; a tap opens the category.
 */
class CategoryTilePresenter(private val data: CategoryTileData) : ListPresenter<CategoryTilePresenter.TileView> {

    interface TileView {
        fun setTitle(title: String?)
        fun setDescription(description: String?)
        fun setImage(image: String?)
        fun setWide(wide: Boolean)
        fun navigateToCategory(categoryUri: MlnUri)
    }

    /**
     * Cleared on detach; launchNavigation does nothing while it is null.
     */
    private var view by WeakRef<TileView>(null)

    override fun attachView(view: TileView) {
        this.view = view
        view.setTitle(data.category.name)
        view.setDescription(data.category.description)
        view.setImage(data.category.imageUrl)
        view.setWide(data.wide)
    }

    override fun detach() {
        view = null
    }

    override fun getViewType(): Class<TileView> = TileView::class.java

    fun launchNavigation() {
        view?.navigateToCategory(data.uri)
    }

    /**
     * Takes the wide tiles when stretching, else the others.
     */
    class Factory(private val stretch: Boolean) :
            StreamAdapter.PresenterFactory<CategoryTileData, TileView, CategoryTilePresenter> {

        /**
         * For example, wide false with stretch false accepts the tile; wide true with stretch
         * false refuses it.
         */
        override fun canCreate(data: CategoryTileData) = data.wide == stretch

        override fun createPresenter(data: CategoryTileData) = CategoryTilePresenter(data)
    }
}
