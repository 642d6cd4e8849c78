/*
 * Supplies random UUID strings used as default ids for the data records.
 */
package com.dalratix.bot.data

import java.util.UUID

fun newId(): String = UUID.randomUUID().toString()
