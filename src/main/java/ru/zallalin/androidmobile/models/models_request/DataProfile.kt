/*
 * Holds one profile's id, avatar, full name, and child and main flags.
 */
package ru.zallalin.androidmobile.models.models_request

class DataProfile(val _id: String,
                  val avatar: String,
                   val child: Boolean,
                   val fullname: String,
                   val main: Boolean,
)
