/*
 * Lists the states a status message can show.
 */
package com.bravirix.sideload

internal enum class UiKind { CHECKING, WARNING, WORKING, SUCCESS, ERROR }
