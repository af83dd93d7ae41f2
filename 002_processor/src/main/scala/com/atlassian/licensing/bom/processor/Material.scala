/*
 * Models one bill-of-materials row with its licenses, flags LGPL and multi-licensed entries, and
 * turns them into Soy template map data.
 */
package com.atlassian.licensing.bom.processor

import scala.collection.JavaConversions._
import com.google.template.soy.data.SoyMapData

case class Material (name : String, artifactGAV : String, licenses : List[String], url : String) {
  val isLGPL = {
    val regex = """GNU (?:Lesser|Library) General Public License""".r
    // findPrefixOf matches only at the start, so "GNU Lesser General Public License v2.1" counts
    // but "Dual: GNU Lesser..." does not.
    licenses.exists(regex.findPrefixOf(_).isDefined)
  }

  val isMultilicensed = licenses.size > 1

  def toSoyData =
      new SoyMapData(
        "name", name,
        "artifactGAV", artifactGAV,
        "licenses", seqAsJavaList(licenses),
        "url", url,
        "isLGPL", Boolean.box(isLGPL),
        "isMultilicensed",  Boolean.box(isMultilicensed))
}

object Material {
  // The third entry holds the licenses, separated by colons
  def apply(entries : Array[String]) : Material = {
    // Rows with fewer than four entries throw ArrayIndexOutOfBoundsException; extra entries are
    // ignored.
    Material(
      entries(0),
      entries(1),
      entries(2).split(":").toList,
      entries(3)
    )
  }
}
