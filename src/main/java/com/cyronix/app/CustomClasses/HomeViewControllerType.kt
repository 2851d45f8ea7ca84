/*
 * Enumerates nine shape and size identifiers, from bigRectangle through nosize.
 */
package com.cyronix.app.CustomClasses

enum class HomeViewControllerType {
    bigRectangle,
    smallRectangle,
    smallSquare,
    smallCircle,
    hugeRectangle,
    smallPortraitRectangle,
    bigBanner,
    mediumBanner,
    nosize
}
