/*
 * Turns a per-item span function into an index-based one for a lazy grid: the item at the index is
 * fetched from items and passed to span along with the span scope.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan  {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // An index outside items throws from the list lookup before span is called.
        return span(scope, items[index])
    }
}
