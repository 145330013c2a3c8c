package com.ixrotor.android.mln.streams.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.obdaro.android.mln.ads.views.stream.StreamAdInjector
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable

import timber.log.Timber

/**
 * Shows a list of [StreamData], each item in a cell of the first extension that accepts it; items
 * no extension accepts are left out. Cells are kept by data id, so an unchanged item keeps its
 * presenter across [setData]. A [Preparable] presenter is prepared before its cell shows: the cell
 * joins the list once the presenter reports its preparation complete.
 */
class StreamDataListAdapter(private val extensions: List<StreamAdapter.Extension<*>>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(), StreamAdInjector.Host {

    /**
     * An item that can take itself out of the stream that shows it.
     */
    interface Removable {
        var onRemove: Runnable?
    }

    /**
     * One item of the stream with its presenter.
     */
    class Cell internal constructor(val data: StreamData, val presenter: ListPresenter<*>, internal val viewType: Int) {
        /**
         * A plain presenter shows at once; a Preparable one stays hidden until its listener
         * reports completion.
         */
        internal var shown = presenter !is Preparable
    }

    private val factories = mutableListOf<ViewHolderFactory<*>>()
    private val hooks = mutableListOf<StreamTintHook>()
    /**
     * cells holds every item in stream order. visible is the shown subset, and adapter positions
     * index into it.
     */
    private var cells = listOf<Cell>()
    private var visible = listOf<Cell>()
    /**
     * True while setData prepares cells, so listener calls made during prepare only mark the cell
     * and leave notifying to the caller.
     */
    private var settingData = false

    fun addHook(hook: StreamTintHook) {
        hooks.add(hook)
    }

    /**
     * Replaces the stream's items; the caller notifies the change. An item equal to one shown
     * before, by id and value, keeps its cell.
     */
    fun setData(data: List<StreamData>) {
        val old = cells.associateBy { it.data.id }
        // Reuse needs both the same id and an equal item. Items no extension accepts become null
        // and are dropped. With duplicate ids, associateBy keeps the last cell.
        val next = data.mapNotNull { item -> old[item.id]?.takeIf { it.data == item } ?: createCell(item) }
        // Cells not carried into next are released: their preparation is cancelled and onRemove is
        // cleared.
        cells.filter { it !in next }.forEach(::release)
        cells = next
        settingData = true
        try {
            // Only new cells are prepared; a kept hidden cell already has its own listener.
            next.filter { !it.shown && old[it.data.id] !== it }.forEach { cell ->
                (cell.presenter as Preparable).prepare(PrepListener(cell))
            }
        } finally {
            settingData = false
        }
        // Rebuilt after preparing, so cells that completed during prepare are already included.
        visible = cells.filter { it.shown }
    }

    /**
     * Puts the item's cell before the cell shown at the position (an ad placed in the stream).
     */
    override fun insertItem(position: Int, item: StreamData) {
        val cell = createCell(item) ?: return
        // position counts visible cells only, and past the end the cell goes last. E.g. position 2
        // of visible [a, c, e] inserts it before e in cells.
        val index = visible.getOrNull(position)?.let { cells.indexOf(it) } ?: cells.size
        cells = cells.toMutableList().apply { add(index, cell) }
        // A hidden cell is not announced here; its listener inserts it once preparation completes.
        if (cell.shown) {
            visible = cells.filter { it.shown }
            notifyItemInserted(position)
        } else {
            (cell.presenter as Preparable).prepare(PrepListener(cell))
        }
    }

    /**
     * Takes the item's cell out of the stream.
     */
    fun remove(data: StreamData) {
        // Found by identity, matching the object onRemove was bound to, not by id.
        val cell = cells.firstOrNull { it.data === data } ?: return
        val position = visible.indexOf(cell)
        cells = cells - cell
        visible = visible - cell
        release(cell)
        // A hidden cell was never announced, so its removal isn't either.
        if (position >= 0) {
            notifyItemRemoved(position)
        }
    }

    fun getCell(position: Int): Cell = visible[position]

    override fun getItemCount(): Int = visible.size

    override fun getItemViewType(position: Int): Int = visible[position].viewType

    /**
     * viewType is the factory's index in factories, assigned in createCell.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            factories[viewType].createViewHolder(parent)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val presenter = visible[position].presenter
        check(presenter.viewType.isInstance(holder) && holder is PresentableViewHolder<*, *>) {
            "${holder.javaClass.simpleName} can't show ${presenter.javaClass.simpleName}"
        }
        (holder as PresentableViewHolder<Any?, ListPresenter<Any?>>).bindPresenter(presenter as ListPresenter<Any?>)
        hooks.forEach { it.onBind(holder) }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? PresentableViewHolder<*, *>)?.bindPresenter(null)
    }

    private fun createCell(item: StreamData): Cell? {
        val extension = extensions.firstOrNull { it.accepts(item) }
        if (extension == null) {
            Timber.w("No stream extension accepts %s", item.javaClass.simpleName)
            return null
        }
        val factory = extension.viewHolderFactory
        // Factories are compared by identity, so one shared factory gives one view type.
        var viewType = factories.indexOfFirst { it === factory }
        if (viewType < 0) {
            factories.add(factory)
            viewType = factories.size - 1
        }
        (item as? Removable)?.onRemove = Runnable { remove(item) }
        return Cell(item, extension.createPresenter(item), viewType)
    }

    private fun release(cell: Cell) {
        (cell.presenter as? Preparable)?.cancelPrepare()
        (cell.data as? Removable)?.onRemove = null
    }

    private inner class PrepListener(private val cell: Cell) : Preparable.PrepListener {
        override fun onPrepComplete() = setShown(true)

        override fun onPrepBackgrounded() = setShown(false)

        private fun setShown(shown: Boolean) {
            // Ignores repeated reports and reports for cells that were released or replaced.
            if (cell.shown == shown || cell !in cells) {
                return
            }
            cell.shown = shown
            // During setData, visible is rebuilt after preparing and the caller notifies.
            if (settingData) {
                return
            }
            // Taken before visible is rebuilt, because a hidden cell is gone from it afterwards.
            val before = visible.indexOf(cell)
            visible = cells.filter { it.shown }
            if (shown) notifyItemInserted(visible.indexOf(cell)) else notifyItemRemoved(before)
        }
    }
}
