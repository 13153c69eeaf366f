package androidx.wear.watchface.utility

import android.graphics.drawable.Icon
import android.graphics.drawable.Icon.TYPE_RESOURCE
import android.graphics.drawable.Icon.TYPE_URI
import java.util.Objects

private object IconP {
    /**
     * Compares two icons by content for resource and URI icons, and by [Icon.equals] otherwise.
     */
    fun equals(icon: Icon?, other: Icon?): Boolean {
        // The same reference, including both null, counts as equal without looking at the type.
        if (icon === other) return true
        if (icon == null || other == null) return false
        // Icons of different types are never equal, so each branch below may read fields specific
        // to that type on both icons.
        if (icon.getType() != other.getType()) return false
        return when (icon.getType()) {
            TYPE_RESOURCE -> icon.getResId() == other.getResId() && icon.getResPackage() ==
                other.getResPackage()

            TYPE_URI -> icon.getUri() == other.getUri()
            else -> icon == other
        }
    }

    /**
     * Hashes resource and URI icons by content, consistent with [equals].
     */
    fun hashCode(icon: Icon): Int {
        return when (icon.getType()) {
            // The type is part of the hash, as it is part of equality.
            TYPE_RESOURCE -> Objects.hash(icon.getType(), icon.getResId(), icon.getResPackage())
            TYPE_URI -> Objects.hash(icon.getType(), icon.getUri())
            else -> hashCode()
        }
    }
}
