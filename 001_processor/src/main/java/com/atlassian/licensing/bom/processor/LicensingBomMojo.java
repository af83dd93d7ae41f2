package com.atlassian.licensing.bom.processor;

import com.google.template.soy.SoyFileSet;
import com.google.template.soy.jbcsrc.api.SoySauce;
import com.google.template.soy.parseinfo.TemplateName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.spdx.library.InvalidSPDXAnalysisException;
import org.spdx.library.model.license.ListedLicenses;
import org.spdx.library.model.license.SpdxListedLicense;

/**
 * A mojo to process a BOM and generate text from it using a Soy template.
 *
 */
@Mojo(name = "generate", defaultPhase = LifecyclePhase.GENERATE_SOURCES)
public class LicensingBomMojo extends AbstractMojo {
    /**
     * Key under which the material list reaches the template, so the template reads the rows from
     * a parameter of this name.
     */
    static final String LIBRARIES = "libraries";

    @Parameter(name = "bom",
            property = "licensing-bom-processor.bom",
            required = true)
    private File bom;

    @Parameter(name = "onlyUseLocalLicenses",
            property = "org.spdx.useJARLicenseInfoOnly",
            defaultValue = "true")
    private boolean onlyUseLocalLicenses = true;

    @Parameter(name = "template",
            property = "licensing-bom-processor.template",
            required = true)
    private File template;

    @Parameter(name = "templateName",
            property = "licensing-bom-processor.template-name",
            required = true)
    private String templateName;

    @Parameter(name = "output",
            property = "licensing-bom-processor.output",
            required = true)
    private File output;

    /**
     * License IDs keyed by license name. It is filled in preprocess before the BOM is parsed.
     */
    private NavigableMap<String, String> licenseIds = new TreeMap<>();

    /**
     * preprocess must run before parseBom because it fills licenseIds, which Bom reads, and
     * creates the output directory that saveSoy writes into.
     */
    @Override
    public void execute() throws MojoFailureException {
        getLog().info(String.format("Processing bom: %s\n"
                        + "Use local license information: %b\n"
                        + "Soy template: %s\n"
                        + "Soy template name: %s\n"
                        + "Output file: %s",
                bom.getAbsolutePath(),
                onlyUseLocalLicenses,
                template.getAbsolutePath(),
                templateName,
                output.getAbsolutePath()));

        preprocess();
        final List<Map<String, ?>> materials = parseBom();
        reportMaterials(materials);

        // Each material map has the keys name, artifactGAV, url, licenses, licenseIds, isLGPL and
        // isMultilicensed, as built in makeMaterial.
        final Map<String, List<Map<String, ?>>> soyMapData = Map.of(
                LIBRARIES, materials
        );

        final String soy = renderSoy(soyMapData);

        saveSoy(soy);
    }

    private void reportMaterials(@Nonnull final List<?> materials) {
        final String materialsReport = String.format("Found %d material(s) in BOM: %s",
                materials.size(), bom.getAbsolutePath());

        // An empty BOM does not fail the build; it is only logged at warn level instead of info.
        final Consumer<String> logger = materials.isEmpty() ? getLog()::warn : getLog()::info;
        logger.accept(materialsReport);
    }

    private List<Map<String, ?>> parseBom() throws MojoFailureException {
        getLog().info("Parsing BOM: " + bom.getAbsolutePath());

        // Warnings are logged but never stop the build, while any error fails it after all lines
        // have been read, so every bad line is reported at once.
        final Bom parsedBom = Bom.from(bom, licenseIds);

        parsedBom.warnings
                .forEach((warning) -> getLog().warn(warning));

        if (!parsedBom.errors.isEmpty()) {
            // Errors are joined one per line; a file read failure shows as "Error on line -1"
            // because parse records it with that number.
            throw new MojoFailureException(bom, "Unable to parse BOM file: " + bom.getAbsolutePath(),
                    parsedBom.errors.stream()
                            .map(parseError -> String.format("Error on line %d: %s", parseError.lineNum, parseError.error))
                            .collect(Collectors.joining("\n")));
        }

        return parsedBom.contents;
    }

