/*
 * Renders a CSV bill of materials through a Soy template into a file. Subclasses supply the four
 * inputs; execute checks them, parses lines via readLines, and fails with every line error at once
 * if any occur, otherwise renders all libraries plus the LGPL subset to output.
 */
package com.atlassian.licensing.bom.processor

import com.google.template.soy.SoyFileSet
import com.google.template.soy.data.SoyMapData
import java.io.{PrintStream, File}
import org.apache.maven.plugin.{MojoFailureException, AbstractMojo}
import scala.collection.JavaConversions._

abstract class BaseLicensingBomMojo extends AbstractMojo {
  def bom: File

  def template: File

  def templateName: String

  def output: File

  def execute() {
    // By-name arguments mean the message is only built when the check fails.
    def ensure(condition: => Boolean, message: => String) = if (!condition) throw new MojoFailureException(message)
    def ensureSupplied(name: String, value: Any) = ensure(value != null, "Parameter %s must be supplied".format(name))
    def ensureExists(name: String, value: File) = ensure(value.exists(), "%s file %s does not exist".format(name, value
      .getCanonicalPath))

    ensureSupplied("bom", bom)
    ensureSupplied("template", template)
    ensureSupplied("templateName", templateName)
    ensureSupplied("output", output)
    // Null checks run first, so exists() is never called on a null file.
    ensureExists("bom", bom)
    ensureExists("template", template)

    val bomSource = scala.io.Source.fromFile(bom, "UTF-8")
    // The drop applies after comment and blank lines are removed, so the first remaining line is
    // treated as the header.
    val lineResults = try readLines(bomSource).drop(1) finally bomSource.close() //drop the header row

    if (lineResults.exists(_.isLeft)) {
      throw new IllegalStateException("Unable to parse the bom.csv:\n%s".format(lineResults.collect {
        case Left(error) => error
      } map {
        error => "Error encountered on line %d: %s".format(error.lineNum + 1, error.exception.getMessage)
      } mkString ("\n")))
    }

    output.getParentFile.mkdirs()
    val outStream = new PrintStream(output)
    try {
      val libraries: java.util.List[SoyMapData] = lineResults map {
        // right.get cannot fail here because any Left already threw above.
        _.right.get.toSoyData
      }

      val lgplLibraries: java.util.List[SoyMapData] = lineResults map {
        _.right.get
      } filter {
        _.isLGPL
      } map {
        _.toSoyData
      }

      val sfs = SoyFileSet.builder().add(template).build()
      val tofu = sfs.compileToTofu()
      val renderer = tofu.newRenderer(templateName).setData(new SoyMapData(
        "libraries", libraries,
        "lgplLibraries", lgplLibraries))
      outStream.append(renderer.render())
      getLog.info("Processed bom to %s".format(output))
    } finally {
      outStream.close()
    }
  }

  def readLines(bomSource: scala.io.Source) = {
    // Comment and blank lines give None and vanish in flatten; an exception while building a
    // Material becomes a Left with the zero-based index.
    def readLine(lineAndNum: (String, Int)): Option[Either[LineError, Material]] = {
      val (line, num) = lineAndNum

      try {
        if (line.startsWith("#") || line.trim.length == 0)
          None
        else
          Some(Right(Material(line.split(",").map(_.trim))))
      }
      catch {
        case e: Exception => Some(Left(LineError(num, e)))
      }
    }

    bomSource.getLines().zipWithIndex.map(readLine).toList.flatten
  }
}
