/*
 * Declares a plain enum of four named tab values.
 */
package com.dradavio.peer.ui

/**
 * Declaration order fixes each ordinal, starting at zero.
 */
enum class FlowCoinTab { Stats, Earnings, Settings, Permissions }
