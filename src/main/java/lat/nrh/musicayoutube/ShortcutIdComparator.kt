/*
 * Orders shortcuts by comparing their ids, so that a list of shortcuts sorts by id.
 */
package lat.nrh.musicayoutube

import androidx.core.content.pm.ShortcutInfoCompat

class ShortcutIdComparator : Comparator<ShortcutInfoCompat> {
    override fun compare(o1: ShortcutInfoCompat, o2: ShortcutInfoCompat): Int {
        return compareValues(o1.id, o2.id)
    }
}
