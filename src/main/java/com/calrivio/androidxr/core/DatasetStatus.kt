/*
 * Pairs a severity label with a message, both as plain strings.
 */
package com.calrivio.androidxr.core

data class DatasetStatus(val severity: String, val message: String)
