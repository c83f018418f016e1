/*
 * Describes one document change reported by the server, with its kind and type as integer codes.
 */
package com.obbelix.widget.stickynotes.data.models

data class ServerChange(val docId: String, val changeType: Int, val docType: Int, val json: String)
