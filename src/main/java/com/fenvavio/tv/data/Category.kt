/*
 * Pairs a category's id with its name; equality compares both fields.
 */
package com.fenvavio.tv.data

data class Category(val id: String, val name: String)
