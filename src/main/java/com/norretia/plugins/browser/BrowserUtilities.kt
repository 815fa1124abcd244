package com.norretia.plugins.browser

import android.content.res.AssetManager
import java.io.IOException
import kotlin.text.Regex

/**
 * @param tabUrlReferrerRegexpBlacklist: Web pages link to other web pages in three cases:
 *   1. primary page to tab page;
 *   2. tab page to primary page;
 *   3. tab page to tab page.
 * Now, consider the cases where the referred URI matches the tab referrer blacklist. In the case
 * of 3., the blacklist applies regardless of the referring page. In other words, a referrer
 * shouldn't be passed in that case regardless of the given referring URI. In the case of 1. or 2.,
 * the blacklist applies despite the matching whitelist. In other words, a referrer shouldn't be
 * passed in that case despite the given URI. On the other hand, consider the cases where the
 * referred URI doesn't match the tab referrer blacklist. In such case, the matching whitelist
 * should be checked (if provided) to determine if a referrer should be passed.
 *
 * getReferrer covers the first two cases. However, if the referred URI matches the referrer
 * blacklist, then the referring URI doesn't matter. On the other hand, if the referred URI doesn't
 * match the referrer blacklist, then the referring URI matters and the caller should smartly
 * decide which, if any, URI to pass to this function.
 */
fun getReferrer(
    tabUrlReferrerRegexpBlacklist: String,
    referringUri: String,
    referredUri: String,
): String {
    // The blacklist is searched anywhere in the referred URI, not anchored. A match returns an
    // empty referrer; otherwise the referring URI is returned unchanged.
    val blackListRegex = Regex(tabUrlReferrerRegexpBlacklist)

    if (blackListRegex.containsMatchIn(referredUri)) {
        return ""
    }

    return referringUri
}

/**
 * Each asset filename is turned into a regex by replacing "_" with "/" and dropping ".png", so
 * "a.com_cars.png" becomes "a.com/cars". Its dots still match any character. Every match
 * overwrites the previous one, so the last listed match wins.
 */
fun getMatchingLogoPath(mgr: AssetManager, url: String, useDarkThemeLogo: Boolean): String? {
    var result: String? = null
    try {
        mgr.list("public/assets/source-logos/")?.forEach { filename ->
            val pathPattern = filename.replace("_", "/").replace(".png", "")
            if (Regex(pathPattern).containsMatchIn(url)) {
                result = "file:///android_asset/public/assets/source-logos/$filename"
            }
        }
    } catch (e: IOException) {
        // If listing fails, the result stays null.
        print("Can't list file:///android_asset/public/assets/source-logos")
    }

    // The dark variant is derived by name ("x.png" becomes "x-white.png"). It is not checked to
    // exist.
    if (useDarkThemeLogo) {
        result = result?.replace(".png", "-white.png")
    }

    return result
}