    /**
     * The template file is compiled on every call, and templateName must name a template declared
     * in that file.
     */
    private String renderSoy(@Nonnull final Map<String, List<Map<String, ?>>> soyData) {
        final SoyFileSet soyFileSet = SoyFileSet.builder()
                .add(template).build();
        final SoySauce soySauce = soyFileSet.compileTemplates();

        final SoySauce.Renderer renderer = soySauce.renderTemplate(TemplateName.of(templateName))
                .setData(soyData);
        return renderer.renderText().get();
    }

    /**
     * PrintStream(File) creates or truncates the file and encodes with the platform default
     * charset.
     */
    private void saveSoy(@Nonnull String soy) throws MojoFailureException {
        try (final PrintStream outStream = new PrintStream(output)) {
            outStream.append(soy);
            getLog().info(String.format("Processed BOM to: %s", output));
        } catch (final FileNotFoundException e) {
            throw new MojoFailureException("Unable to create output file: " + output, e);
        }
    }

    private void preprocess() throws MojoFailureException {
        // Both ensureExist calls are evaluated as Stream.of arguments before allMatch runs, so a
        // missing bom and a missing template are both logged even though allMatch would stop at
        // the first false.
        final boolean inputExist = Stream
                .of(
                        ensureExist("bom", bom),
                        ensureExist("template", template)
                ).allMatch(exist -> exist);
        if (!inputExist) {
            throw new MojoFailureException("One or more input files do not exist. See log for details.");
        }

        loadLicenseList();

        // The parent of output is created here, so a nested output path such as
        // target/generated/licenses.txt works without the directory existing beforehand.
        final File parentDir = output.getParentFile();
        try {
            Files.createDirectories(parentDir.toPath());
        } catch (final IOException e) {
            final String message = String.format("Failed to create 'output' directory: '%s'; Error: %s",
                    parentDir.getAbsolutePath(),
                    e.getMessage());

            getLog().error(message, e);
            throw new MojoFailureException(message, e);
        }
    }

    /**
     * Deprecated licenses are left out of the map, so a BOM naming one gets no ID and a warning;
     * if two listed licenses share a name, the one read last wins.
     */
    private void loadLicenseList() {
        // tell SPDX whether to use only the license information bundled in its JAR
        System.setProperty("org.spdx.useJARLicenseInfoOnly", onlyUseLocalLicenses ? "true" : "false");

        // The system property is set before the listed licenses are obtained so the choice can
        // take effect for this lookup.
        final ListedLicenses listedLicenses = ListedLicenses.getListedLicenses();
        for (final String licenseId : listedLicenses.getSpdxListedLicenseIds()) {
            try {
                final SpdxListedLicense license = listedLicenses.getListedLicenseById(licenseId);
                if (!license.isDeprecated()) {
                    licenseIds.put(
                            license.getName(),
                            licenseId);
                }
            } catch (final InvalidSPDXAnalysisException e) {
                // A license that cannot be read is logged and skipped; loading continues with the
                // remaining IDs.
                getLog().error(e);
            }
        }
    }

    /**
     * Logs rather than throws so the caller can check all inputs before failing.
     */
    private boolean ensureExist(@Nonnull final String name, @Nonnull final File file) {
        if (!file.exists()) {
            getLog().error(String.format("'%s' file does not exist: %s", name, file.getAbsolutePath()));
            return false;
        }
        return true;
    }

    /**
     * lineNum is the 1-based line in the BOM file, or -1 when the file itself could not be read.
     */
    static class ParseError {
        public final int lineNum;
        public final String error;

        public ParseError(int lineNum, String error) {
            this.lineNum = lineNum;
            this.error = error;
        }
    }

