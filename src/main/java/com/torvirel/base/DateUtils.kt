package com.torvirel.base

import java.util.Calendar
import java.util.Date

object DateUtils {
    /**
     * True when date1 falls on an earlier calendar day than date2; the time of day is ignored.
     */
    fun isBeforeDay(date1: Date, date2: Date): Boolean {
        val day1 = Calendar.getInstance().apply { time = date1 }
        val day2 = Calendar.getInstance().apply { time = date2 }
        if (day1[Calendar.YEAR] != day2[Calendar.YEAR]) return day1[Calendar.YEAR] < day2[Calendar.YEAR]
        return day1[Calendar.DAY_OF_YEAR] < day2[Calendar.DAY_OF_YEAR]
    }
}
