/*
 * Describes one app screen for analytics and experiments: its type, optional attributes, an
 * optional product id and a replaceable link to the screen it was reached from. The source fields
 * read through that link and are null when it is null. The experiment-aware name and tag ask the
 * app's experiment handler on every access, and fall back to the plain type name or null when no
 * handler exists.
 */
package ru.zallalin.androidmobile.data.samples

import ru.zallalin.androidmobile.App
import ru.zallalin.androidmobile.data.EnumScreenType
import ru.zallalin.androidmobile.experiments.ExperimentsHandler

class ScreenInfo(private val screenType: EnumScreenType, val screenAttributes: String?, private var referer: ScreenInfo?): ExperimentsHandler.IExperimentableScreen
{
    override fun getNameForExperiment(): String
    {
        return screenType.name
    }

    var productId : String? = null

    val sourceScreenTypeName : String? get()
    {
        return referer?.screenType?.name
    }

    val sourceScreenAttributes : String? get()
    {
        return referer?.screenAttributes
    }

    fun updateReferer(newReferer : ScreenInfo?)
    {
        this.referer = newReferer
    }

    val screenTypeName : String get() = screenType.name

    val screenTypeNameWithExperiment : String get() =
    if (App.getExpHandler() != null)
    {
        App.getExpHandler().getScreenNameByScreenType(screenType.getName())
    }
    else
        screenType.name

    val experimentTagName : String? get() =
    (if (App.getExpHandler() != null)
    {
        App.getExpHandler().getTagNameByScreenType(screenType.getName())
    }
    else null)
}
