package adapters.holders

/**
 * One option of a picker: its drawable or font resource, its id (style, holder or font index) and
 * its tint colour.
 */
class DecorInfo(var resId: Int = 0, var id: Int = 0, var color: Int = 0)
