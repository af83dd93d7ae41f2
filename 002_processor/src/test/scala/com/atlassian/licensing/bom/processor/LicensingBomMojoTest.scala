/*
 * Tests drive the generate goal end to end: each test writes a CSV bom and a Soy template into a
 * JUnit temporary directory, sets them on a fresh mojo, runs execute and checks the rendered
 * output file or the exception raised. newMojo builds that setup and read decodes the output as
 * UTF-8. The cases cover the LGPL split, a malformed row that leaves existing output untouched,
 * and a missing parameter or bom file.
 */
package com.atlassian.licensing.bom.processor

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import org.apache.maven.plugin.MojoFailureException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LicensingBomMojoTest {
  /**
   * Namespace t plus template list gives the name "t.list" that newMojo sets; {sp} emits a space
   * before each name and {\n} separates the two lines.
   */
  private val Template =
    """{namespace t}
      |{template list}
      |  {@param libraries: list<?>}
      |  {@param lgplLibraries: list<?>}
      |  libraries:{for $lib in $libraries}{sp}{$lib.name}{/for}{\n}
      |  lgpl:{for $lib in $lgplLibraries}{sp}{$lib.name}{/for}
      |{/template}
      |""".stripMargin

  @Test
  def generateRendersLibrariesAndOnlyLgplOnesAsLgpl(@TempDir dir: Path): Unit = {
    // The expected output holds only the three data rows, so the header, the "#" line and the
    // blank line are not rendered as libraries; Logback counts as LGPL through the second of its
    // colon-separated licences.
    val mojo = newMojo(dir, "name,artifact,licenses,url",
      "# bundled libraries",
      "",
      "Guava,com.google.guava:guava:33.0,Apache License 2.0,https://example.com/guava",
      "Logback,ch.qos.logback:logback-classic:1.4,Eclipse Public License 1.0:GNU Lesser General Public License v2.1,https://example.com/logback",
      "Trove,net.sf.trove4j:trove4j:3.0,GNU Library General Public License,https://example.com/trove")
    mojo.execute()

    assertEquals("libraries: Guava Logback Trove\nlgpl: Logback Trove", read(mojo.output))
  }

  @Test
  def shortLineFailsWithItsLineNumberAndLeavesOutputAlone(@TempDir dir: Path): Unit = {
    val mojo = newMojo(dir, "name,artifact,licenses,url",
      "# bundled libraries",
      "Guava,com.google.guava:guava:33.0,Apache License 2.0,https://example.com/guava",
      "Logback,ch.qos.logback:logback-classic:1.4,GNU Lesser General Public License v2.1")
    Files.write(mojo.output.toPath, "previous".getBytes(UTF_8))

    val e = assertThrows(classOf[IllegalStateException], () => mojo.execute())
    assertTrue(e.getMessage.startsWith("Unable to parse the bom.csv:\nError encountered on line 4: "), e.getMessage)
    // The unchanged "previous" shows the bad row fails the run before the output file is written.
    assertEquals("previous", read(mojo.output))
  }

  @Test
  def missingParameterOrBomFileFailsTheRun(@TempDir dir: Path): Unit = {
    val withoutTemplateName = newMojo(dir, "name,artifact,licenses,url")
    withoutTemplateName.templateName = null
    assertEquals("Parameter templateName must be supplied",
      assertThrows(classOf[MojoFailureException], () => withoutTemplateName.execute()).getMessage)

    val withoutBomFile = newMojo(dir, "name,artifact,licenses,url")
    withoutBomFile.bom = dir.resolve("missing.csv").toFile
    assertTrue(assertThrows(classOf[MojoFailureException], () => withoutBomFile.execute()).getMessage
      .matches("bom file .*missing.csv does not exist"))
  }

  private def newMojo(dir: Path, bomLines: String*) = {
    val mojo = new LicensingBomMojo
    // Rows are joined with "\n" and no trailing newline; repeated calls in one directory overwrite
    // bom.csv and list.soy.
    mojo.bom = Files.write(dir.resolve("bom.csv"), bomLines.mkString("\n").getBytes(UTF_8)).toFile
    mojo.template = Files.write(dir.resolve("list.soy"), Template.getBytes(UTF_8)).toFile
    mojo.templateName = "t.list"
    mojo.output = dir.resolve("NOTICE.txt").toFile
    mojo
  }

  private def read(file: File) = new String(Files.readAllBytes(file.toPath), UTF_8)
}
