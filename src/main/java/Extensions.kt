/**
 * Maps a name to the matching constant of E, or to null when the name is null or matches no
 * constant.
 */
private inline fun <reified E : Enum<E>> parseEnum(name: String?): E? {
    return name
        ?.let {
            try {
                java.lang.Enum.valueOf(E::class.java, it)
            } catch (_: IllegalArgumentException) {
                null
            }
        }
}
