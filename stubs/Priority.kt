// Stand-in for com.androidnetworking.common.Priority.
package com.androidnetworking.common

/**
 * The library also has LOW, MEDIUM and IMMEDIATE.
 */
enum class Priority { HIGH }
