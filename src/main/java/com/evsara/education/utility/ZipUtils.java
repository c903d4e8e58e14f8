/*
 * Packs a list of files into a flat zip archive. Each regular file becomes one entry named by its
 * bare file name, and its bytes are copied through an 8 KB buffer. Directories and paths that do
 * not exist are skipped.
 */
package com.evsara.education.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具
 */
public class ZipUtils {

    /**
     * Writes the files (not directories) into one zip file, each under its own name.
     */
    public static void zipFiles(File[] files, File zipFile) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                // Only the file name is used, so two files with the same name from different
                // folders make ZipOutputStream throw a ZipException for a duplicate entry.
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        } finally {
            // Closing writes the archive's directory. If an exception stops the loop, a partial
            // zip file is left on disk.
            out.close();
        }
    }
}
