package com.atlassian.licensing.bom.processor

import java.io.File
import org.apache.maven.plugins.annotations.{LifecyclePhase, Mojo, Parameter}

/**
 * The goal that Maven loads; it supplies the base mojo's inputs from the plugin configuration.
 */
@Mojo(name = "generate", defaultPhase = LifecyclePhase.GENERATE_SOURCES)
class LicensingBomMojo extends BaseLicensingBomMojo {
  @Parameter(property = "licensing-bom-processor.bom")
  var bom: File = _

  @Parameter(property = "licensing-bom-processor.template")
  var template: File = _

  @Parameter(property = "licensing-bom-processor.template-name")
  var templateName: String = _

  @Parameter(property = "licensing-bom-processor.output")
  var output: File = _
}
