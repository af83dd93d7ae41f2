package com.atlassian.licensing.bom.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicensingBomMojoTest {
    /**
     * Rendered as t.list, this prints one line per library: its name, then each of its licenseIds
     * after a space, then LGPL when isLGPL is true.
     */
    private static final String TEMPLATE = "{namespace t}\n"
            + "{template list kind=\"text\"}\n"
            + "  {@param libraries: list<?>}\n"
            + "  {for $lib in $libraries}\n"
            + "    {$lib.name}:{for $id in $lib.licenseIds}{sp}{$id}{/for}{if $lib.isLGPL}{sp}LGPL{/if}{\\n}\n"
            + "  {/for}\n"
            + "{/template}\n";

    @TempDir
    Path dir;

    /**
     * The overridden log in mojo fills these lists; JUnit creates a new test instance per method,
     * so they start empty.
     */
    private final List<String> warnings = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    @Test
    void generateRendersEveryMaterialWithItsSpdxIds() throws Exception {
        final File output = dir.resolve("out/NOTICE.txt").toFile();
        mojo(bom("name,artifact,licenses,url",
                "# bundled libraries",
                "",
                "Guava, com.google.guava:guava:33.0, Apache License 2.0, https://example.com/guava",
                "Logback,ch.qos.logback:logback-classic:1.4,"
                        + "Eclipse Public License 1.0:GNU Lesser General Public License v2.1 only,https://example.com/logback"),
                output).execute();

        // The comment and blank rows render nothing, and the padded license field still matches. A
        // colon splits several licenses, and LGPL-2.1-only is what adds the trailing LGPL marker.
        assertEquals(List.of("Guava: Apache-2.0", "Logback: EPL-1.0 LGPL-2.1-only LGPL"),
                Files.readAllLines(output.toPath()));
        assertEquals(List.of("Line: 1; Unable to match SPDX license ID for license(s): licenses"), warnings);
    }

    @Test
    void shortLineFailsWithItsPhysicalLineNumber() throws Exception {
        final LicensingBomMojo mojo = mojo(bom("name,artifact,licenses,url",
                "# comment",
                "",
                "Guava,com.google.guava:guava:33.0,Apache License 2.0"), dir.resolve("NOTICE.txt").toFile());

        final MojoFailureException e = assertThrows(MojoFailureException.class, mojo::execute);
        assertTrue(e.getLongMessage().startsWith("Error on line 4: Invalid line (4). Expected at least 4 columns,"
                + " but found 3"), e.getLongMessage());
    }

    @Test
    void licenseThatIsNotExactlyAnSpdxNameGetsNoIdAndIsWarnedAbout() throws Exception {
        final File output = dir.resolve("NOTICE.txt").toFile();
        mojo(bom("name,artifact,licenses,url",
                "Widgets,com.example:widgets:1.0,Apache License 2.0:GNU Lesser General Public License v2.1,https://example.com"),
                output).execute();

        assertEquals(List.of("Line: 1; Unable to match SPDX license ID for license(s): licenses",
                "Line: 2; Unable to match SPDX license ID for license(s): "
                        + "Apache License 2.0:GNU Lesser General Public License v2.1"), warnings);
        assertEquals(List.of("Widgets: Apache-2.0"), Files.readAllLines(output.toPath()));
    }

    @Test
    void missingBomAndTemplateFailTheRun() throws Exception {
        final LicensingBomMojo mojo = mojo(dir.resolve("missing.csv").toFile(), dir.resolve("NOTICE.txt").toFile());
        set(mojo, "template", dir.resolve("missing.soy").toFile());

        assertThrows(MojoFailureException.class, mojo::execute);
        // Both missing inputs are reported before the run fails, and nothing is written to the
        // output path.
        assertEquals(2, errors.size(), errors.toString());
        assertTrue(errors.get(0).startsWith("'bom' file does not exist"), errors.get(0));
        assertTrue(errors.get(1).startsWith("'template' file does not exist"), errors.get(1));
        assertFalse(dir.resolve("NOTICE.txt").toFile().exists());
    }

    private File bom(final String... lines) throws IOException {
        return Files.write(dir.resolve("bom.csv"), List.of(lines)).toFile();
    }

    /**
     * The template is rewritten to list.soy on every call, so tests can later point template
     * elsewhere with set.
     */
    private LicensingBomMojo mojo(final File bom, final File output) throws Exception {
        final LicensingBomMojo mojo = new LicensingBomMojo();
        set(mojo, "bom", bom);
        set(mojo, "template", Files.writeString(dir.resolve("list.soy"), TEMPLATE).toFile());
        set(mojo, "templateName", "t.list");
        set(mojo, "output", output);
        mojo.setLog(new SystemStreamLog() {
            @Override
            public void warn(final CharSequence content) {
                warnings.add(content.toString());
            }

            @Override
            public void error(final CharSequence content) {
                errors.add(content.toString());
            }
        });
        return mojo;
    }

    /**
     * Only fields declared directly on LicensingBomMojo are found; a misspelled name throws
     * NoSuchFieldException.
     */
    private static void set(final Object mojo, final String name, final Object value) throws Exception {
        final Field field = LicensingBomMojo.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(mojo, value);
    }
}
