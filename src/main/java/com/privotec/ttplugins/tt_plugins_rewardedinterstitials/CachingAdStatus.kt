/*
 * Names four caching states of an ad, from not cached to showing.
 */
package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

enum class CachingAdStatus {
    NotCached, Caching, Cached, Showing
}
