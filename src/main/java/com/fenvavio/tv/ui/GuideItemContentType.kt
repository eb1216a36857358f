/*
 * Reports a null content type for every index of the list.
 */
package com.fenvavio.tv.ui

class GuideItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? { override fun invoke(p1: Int) = items[p1].let { null } }
