/*
 * Pairs one recorded SPath with the SPaint used to draw it.
 */
package com.obbelix.widget.stickynotes.views

public class Stroke(public var path: SPath, public var paint: SPaint) {}