    /**
     * Collects results while reading one BOM file; contents, errors and warnings only grow, so
     * each instance is meant for a single parse call.
     */
    static class Bom {
        public final List<Map<String, ?>> contents = new ArrayList<>();
        public final List<ParseError> errors = new ArrayList<>();
        public final List<String> warnings = new ArrayList<>();

        /**
         * Held by reference, not copied, so it must already be filled by loadLicenseList before
         * parsing.
         */
        @Nonnull private final NavigableMap<String, String> licenseIds;

        static Bom from(@Nonnull File bomFile, @Nonnull NavigableMap<String, String> licenseIds) {
            return new Bom(licenseIds).parse(bomFile);
        }

        public Bom(@Nonnull NavigableMap<String, String> licenseIds) {
            this.licenseIds = licenseIds;
        }

        public Bom parse(@Nonnull File bom) {
            // Lines are trimmed before parsing, and lineNum counts every line, including skipped
            // blank and comment lines, so reported numbers match the file.
            try (final Scanner scanner = new Scanner(bom, StandardCharsets.UTF_8)) {
                int lineNum = 0;
                while (scanner.hasNextLine()) {
                    lineNum++;
                    final String line = scanner.nextLine();
                    parseLine(lineNum, line.trim());
                }
            } catch (IOException e) {
                errors.add(new ParseError(-1, e.getMessage()));
            }

            // The first accepted row is treated as the CSV header, so it passes through the same
            // column check and license lookup as data rows before being dropped here.
            if (!contents.isEmpty()) {
                // remove the header of the CSV
                contents.remove(0);
            }

            return this;
        }

        private void parseLine(int lineNum, String line) {
            if (line.isEmpty() || line.startsWith("#")) {
                return; // skip empty or commented lines
            }

            final String[] parts = line.split("\\s*,\\s*");
            if (parts.length >= 4) {
                contents.add(makeMaterial(lineNum, parts[0], parts[1], parts[2], parts[3]));
            } else {
                errors.add(
                        new ParseError(lineNum, String.format("Invalid line (%d). " +
                                        "Expected at least 4 columns, but found %d: %s",
                                lineNum, parts.length, line))
                );
            }
        }

        /**
         * Only the first four columns are used, in the order name, artifact coordinates, licenses
         * and URL.
         */
        private Map<String, ?> makeMaterial(final int lineNum,
                                            @Nonnull final String name,
                                            @Nonnull final String artifactGAV,
                                            @Nonnull final String licenses,
                                            @Nonnull final String url) {
            // the CSV has all potential licenses separated by a colon
            List<String> licenseNames = Arrays.asList(licenses.split("\\s*:\\s*"));

            // Only a name that is exactly a listed SPDX license name gets its ID; any other yields
            // null and is dropped.
            List<String> licenseSpdxIds = licenseNames.stream()
                    .map(licenseIds::get) // the ID of the license with exactly this name
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // Example: licenses "A : B" where only A is a listed name gives two names and one ID,
            // so 1 < 2 and a single warning quoting the whole column is added.
            if (licenseSpdxIds.size() < licenseNames.size()) {
                // log a warning if we can't match some of the licenses
                warnings.add(
                        String.format("Line: %d; Unable to match SPDX license ID for license(s): %s",
                                lineNum, licenses)
                );
            }

            boolean isLgpl = licenseSpdxIds.stream().anyMatch(id -> id.startsWith("LGPL"));

            // isMultilicensed counts the names as written, not the matched IDs, so "A : B" is
            // multilicensed even if neither name matched.
            return Map.of(
                    "name", name,
                    "artifactGAV", artifactGAV,
                    "url", url,
                    "licenses", licenseNames,
                    "licenseIds", licenseSpdxIds,
                    "isLGPL", isLgpl,
                    "isMultilicensed", licenseNames.size() > 1
            );
        }
    }
}
