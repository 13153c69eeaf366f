// Stand-in for androidx.wear.protolayout, which no registry serves: the layout builders a tile uses.
// Each built element keeps what was set, so the layout can be read back; nothing is rendered.
package androidx.wear.protolayout

object ActionBuilders {
    interface Action

    data class AndroidActivity(val packageName: String = "", val className: String = "") {
        class Builder {
            private var activity = AndroidActivity()
            fun setPackageName(packageName: String) = apply { activity = activity.copy(packageName = packageName) }
            fun setClassName(className: String) = apply { activity = activity.copy(className = className) }
            fun build() = activity
        }
    }

    data class LaunchAction(val androidActivity: AndroidActivity? = null) : Action {
        class Builder {
            private var action = LaunchAction()
            fun setAndroidActivity(activity: AndroidActivity) = apply { action = action.copy(androidActivity = activity) }
            fun build() = action
        }
    }
}

object ColorBuilders {
    data class ColorProp(val argb: Int)

    @JvmStatic
    fun argb(colorArgb: Int) = ColorProp(colorArgb)
}

/**
 * No wrap dimension is offered here, unlike the library.
 */
object DimensionBuilders {
    interface ContainerDimension
    data class DpProp(val value: Float) : ContainerDimension
    data class SpProp(val value: Float)
    object ExpandedDimensionProp : ContainerDimension

    @JvmStatic
    fun dp(value: Float) = DpProp(value)

    @JvmStatic
    fun sp(value: Float) = SpProp(value)

    @JvmStatic
    fun expand() = ExpandedDimensionProp
}

object LayoutElementBuilders {
    const val HORIZONTAL_ALIGN_CENTER = 2

    interface LayoutElement

    data class FontStyle(val size: DimensionBuilders.SpProp? = null, val color: ColorBuilders.ColorProp? = null) {
        class Builder {
            private var style = FontStyle()
            fun setSize(size: DimensionBuilders.SpProp) = apply { style = style.copy(size = size) }
            fun setColor(color: ColorBuilders.ColorProp) = apply { style = style.copy(color = color) }
            fun build() = style
        }
    }

    data class Text(val text: String = "", val maxLines: Int = 0, val fontStyle: FontStyle? = null) : LayoutElement {
        class Builder {
            private var text = Text()
            fun setText(value: String) = apply { text = text.copy(text = value) }
            fun setMaxLines(maxLines: Int) = apply { text = text.copy(maxLines = maxLines) }
            fun setFontStyle(fontStyle: FontStyle) = apply { text = text.copy(fontStyle = fontStyle) }
            fun build() = text
        }
    }

    data class Spacer(val height: DimensionBuilders.DpProp? = null) : LayoutElement {
        class Builder {
            private var spacer = Spacer()
            fun setHeight(height: DimensionBuilders.DpProp) = apply { spacer = spacer.copy(height = height) }
            fun build() = spacer
        }
    }

    /**
     * Alignment defaults to centre and contents keep call order; unlike the library's Column,
     * there are no width, height or modifier setters.
     */
    data class Column(val horizontalAlignment: Int = HORIZONTAL_ALIGN_CENTER, val contents: List<LayoutElement> = emptyList()) : LayoutElement {
        class Builder {
            private var column = Column()
            fun setHorizontalAlignment(alignment: Int) = apply { column = column.copy(horizontalAlignment = alignment) }
            fun addContent(element: LayoutElement) = apply { column = column.copy(contents = column.contents + element) }
            fun build() = column
        }
    }

    /**
     * Width and height stay null until set; the library's Box also has alignment setters, which
     * this stub lacks.
     */
    data class Box(
        val width: DimensionBuilders.ContainerDimension? = null,
        val height: DimensionBuilders.ContainerDimension? = null,
        val modifiers: ModifiersBuilders.Modifiers? = null,
        val contents: List<LayoutElement> = emptyList(),
    ) : LayoutElement {
        class Builder {
            private var box = Box()
            fun setWidth(width: DimensionBuilders.ContainerDimension) = apply { box = box.copy(width = width) }
            fun setHeight(height: DimensionBuilders.ContainerDimension) = apply { box = box.copy(height = height) }
            fun setModifiers(modifiers: ModifiersBuilders.Modifiers) = apply { box = box.copy(modifiers = modifiers) }
            fun addContent(element: LayoutElement) = apply { box = box.copy(contents = box.contents + element) }
            fun build() = box
        }
    }
}

object ModifiersBuilders {
    data class Clickable(val id: String = "", val onClick: ActionBuilders.Action? = null) {
        class Builder {
            private var clickable = Clickable()
            fun setId(id: String) = apply { clickable = clickable.copy(id = id) }
            fun setOnClick(action: ActionBuilders.Action) = apply { clickable = clickable.copy(onClick = action) }
            fun build() = clickable
        }
    }

    /**
     * Only a clickable can be held, whereas the library's modifiers also cover padding, background
     * and semantics, among others.
     */
    data class Modifiers(val clickable: Clickable? = null) {
        class Builder {
            private var modifiers = Modifiers()
            fun setClickable(clickable: Clickable) = apply { modifiers = modifiers.copy(clickable = clickable) }
            fun build() = modifiers
        }
    }
}

object ResourceBuilders {
    /**
     * Holds only a version string; the library's resources also map ids to images, which this stub
     * cannot register.
     */
    data class Resources(val version: String = "") {
        class Builder {
            private var resources = Resources()
            fun setVersion(version: String) = apply { resources = resources.copy(version = version) }
            fun build() = resources
        }
    }
}

object TimelineBuilders {
    /** A timeline of one entry that always shows its layout's root. */
    data class Timeline(val root: LayoutElementBuilders.LayoutElement) {
        companion object {
            @JvmStatic
            fun fromLayoutElement(layoutElement: LayoutElementBuilders.LayoutElement) = Timeline(layoutElement)
        }
    }
}
