/*
 * When the lists differ in length, the extra tail is dropped; a repeated name keeps its last
 * value.
 */
package com.galrelix.bigo.utils

object ParamUtils {
    /**
     * Pairs names and values by index.
     */
    fun toParams(names: List<String>, values: List<String>): Map<String, String> = names.zip(values).toMap()
}
