/*
 * Binds the tmp-dir cleaning settings through Spring. The first clean time lies in the past, the
 * period is 100 ms and files older than 60000 ms count as aged, so the timer runs often during the
 * test. One test calls cleanTemp directly on a JUnit folder. The other waits for the scheduled run
 * to clear target/clean-tmp/. Both create files with back-dated modification times to place them
 * on either side of the cutoff.
 */
package com.belnevio.minio.service.temp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnevio.minio.config.MinioProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The timed cleaning of tmp-dir, with the settings as Spring binds them.
 */
@SpringBootTest(properties = {
        "minio.tmp-dir=target/clean-tmp/",
        "minio.tmp-clean=true",
        "minio.tmp-first-clean-time=2020-01-02 03:04:05",
        "minio.tmp-clean-period=100",
        "minio.tmp-alive-duration=60000"})
class TempCleanTest {

    @Autowired
    private MinioProperties properties;

    @Autowired
    private TempCleanService tempCleanService;

    // Creates any missing parent folders, writes one byte, then sets the modified time age
    // milliseconds in the past.
    private static File file(String path, long age) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    @Test
    void settingsAreBound() throws Exception {
        // The expected Date is parsed in the default time zone, the same zone the bound field's
        // pattern uses, so the two match.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:05"),
                properties.getTmpFirstCleanTime());
        assertEquals(100L, properties.getTmpCleanPeriod());
    }

    @Test
    void cleanTempDeletesOldFilesInSubFoldersAndKeepsFreshOnes(@TempDir Path dir) throws Exception {
        // Ages of 10000 and 0 against a 5000 limit put the file in the subfolder past the cutoff
        // and the top-level file inside it.
        File old = file(dir + "/sub/old.txt", 10_000);
        File fresh = file(dir + "/fresh.txt", 0);
        tempCleanService.cleanTemp(dir + "/", 5_000L);
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        // A folder that does not exist returns without an error.
        tempCleanService.cleanTemp(dir + "/absent/", 5_000L);
    }

    @Test
    void timerCleansAgedFilesOutOfTmpDir() throws Exception {
        // With an age of 120000 against the bound 60000, this file is eligible on the timer's next
        // run, while fresh.txt is not.
        File old = file(properties.getTmpDir() + "old.txt", 120_000);
        File fresh = file(properties.getTmpDir() + "fresh.txt", 0);
        // Polls for up to 50 × 100 ms = 5 s and stops early once the timer has deleted the aged
        // file.
        for (int i = 0; i < 50 && old.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
