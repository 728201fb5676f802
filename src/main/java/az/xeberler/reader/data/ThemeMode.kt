/*
 * Theme choices a user setting can hold: SYSTEM, LIGHT or DARK.
 */
package az.xeberler.reader.data

enum class ThemeMode { SYSTEM, LIGHT, DARK }
