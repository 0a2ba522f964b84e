/*
 * Copies a project's apis.properties into a zip with that single entry and back out again,
 * wrapping IO failures as UncheckedIOException.
 */
package cn.fenverel.phone.project.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** moves a project's api meta info (its apis.properties) in and out of a zip archive */
public final class ProjectArchiver {

    private ProjectArchiver() {
    }

    public static void exportApis(File projectFolder, File metaFile) {
        // The archive is written to whatever path is given; no .zip name is required.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(metaFile.toPath()))) {
            zip.putNextEntry(new ZipEntry(DefaultProject.APIS_FILE));
            // Fails with UncheckedIOException when the project has no apis.properties.
            Files.copy(new File(projectFolder, DefaultProject.APIS_FILE).toPath(), zip);
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void importApiMetaInfo(File outputFolder, File archive) {
        try (ZipFile zip = new ZipFile(archive)) {
            ZipEntry entry = zip.getEntry(DefaultProject.APIS_FILE);
            // A valid zip that lacks the entry is rejected instead of producing an empty file.
            if (entry == null) {
                throw new IllegalArgumentException(archive + " holds no " + DefaultProject.APIS_FILE);
            }
            // The output folder must already exist, and an existing apis.properties there is
            // overwritten.
            try (InputStream in = zip.getInputStream(entry); OutputStream out = Files.newOutputStream(new File(outputFolder, DefaultProject.APIS_FILE).toPath())) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
