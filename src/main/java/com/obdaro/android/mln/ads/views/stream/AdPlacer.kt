package com.obdaro.android.mln.ads.views.stream

import rx.Observable

/**
 * Hook-able piece of logic for determining the position of an ad based on item positions
 */
class AdPlacer(val initial: Int, val minSpacing: Int) : Observable.Transformer<Int, Int> {
	/**
	 * Maps each item position to the next ad slot after it, at least one and at most minSpacing+1
	 * positions ahead, aligned to initial.
	 */
	override fun call(positions: Observable<Int>): Observable<Int> {
		return positions
				.map{ pos ->
					val min = minSpacing + 1
					val mod = (pos - initial + min)

					// leap is always between 1 and min. With initial=2 and minSpacing=3, position
					// 5 gives 6 and position 6 gives 10.
					var leap = min - mod % min

					pos + leap
				}
				.scan((fun (last: Int, next: Int) = Math.max(last, next)))
				.distinct()
	}

}
