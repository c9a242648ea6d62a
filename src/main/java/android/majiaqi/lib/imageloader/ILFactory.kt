/*
 * Hands out one lazily created GlideLoader shared by every caller.
 */
package android.majiaqi.lib.imageloader

object ILFactory {
    private val glideLoader: ILoader by lazy { GlideLoader() }

    fun getLoader(): ILoader = glideLoader
}
